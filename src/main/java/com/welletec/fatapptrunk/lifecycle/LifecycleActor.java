/*
 * Declares, as one abstract method each, the activity callbacks an actor receives, so a concrete
 * actor must implement all twelve; DefaultLifecycleActor supplies empty ones.
 */
package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the activity's lifecycle callbacks. onBackPressed returns true when the actor handled
 * the press.
 */
public abstract class LifecycleActor {

	/**
	 * requestCode tells which request the result answers; BillingBridgeTest sends
	 * MainActivity.iabRequestCode here for the purchase screen.
	 */
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract boolean onBackPressed();

	public abstract void onCreate(Bundle savedInstanceState);

	public abstract void onDestroy();

	public abstract void onPause();

	public abstract void onRestart();

	public abstract void onRestoreInstanceState(Bundle savedInstanceState);

	public abstract void onResume();

	public abstract void onSaveInstanceState(Bundle outState);

	public abstract void onStart();

	public abstract void onStop();

	public abstract void onWindowFocusChanged(boolean hasFocus);
}

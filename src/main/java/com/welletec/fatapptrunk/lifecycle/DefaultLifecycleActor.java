package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

/**
 * An actor that does nothing in each callback and leaves back presses unhandled; subclasses
 * override only what they need.
 */
public class DefaultLifecycleActor extends LifecycleActor {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
}

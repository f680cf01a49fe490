/*
 * Sets up Lifecycle's process-wide state when the process starts, before any activity is created.
 * It then builds a OneTimeInit, lets FrameworkGlue add its tasks to it, and publishes it in
 * Lifecycle.gOneTimeInit. A registered activity-lifecycle callback passes each created activity's
 * intent to Lifecycle.gLauncherIntent, whose responders then run on the main thread.
 */
package com.welletec.fatapptrunk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.welletec.fatappframework.FrameworkGlue;
import com.welletec.fatapptrunk.lifecycle.LifecycleMultiActor;

/**
 * Starts the program: sets Lifecycle's process state before any activity class loads, gathers the
 * one-time initialisation, and hands each launching intent to Lifecycle.gLauncherIntent.
 */
public class FatAppApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		Lifecycle.gActivity = null;
		Lifecycle.gContentView = null;
		Lifecycle.gApplicationContext = getApplicationContext();
		Lifecycle.gHandler = new Handler(getMainLooper());
		Lifecycle.gActors = new LifecycleMultiActor();
		Lifecycle.gLauncherIntent = new Lifecycle.LauncherIntent();

		OneTimeInit oneTimeInit = new OneTimeInit();
		FrameworkGlue.gInstance.addInitialisationTasks(oneTimeInit);
		// Assigned after addInitialisationTasks returns, so code that reads gOneTimeInit from here
		// on finds FrameworkGlue's tasks already queued.
		Lifecycle.gOneTimeInit = oneTimeInit;

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// Only creation passes the intent on; an activity that is recreated delivers its
				// intent again, so the responders run again with it.
				Lifecycle.gLauncherIntent.deliver(activity.getIntent());
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}

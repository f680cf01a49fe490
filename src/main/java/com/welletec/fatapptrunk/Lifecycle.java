package com.welletec.fatapptrunk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.welletec.android.library.MainActivity;
import com.welletec.fatapptrunk.lifecycle.LifecycleMultiActor;

import java.util.ArrayList;

/**
 * Process-wide state shared by the activity and the framework. FatAppApplication sets it when the
 * process starts; MainActivity sets gActivity and gContentView while it is the registered
 * instance.
 */
public class Lifecycle {

	public static MainActivity gActivity;
	public static Context gApplicationContext;
	public static Handler gHandler;
	public static LifecycleMultiActor gActors;
	public static View gContentView;
	public static LauncherIntent gLauncherIntent;
	/**
	 * Run once on the game thread before the engine initialises.
	 */
	public static OneTimeInit gOneTimeInit;

	/**
	 * The latest intent that started or was delivered to the activity. Responders run on the main
	 * thread whenever a new intent arrives, and once when they are added if an intent is present.
	 */
	public static class LauncherIntent {

		public Intent mIntent;

		private final ArrayList<Runnable> mResponders = new ArrayList<Runnable>();

		public void addResponder(Runnable responder) {
			mResponders.add(responder);
			if (mIntent != null) {
				responder.run();
			}
		}

		public void removeResponder(Runnable responder) {
			mResponders.remove(responder);
		}

		public void deliver(Intent intent) {
			mIntent = intent;
			for (Runnable responder : new ArrayList<Runnable>(mResponders)) {
				responder.run();
			}
		}
	}
}

/*
 * Registering adds a battery-low receiver to the activity and unregistering removes it. The
 * mRegistered flag turns a repeated call of either method into a no-op, so the receiver is never
 * registered twice or unregistered while absent, which would throw.
 */
package com.welletec.android.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener about each low-battery broadcast received while registered.
 */
public class LowBatteryWarning {

	public interface Listener {
		void onLowBatteryWarning();
	}

	private final Activity mActivity;
	private final Listener mListener;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a handler, the receiver runs on the main thread, so the listener
			// is called there.
			mListener.onLowBatteryWarning();
		}
	};
	private boolean mRegistered;

	public LowBatteryWarning(Activity activity, Listener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public void register() {
		if (!mRegistered) {
			mActivity.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
			mRegistered = true;
		}
	}

	public void unregister() {
		if (mRegistered) {
			mActivity.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}
}

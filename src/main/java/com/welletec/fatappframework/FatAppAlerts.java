package com.welletec.fatappframework;

import android.app.AlertDialog;
import android.provider.Settings;

import com.welletec.fatapptrunk.Lifecycle;

public class FatAppAlerts {

	private static final String kAutohapticSetting = "auto_haptic";

	/**
	 * Some devices vibrate along with game sound when their auto haptic setting is on. When it is
	 * on, the player is told how to turn it off.
	 */
	public static void checkAutohaptic() {
		if (Settings.System.getInt(Lifecycle.gActivity.getContentResolver(), kAutohapticSetting, 0) != 0) {
			new AlertDialog.Builder(Lifecycle.gActivity)
					.setTitle("Auto haptic")
					.setMessage("Auto haptic is on, so the device vibrates along with game sounds. It can be turned off in the device's sound settings.")
					.setNeutralButton(android.R.string.ok, null)
					.show();
		}
	}
}

// Stand-in for Google Play services' GoogleApiAvailability: the Play Services check, which here
// always says available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability gInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return gInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * This check reports no error, so there is none the user could resolve.
	 */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	/**
	 * No dialog: no error here is one the user can resolve.
	 */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return null;
	}
}

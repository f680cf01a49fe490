// Stand-in for Google Play services' ConnectionResult: the result codes of the Play Services
// check.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}

// Stand-in for Google Play services' ApiException: a failed call, with its status code and the
// status message (which may be null).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

	private final int mStatusCode;

	public ApiException(int statusCode, String statusMessage) {
		super(statusMessage);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}

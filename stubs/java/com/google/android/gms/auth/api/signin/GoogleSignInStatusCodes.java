// Stand-in for Google Sign-In's status codes (with CommonStatusCodes' SIGN_IN_REQUIRED, which
// silent sign-in fails with).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SIGN_IN_FAILED = 12500;
	public static final int SIGN_IN_CANCELLED = 12501;
	public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;
}

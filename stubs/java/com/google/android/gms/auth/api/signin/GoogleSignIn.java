// Stand-in for Google Sign-In's GoogleSignIn: keeps the signed-in account in memory and reads
// sign-in results. No account is ever signed in unless a sign-in result carries one, and no
// sign-in screen here gives one: sign-in and silent sign-in end in failure.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

	/**
	 * What a sign-in result intent carries: the account signed in, or the status code and
	 * message the sign-in failed with.
	 */
	public static final String EXTRA_ACCOUNT = "googleSignInAccount";
	public static final String EXTRA_STATUS_CODE = "googleSignInStatusCode";
	public static final String EXTRA_STATUS_MESSAGE = "googleSignInStatusMessage";

	private static GoogleSignInAccount gAccount;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
		return gAccount;
	}

	/**
	 * A result with no account (or no intent at all) is a failure, SIGN_IN_FAILED unless it
	 * carries another code.
	 */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data == null) {
			return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_FAILED, null));
		}
		GoogleSignInAccount account = (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
		if (account == null) {
			return new Task<>(null, new ApiException(
					data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED),
					data.getStringExtra(EXTRA_STATUS_MESSAGE)));
		}
		setAccount(account);
		return new Task<>(account, null);
	}

	static synchronized void setAccount(GoogleSignInAccount account) {
		gAccount = account;
	}
}

// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in screen's intent, silent sign-in
// (which gives the account already signed in, else fails) and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

	private final GoogleSignInOptions mOptions;

	GoogleSignInClient(GoogleSignInOptions options) {
		mOptions = options;
	}

	/**
	 * Google's sign-in screen, which is not part of this build.
	 */
	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
	}

	public Task<Void> signOut() {
		GoogleSignIn.setAccount(null);
		return new Task<>(null, null);
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
		if (account == null) {
			return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, null));
		}
		return new Task<>(account, null);
	}
}

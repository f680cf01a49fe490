// Stand-in for Google Sign-In's GoogleSignInAccount: a signed-in player. Nothing in this build
// signs one in; only a sign-in result that carries one (GoogleSignIn.EXTRA_ACCOUNT), which no
// sign-in screen here gives, makes one the signed-in account.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
}

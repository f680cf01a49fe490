/*
 * Registers, during one-time initialisation, a lifecycle actor that holds back Play services
 * sign-in until two things are true: the services report themselves available, and the game has
 * signalled readiness through a delegate. The gate actor checks availability on each resume, and
 * again when readiness arrives while resumed. Once both conditions hold, it replaces itself with a
 * second actor. That second actor builds a games sign-in client, installs a delegate for
 * user-started sign-in and sign-out, and tries a silent sign-in on every resume. All outcomes are
 * reported back through onConnected or onDisconnected.
 */
package com.welletec.fatappframework;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.OneTimeInit;
import com.welletec.fatapptrunk.lifecycle.DefaultLifecycleActor;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

@SuppressWarnings("WeakerAccess")
public class FrameworkGlue extends FrameworkGlueGeneric {
    @SuppressWarnings("unused")
    public static final FrameworkGlue gInstance = new FrameworkGlue();

    /**
     * Keeps the base class's tasks and then adds the availability gate as an extra lifecycle
     * actor.
     */
    @Override
    public void addInitialisationTasks(OneTimeInit oneTimeInit) {
        super.addInitialisationTasks(oneTimeInit);
        Lifecycle.gActors.addActor(new CheckPlayServicesActor());
    }

    /**
     * Request code that onActivityResult matches to recognise the result of the sign-in activity
     * started by beginUserInitiatedSignIn.
     */
    private final static int signInRequestCode = 0x40001;
    private final static int errorDialogRequestCode = 0x40002;

    /**
     * Gate actor that is driven by two independent events, resume and game readiness, which can
     * arrive in either order; whichever completes the pair performs the hand-off.
     */
    private static class CheckPlayServicesActor extends DefaultLifecycleActor {
        /**
         * True between onResume and onPause, so onGameReady knows whether it may run the
         * availability check immediately.
         */
        boolean mResumed = false;
        /**
         * Set once by the readiness delegate; further readiness calls are ignored.
         */
        boolean mGameReady = false;
        /**
         * Latches after the first successful availability check, so later resumes skip the check
         * entirely.
         */
        boolean mSuccess = false;
        /**
         * Limits the resolvable-error dialog to one showing for the life of this actor.
         */
        boolean mReported = false;

        /**
         * An unavailable result that cannot be resolved by the user, or that arrives before the
         * game is ready, leaves the actor in place so the next resume checks again.
         */
        private void doResumeAction() {
            if (mSuccess) {
                return;
            }
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int result = availability.isGooglePlayServicesAvailable(Lifecycle.gActivity);
            if (result == ConnectionResult.SUCCESS) {
                mSuccess = true;
                FatAppSocialGaming.gInstance.setAvailable();
                // When readiness has not arrived yet, the hand-off is left to onGameReady, which
                // sees mSuccess already set.
                if (mGameReady) {
                    Lifecycle.gHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            nextActor();
                        }
                    });
                }
            } else if (!mReported && mGameReady && availability.isUserResolvableError(result)) {
                availability.getErrorDialog(Lifecycle.gActivity, result, errorDialogRequestCode).show();
                mReported = true;
            }
        }

        /**
         * Swaps the gate for the sign-in actor; callers post this to the handler instead of
         * calling it directly from inside a lifecycle or delegate callback.
         */
        private void nextActor() {
            Lifecycle.gActors.removeActor(this);
            Lifecycle.gActors.addActor(new PlayServicesActor());
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The readiness delegate is only installed here, so a readiness signal raised before
            // onCreate is not seen by this actor.
            FatAppSocialGaming.gInstance.setReadinessDelegate(new FatAppSocialGaming.ReadinessDelegate() {
                @Override
                public void onGameReady() {
                    if (mGameReady) {
                        return;
                    }

                    mGameReady = true;
                    if (mSuccess) {
                        Lifecycle.gHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                nextActor();
                            }
                        });
                    } else if (mResumed) {
                        doResumeAction();
                    }
                }
            });
        }

        @Override
        public void onDestroy() {
            FatAppSocialGaming.gInstance.setReadinessDelegate(null);
        }

        @Override
        public void onPause() {
            mResumed = false;
        }

        @Override
        public void onResume() {
            mResumed = true;
            doResumeAction();
        }
    }

    private static class PlayServicesActor extends DefaultLifecycleActor {
        GoogleSignInClient mGoogleSignInClient;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for any other request code are ignored by this actor.
            if (requestCode == signInRequestCode) {
                // Get the account signed in with.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    //noinspection ConstantConditions
                    FatAppSocialGaming.gInstance.onConnected(account);
                } catch(ApiException e) {
                    int code = e.getStatusCode();

                    // Disconnection is reported for every failure, including cancellation, before
                    // deciding whether to show a dialog.
                    FatAppSocialGaming.gInstance.onDisconnected();

                    // If user cancelled, don't treat as error and just return silently
                    if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || code == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                        return;
                    }

                    String message = e.getMessage();
                    // Falls back to a localised generic message when the exception carries no
                    // text.
                    if (message == null || message.isEmpty()) {
                        message = Lifecycle.gActivity.getString(R.string.signin_other_error);
                    }

                    //noinspection ConstantConditions
                    new AlertDialog.Builder(Lifecycle.gActivity)
                            .setMessage(message).setNeutralButton(android.R.string.ok, null).show();
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Uses the standard games sign-in options with no extra scopes.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
            mGoogleSignInClient = GoogleSignIn.getClient(Lifecycle.gActivity, signInOptions);
            FatAppSocialGaming.gInstance.setSignInDelegate(new FatAppSocialGaming.SignInDelegate() {
                @Override
                public void beginUserInitiatedSignIn() {
                    // An existing signed-in account means no sign-in activity is started.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Lifecycle.gActivity);
                    if (account != null) {
                        // Skip silently.
                        return;
                    }

                    Lifecycle.gActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), signInRequestCode);
                }

                @Override
                public void beginUserInitiatedSignOut() {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Lifecycle.gActivity);
                    if (account == null) {
                        // Skip silently.
                        return;
                    }

                    // Disconnection is reported when the sign-out task completes, whether it
                    // succeeded or failed.
                    mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            FatAppSocialGaming.gInstance.onDisconnected();
                        }
                    });
                }
            });
        }

        @Override
        public void onDestroy() {
            // onResume dereferences this client, so it depends on onCreate having run before any
            // resume.
            mGoogleSignInClient = null;
            FatAppSocialGaming.gInstance.setSignInDelegate(null);
        }

        @Override
        public void onResume() {
            // Silent sign-in is retried on every resume; binding the listener to the activity
            // means the Task API drops it when that activity stops.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(Lifecycle.gActivity,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                FatAppSocialGaming.gInstance.onConnected(task.getResult());
                            } else {
                                FatAppSocialGaming.gInstance.onDisconnected();
                            }
                        }
                    });
        }
    }
}

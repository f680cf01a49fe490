/*
 * Bridges the game's achievement and leaderboard calls to Play Games clients. The clients exist
 * only between onConnected and a disconnect. A SignInDelegate, set through setSignInDelegate,
 * drives sign-in. Show requests made while disconnected are kept as flags and replayed in
 * onConnected. Disconnecting, or clearing the delegate, drops the clients and every queued
 * request. Methods synchronize on the instance so client and queue state change together. Screens
 * open through startActivityForResult on Lifecycle.gActivity.
 */
package com.welletec.fatappframework;

import android.content.Intent;

import androidx.annotation.Keep;

import com.welletec.fatapptrunk.Lifecycle;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class FatAppSocialGaming {

    public interface SignInDelegate {
        void beginUserInitiatedSignIn();

        void beginUserInitiatedSignOut();
    }

    public interface ReadinessDelegate {
        void onGameReady();
    }

    /**
     * Passed to startActivityForResult so the results of the two screens can be told apart.
     */
    private static final int achievementRequestCode = 0x0004000A;
    private static final int leaderboardRequestCode = 0x0004000B;

    @Keep
    static final FatAppSocialGaming gInstance = new FatAppSocialGaming();

    private boolean mAvailable;
    private SignInDelegate mSignInDelegate;
    private ReadinessDelegate mReadinessDelegate;
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardClient;

    /**
     * At most one pending request of each kind; a second showLeaderboard before connecting
     * overwrites the queued id, so only the last one is shown.
     */
    private boolean mQueuedShowAchievements;
    private boolean mQueuedShowLeaderboard;
    private String mLeaderboardToShow;

    @Keep
    public synchronized boolean isAvailable() {
        return mAvailable;
    }

    /**
     * Unsynchronized; depends only on GoogleSignIn's last signed-in account for the activity.
     */
    @Keep
    public boolean isSignedIn() {
        return (GoogleSignIn.getLastSignedInAccount(Lifecycle.gActivity) != null);
    }

    /**
     * true notifies the readiness delegate, false starts sign-in; it does not check isSignedIn
     * first, and a missing delegate makes it a no-op.
     */
    @Keep
    public synchronized void authenticateIfNotAuthenticated(boolean gameReady) {
        if (gameReady) {
            if (mReadinessDelegate != null) {
                mReadinessDelegate.onGameReady();
            }
        } else {
            if (mSignInDelegate != null) {
                mSignInDelegate.beginUserInitiatedSignIn();
            }
        }
    }

    /**
     * Without a delegate the request is dropped. With a delegate, it shows now when connected and
     * signed in; otherwise it queues and starts sign-in.
     */
    @Keep
    public synchronized void showAchievements() {
        if (mSignInDelegate == null) {
            return;
        }

        if ((mAchievementsClient != null) && (isSignedIn())) {
            tryShowAchievements();
        } else {
            mQueuedShowAchievements = true;
            mSignInDelegate.beginUserInitiatedSignIn();
        }
    }

    /**
     * Only percent >= 100 unlocks: 99.5 does nothing. Nothing is queued while signed out, so such
     * reports are lost.
     */
    @Keep
    public synchronized void reportAchievement(String achievementID, float percent) {
        if (percent >= 100) {
            if ((mAchievementsClient != null) && (isSignedIn())) {
                mAchievementsClient.unlock(achievementID);
            }
        }
    }

    /**
     * A null id shows the list of all leaderboards; queueing follows the same rule as
     * showAchievements.
     */
    @Keep
    public synchronized void showLeaderboard(String leaderboardID) {
        if (mSignInDelegate == null) {
            return;
        }

        if ((mLeaderboardClient != null) && (isSignedIn())) {
            tryShowLeaderboard(leaderboardID);
        } else {
            mQueuedShowLeaderboard = true;
            mLeaderboardToShow = leaderboardID;
            mSignInDelegate.beginUserInitiatedSignIn();
        }
    }

    /**
     * Dropped, not queued, when there is no client or no signed-in account.
     */
    @Keep
    public synchronized void reportScore(long value, String leaderboardID) {
        if ((mLeaderboardClient != null) && (isSignedIn())) {
            mLeaderboardClient.submitScore(leaderboardID, value);
        }
    }

    @Keep
    public void showAccount() {
        // Do nothing at this point
    }

    @Keep
    public String getAlias() {
        // Do nothing at this point
        return null;
    }

    @Keep
    public synchronized void userInitiatedSignIn() {
        if (mSignInDelegate != null) {
            mSignInDelegate.beginUserInitiatedSignIn();
        }
    }

    @Keep
    public synchronized void userInitiatedSignOut() {
        if (mSignInDelegate != null) {
            mSignInDelegate.beginUserInitiatedSignOut();
        }
    }

    synchronized void setAvailable() {
        mAvailable = true;
    }

    /**
     * Passing null also clears the clients and pending requests, so later show calls return early.
     */
    synchronized void setSignInDelegate(SignInDelegate delegate) {
        mSignInDelegate = delegate;

        if (delegate == null) {
            innerOnDisconnected();
        }
    }

    synchronized void setReadinessDelegate(ReadinessDelegate delegate) {
        mReadinessDelegate = delegate;
    }

    /**
     * Ignored when no delegate is set. Otherwise it builds both clients for the account and
     * replays queued screens.
     */
    synchronized void onConnected(GoogleSignInAccount account) {
        if (mSignInDelegate != null) {
            mAchievementsClient = Games.getAchievementsClient(Lifecycle.gActivity, account);
            mLeaderboardClient = Games.getLeaderboardsClient(Lifecycle.gActivity, account);

            if ((mQueuedShowAchievements)) {
                mQueuedShowAchievements = false;
                tryShowAchievements();
            }

            if ((mQueuedShowLeaderboard)) {
                // The queue fields are cleared before showing, so the request is not replayed on
                // the next connect.
                String tmpLeaderboard = mLeaderboardToShow;

                mQueuedShowLeaderboard = false;
                mLeaderboardToShow = null;
                tryShowLeaderboard(tmpLeaderboard);
            }
        }
    }

    synchronized void onDisconnected() {
        innerOnDisconnected();
    }

    private void innerOnDisconnected() {
        mAchievementsClient = null;
        mLeaderboardClient = null;
        mQueuedShowAchievements = false;
        mQueuedShowLeaderboard = false;
        mLeaderboardToShow = null;
    }

    /**
     * Needs mAchievementsClient non-null; callers check this. The intent comes back
     * asynchronously.
     */
    private void tryShowAchievements()
    {
        Task<Intent> intentTask = mAchievementsClient.getAchievementsIntent();

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // Checked again when the intent arrives, so clearing the delegate in the meantime
                // suppresses the screen.
                if (mSignInDelegate != null) {
                    Lifecycle.gActivity.startActivityForResult(intent, achievementRequestCode);
                }
            }
        });
    }

    private void tryShowLeaderboard(String leaderboardID) {
        // A null id chooses the all-leaderboards screen; needs mLeaderboardClient non-null.
        Task<Intent> intentTask = (leaderboardID == null) ? mLeaderboardClient.getAllLeaderboardsIntent() : mLeaderboardClient.getLeaderboardIntent(leaderboardID);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                if (mSignInDelegate != null) {
                    Lifecycle.gActivity.startActivityForResult(intent, leaderboardRequestCode);
                }
            }
        });
    }
}

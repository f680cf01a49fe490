/*
 * Drives the Play Games sign-in flow on a Robolectric activity. setUp tells the shared instance
 * the game is ready, which starts a silent sign-in. answerSignIn then plays the sign-in screen by
 * answering its intent. nextShown names the next screen the game opened, by action and request
 * code. The tests cover which screens open after sign-in and which reports reach the clients. They
 * also check the error dialogs a failed sign-in shows.
 */
package com.welletec.fatappframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.games.Games;
import com.welletec.android.library.AppRun;
import com.welletec.android.template.TemplateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FatAppSocialGamingTest {

	/**
	 * One static instance is shared by all tests; tearDown signs out so each test starts signed
	 * out.
	 */
	private final FatAppSocialGaming games = FatAppSocialGaming.gInstance;
	private ActivityController<TemplateActivity> controller;
	private ShadowActivity activity;

	@Before
	public void setUp() {
		controller = AppRun.launch();
		activity = shadowOf(controller.get());
		// The engine says the game is ready: sign-in is set up and tried silently
		games.authenticateIfNotAuthenticated(true);
		// Runs the work posted to the main looper so that the silent sign-in attempt has settled
		// before the test starts.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		GoogleSignIn.getClient(null, null).signOut();
		controller.pause().stop().destroy();
	}

	/** Plays Google's sign-in screen, answering the request the game made. */
	private void answerSignIn(Intent result) {
		// Takes the next activity started for a result, checks that it is the sign-in request, and
		// returns the given intent to it as RESULT_OK.
		ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
		activity.receiveResult(request.intent, Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();
	}

	private String nextShown() {
		ShadowActivity.IntentForResult shown = activity.getNextStartedActivityForResult();
		// Gives null when nothing more was started.
		return shown == null ? null : shown.intent.getAction() + " " + shown.requestCode;
	}

	@Test
	public void signInConnectsShowsAndReportsThenSignOutStops() {
		assertTrue(games.isAvailable());
		assertFalse(games.isSignedIn());

		// Asking for achievements while signed out starts sign-in; once the account arrives, the
		// achievements screen opens with request code 0x4000A.
		games.showAchievements();
		GoogleSignInAccount account = new GoogleSignInAccount();
		answerSignIn(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account));
		assertTrue(games.isSignedIn());
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS " + 0x4000A, nextShown());

		games.showLeaderboard(null);
		ShadowLooper.idleMainLooper();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS " + 0x4000B, nextShown());
		// Only a report of 100 unlocks, so "half" is left out of mUnlocked below.
		games.reportAchievement("half", 50);
		games.reportAchievement("won", 100);
		games.reportScore(42, "board");

		games.userInitiatedSignOut();
		ShadowLooper.idleMainLooper();
		assertFalse(games.isSignedIn());
		// Reports made after sign-out reach neither client, as the final set and map show.
		games.reportAchievement("late", 100);
		games.reportScore(7, "late");
		assertEquals(Set.of("won"), Games.getAchievementsClient(null, account).mUnlocked);
		assertEquals(Map.of("board", 42L), Games.getLeaderboardsClient(null, account).mScores);
	}

	@Test
	public void onlyTheLatestQueuedLeaderboardShowsOnConnect() {
		games.showLeaderboard("first");
		games.showLeaderboard("second");
		// Discards the first started intent; the next one must be the sign-in request that
		// answerSignIn checks.
		activity.getNextStartedActivityForResult();
		answerSignIn(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount()));
		ShadowActivity.IntentForResult shown = activity.getNextStartedActivityForResult();
		// Only the last leaderboard asked for before connecting is shown, and nothing opens after
		// it.
		assertEquals("second", shown.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		assertNull(nextShown());
	}

	@Test
	public void failedSignInShowsItsMessageAndCancelledShowsNothing() {
		Dialog before = ShadowAlertDialog.getLatestDialog();
		games.userInitiatedSignIn();
		// A cancelled sign-in shows no dialog, so the latest dialog is still the one from before.
		answerSignIn(new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
		assertSame(before, ShadowAlertDialog.getLatestDialog());

		games.userInitiatedSignIn();
		answerSignIn(new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_MESSAGE, "No network"));
		assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		games.userInitiatedSignIn();
		// A result with no data falls back to the signin_other_error message.
		answerSignIn(null);
		assertEquals(controller.get().getString(R.string.signin_other_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(games.isSignedIn());
	}
}

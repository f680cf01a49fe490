/*
 * Tests, under Robolectric, how the activity drives audio. Focus is requested on resume and
 * abandoned on pause. A warning dialog appears when an audio resource cannot be grabbed. The
 * LaunchOptions dialog pages set ResourceManager's OpenSL flags. The tests change static state in
 * FatApp and ResourceManager, so tearDown resets those flags and pauses, stops and destroys any
 * activity a test left running.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welletec.android.library.audiostub.AudioResource;
import com.welletec.android.library.audiostub.MonitoredResource;
import com.welletec.android.library.audiostub.ResourceHolder;
import com.welletec.android.library.audiostub.ResourceManager;
import com.welletec.android.library.audiostub.ResourceUser;
import com.welletec.android.template.TemplateActivity;
import com.welletec.fatapptrunk.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Audio as the activity and the launch options drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

	private ActivityController<TemplateActivity> controller;

	@After
	public void tearDown() {
		// These statics outlive a test, so they are reset here: sound on OpenSL, and OpenSL music
		// and its queue off.
		FatApp.gGameRequestedAudioFocus = false;
		ResourceManager.gEnableOpenSLSound = true;
		ResourceManager.gEnableOpenSLMusic = false;
		ResourceManager.gEnableOpenSLMusicQueue = false;
		// Null when the test built no activity through the controller, as in
		// launchOptionPagesSetTheAudioFlags, which uses a plain Activity.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void focusTheGameAsksForIsRequestedOnResumeAndAbandonedOnPause() {
		controller = AppRun.launch();
		// The shadow records each focus request and abandon made on the app's AudioManager.
		ShadowAudioManager audio = shadowOf((AudioManager)Lifecycle.gApplicationContext.getSystemService(Context.AUDIO_SERVICE));
		assertTrue(FatApp.gGameRequestedAudioFocus);
		ShadowAudioManager.AudioFocusRequest asked = audio.getLastAudioFocusRequest();
		// The listener asked with must be FatApp.gAudioFocus itself, the same object that pause
		// abandons below.
		assertSame(FatApp.gAudioFocus, asked.listener);
		assertEquals(AudioManager.STREAM_MUSIC, asked.streamType);

		controller.pause();
		assertSame(FatApp.gAudioFocus, audio.getLastAbandonedAudioFocusListener());
		controller.resume();
		// A different request object after resume shows that focus was asked for again, rather
		// than kept from before.
		assertNotSame(asked, audio.getLastAudioFocusRequest());
	}

	@Test
	public void aResourceThatCantBeHadShowsTheWarningOncePerRenderCycle() {
		// Only created, so the failing resource can be queued before start and resume bring audio
		// up.
		controller = Robolectric.buildActivity(TemplateActivity.class).create();
		ResourceUser user = new ResourceUser() {
			@Override public void ResourceReady(AudioResource ready) {}
			@Override public void ResourceNotReady(AudioResource notReady) {}
		};
		MonitoredResource resource = new MonitoredResource(user, 1);
		// A holder whose grab always fails makes the resource unobtainable, while drop still
		// succeeds.
		resource.mMonitor.mHolders[0] = new ResourceHolder() {
			@Override public boolean grab() { return false; }
			@Override public boolean drop() { return true; }
		};
		FatApp.gAudioManager.requestInsertion(resource);

		controller.start().resume().visible().windowFocusChanged(true);
		// Waits the same way AppRun.launch does, until the precondition flag is met.
		AppRun.waitFor(() -> controller.get().mLifecycleBuffer.m_bPreconditionMet);
		assertTrue(FatApp.gAppState.mAudioReady);
		assertTrue(FatApp.gAppState.mAudioResourceFailure);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		Context context = controller.get();
		int title = context.getResources().getIdentifier(
				"fatappactivity_lack_of_audio_resources_title", "string", context.getPackageName());
		assertEquals(context.getText(title), shadowOf(warning).getTitle());
		warning.dismiss();
		// A further state update in the same render cycle must not show the warning again, so the
		// latest dialog stays the dismissed one.
		FatApp.gMainThreadHandler.postStateUpdate();
		ShadowLooper.idleMainLooper();
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());

		// Pausing takes audio down; resuming starts a new cycle, in which the warning shows afresh
		// as a new dialog that is showing.
		controller.pause();
		assertFalse(FatApp.gAppState.mAudioReady);
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertNotSame(warning, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void launchOptionPagesSetTheAudioFlags() {
		// A plain, set-up Activity is enough to host the LaunchOptions dialogs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] done = {false};
		new LaunchOptions(activity, () -> done[0] = true);

		// Clicks answer the pages in turn. After Good, AudioTrack turns OpenSL sound off, and
		// OpenSL alt turns on both music flags and ends with the callback.
		click("Good");
		click("AudioTrack");
		assertFalse(ResourceManager.gEnableOpenSLSound);
		click("OpenSL alt");
		assertTrue(ResourceManager.gEnableOpenSLMusic);
		assertTrue(ResourceManager.gEnableOpenSLMusicQueue);
		assertTrue(done[0]);

		// The second run starts from the flags the first one left. Poor leads to a sound page and
		// then a music page. Plain OpenSL for music leaves the queue flag off.
		new LaunchOptions(activity, () -> {});
		click("Poor");
		click("OpenSL");
		assertTrue(ResourceManager.gEnableOpenSLSound);
		click("OpenSL");
		assertFalse(ResourceManager.gEnableOpenSLMusicQueue);
	}

	/**
	 * Fails unless the latest dialog is showing; a button that is not found makes performClick
	 * throw a NullPointerException.
	 */
	private static void click(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Button button = find((ViewGroup)dialog.getWindow().getDecorView(), text);
		button.performClick();
	}

	/**
	 * Searches the view tree depth-first for the first Button whose text matches, comparing as a
	 * CharSequence; returns null if there is none.
	 */
	private static Button find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && text.contentEquals(((Button)child).getText())) {
				return (Button)child;
			}
			if (child instanceof ViewGroup) {
				Button found = find((ViewGroup)child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Tests the static NativeGateway calls that the engine makes into Android: the exit dialog and
 * going home, opening links and the store, asking about installed packages and the language, and
 * scheduling, showing and cancelling local notifications. Every test launches through AppRun and
 * stores the activity in controller before doing anything else. tearDown relies on that and only
 * destroys the activity if the test has not done so already.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletec.android.template.TemplateActivity;
import com.welletec.fatapptrunk.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeGatewayTest {

	private ActivityController<TemplateActivity> controller;

	@After
	public void tearDown() {
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * The dialog is posted to the main looper, so the looper is idled before the latest dialog is
	 * read.
	 */
	private static AlertDialog exitDialog() {
		NativeGateway.requestToExit(true);
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void exitAsksOnceYesExitsNoStaysAndWithoutAskingGoesHome() {
		controller = AppRun.launch();
		AlertDialog dialog = exitDialog();
		assertTrue(dialog.isShowing());
		// A second request returns the dialog already showing rather than a new one. The negative
		// button dismisses it and leaves the activity running.
		assertSame(dialog, exitDialog());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(controller.get().isFinishing());

		exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());

		// Without asking, the home intent is read without idling the looper, so it must be started
		// within the call itself.
		NativeGateway.requestToExit(false);
		Intent home = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void linksOpenAndTheDeviceAnswers() {
		controller = AppRun.launch();
		// A web link is wrapped in a chooser titled "webPage", with the page as its inner intent.
		// A store link is started directly as ACTION_VIEW.
		NativeGateway.openURL("https://example.com/page");
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("webPage", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Uri.parse("https://example.com/page"), page.getData());
		NativeGateway.openMarket("market://details?id=some.game");
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=some.game"), market.getData());

		assertTrue(NativeGateway.isAppInstalled(controller.get().getPackageName()));
		assertFalse(NativeGateway.isAppInstalled("no.such.app"));
		Locale locale = Locale.getDefault();
		// The default locale is changed only for this check and put back at once, so later tests
		// keep their language.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fr", NativeGateway.getCurrentLanguage());
		Locale.setDefault(locale);
	}

	@Test
	public void aDueNotificationShowsAndOpeningItHandsItsTagToTheEngine() {
		controller = AppRun.launch();
		Context context = Lifecycle.gApplicationContext;
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		// Asks for a notification two days ahead at 9:30. The expected time is today's date plus
		// two days at 09:30:00.000; for example, a call on the 10th gives the 12th at 09:30.
		NativeGateway.queueLocalNotification(2, "Come back", 9, 30);
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_YEAR, 2);
		when.set(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE), 9, 30, 0);
		when.set(Calendar.MILLISECOND, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());

		// The game is closed when the notification falls due and the player opens it
		controller.pause().stop().destroy();
		// Firing the alarm sends its broadcast, and idling runs the receiver. Since no title was
		// given, it shows "untitled" as its title and the queued text as its body.
		shadowOf(alarms).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("untitled", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		// The activity is launched again with the notification's saved content intent, as when the
		// player taps it.
		controller = Robolectric.buildActivity(TemplateActivity.class, open).create().start().resume().visible()
				.windowFocusChanged(true);
		String action = "Gateway.inputLocalNotificationAction(Come back, 1, true)";
		AppRun.waitFor(() -> controller.get().mLifecycleBuffer.m_bPreconditionMet);
		// Even once the precondition is met, the notification action must not reach the engine
		// yet. It is held back until the state below is also set.
		assertFalse(AppRun.engineLog().contains(action));
		// The GL thread's part: the first frame is drawn, and audio resumes
		FatApp.gAppState.mFrameDrawn = true;
		// Posting a state update makes the main thread look at the app state again, so the held
		// action is delivered.
		FatApp.gMainThreadHandler.postStateUpdate();
		AppRun.waitFor(() -> AppRun.engineLog().contains(action));
	}

	@Test
	public void cancellingDropsEveryPendingNotification() {
		controller = AppRun.launch();
		AlarmManager alarms = Lifecycle.gApplicationContext.getSystemService(AlarmManager.class);
		// Two notifications give two alarms, and cancelling removes both.
		NativeGateway.queueLocalNotification(1, "One", 10, 0);
		NativeGateway.queueLocalNotification(3, "Two", 11, 0);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		NativeGateway.cancelAllLocalNotifications();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}
}

/*
 * Robolectric tests that launch the template activity (used as a MainActivity) and check the
 * splash screen, the lifecycle callbacks that reach registered actors, the engine calls read back
 * through AppRun.engineLog, and how back and exit behave before and after the game starts. The
 * tests share static state: FatApp.gBlacklistedProcessDetected, the actors in Lifecycle.gActors
 * and the FatAppGameThread statics. Each test stores its activity in controller so that tearDown
 * can destroy it and reset the blacklist flag before the next test runs.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welletec.android.library.viewmanager.GLView;
import com.welletec.android.library.viewmanager.SplashScreenView;
import com.welletec.android.library.viewmanager.ViewManager;
import com.welletec.android.template.TemplateActivity;
import com.welletec.fatappframework.FatAppProcess;
import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.DefaultLifecycleActor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<TemplateActivity> controller;

	/**
	 * Resets the blacklist flag because the blacklisted-process test sets it and it would
	 * otherwise carry into later tests. The null check covers a test that fails before it assigns
	 * controller. The isDestroyed check skips a second destroy when a test has already destroyed
	 * the activity itself.
	 */
	@After
	public void tearDown() {
		FatApp.gBlacklistedProcessDetected = false;
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Records each lifecycle callback as a string so a test can compare the order of calls. The
	 * focus value and the request code are part of the string, so "focus:true" and "result:7" can
	 * be told apart.
	 */
	static class Recorder extends DefaultLifecycleActor {
		final List<String> calls = new ArrayList<>();

		@Override public void onCreate(Bundle b) { calls.add("create"); }
		@Override public void onWindowFocusChanged(boolean f) { calls.add("focus:" + f); }
		@Override public void onStart() { calls.add("start"); }
		@Override public void onResume() { calls.add("resume"); }
		@Override public void onPause() { calls.add("pause"); }
		@Override public void onActivityResult(int request, int result, Intent data) { calls.add("result:" + request); }
	}

	/**
	 * Looks only at the direct children of the view manager, and returns true as soon as one of
	 * them is a SplashScreenView.
	 */
	private static boolean splashShowing(ViewManager vm) {
		for (int i = 0; i < vm.getChildCount(); i++) {
			if (vm.getChildAt(i) instanceof SplashScreenView) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchStartsTheGameAndHidesTheSplashAfterThreeSeconds() {
		Recorder recorder = new Recorder();
		// The recorder is registered before create, so it sees onCreate from the start.
		Lifecycle.gActors.addActor(recorder);
		Settings.System.putInt(Lifecycle.gApplicationContext.getContentResolver(), "auto_haptic", 1);

		controller = AppRun.create();
		MainActivity activity = controller.get();
		assertTrue(splashShowing(activity.mViewManager));

		// Polls until the lifecycle buffer reports that its precondition is met. Only then are the
		// actor calls and engine calls below checked. containsAll checks membership, not order.
		AppRun.waitFor(() -> activity.mLifecycleBuffer.m_bPreconditionMet);
		assertTrue(recorder.calls.containsAll(List.of("create", "focus:true", "start", "resume")));
		assertTrue(AppRun.engineLog().containsAll(List.of("FatAppGameThread.nativeRunLevel(1)",
				"FatApp.mainThreadActivityReady()", "Gateway.mainThreadPauseResume(true)")));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		// The splash stays for 3 s counted from onStart, even though the game is ready
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(splashShowing(activity.mViewManager));
		// The two waits add up to exactly 3000 ms (2900 + 100), so the splash is still there 100
		// ms before that point and gone at it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(splashShowing(activity.mViewManager));

		// The banner container encloses the content, and the bars are hidden while focused
		assertTrue(activity.mViewManager.getParent() instanceof ViewGroup);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
				& View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// Passes if any log entry under the tag "MainActivity" starts with "TemplateActivity@".
		boolean tailLogged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
			tailLogged |= item.msg.startsWith("TemplateActivity@");
		}
		assertTrue(tailLogged);
	}

	@Test
	public void secondInstanceFinishesAndBackBeforeTheGameStartsExits() {
		// The first instance is kept alive, and a second instance is created while it still
		// exists. The second must finish at once, and Lifecycle.gActivity must stay on the first.
		controller = Robolectric.buildActivity(TemplateActivity.class).create();
		TemplateActivity second = Robolectric.buildActivity(TemplateActivity.class).create().get();
		assertTrue(second.isFinishing());
		assertTrue(Lifecycle.gActivity == controller.get());

		// Back pressed before the game has started closes the activity instead of going to the
		// engine.
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void destroyedActivityIgnoresLateCallbacks() throws Exception {
		// Destroys the activity straight after create. The sleeps give work on other threads time
		// to post back to the main looper, and each idle runs whatever was posted. No
		// "(onNativeCodeReady)" log may appear after the destroy.
		controller = Robolectric.buildActivity(TemplateActivity.class).create();
		controller.destroy();
		assertTrue(Lifecycle.gActivity == null);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
			assertFalse(item.msg.endsWith("(onNativeCodeReady)"));
		}
	}

	@Test
	public void firstActivityDestroyedAtOnceLeavesTheNextLaunchToStartTheGame() throws Exception {
		// As in a new process, the game thread (once idle) is put back before run level 0
		Object lock = ReflectionHelpers.getStaticField(FatAppGameThread.class, "gLock");
		// Waits under the game thread's own lock until its run level equals the requested one and
		// it has announced. lock.wait(10) releases the lock so the game thread can move on, and
		// the condition is checked again every 10 ms. Only then are both levels set to -1.
		synchronized (lock) {
			while ((int) ReflectionHelpers.getStaticField(FatAppGameThread.class, "gRunLevel")
					!= (int) ReflectionHelpers.getStaticField(FatAppGameThread.class, "gRequestedRunLevel")
					|| !(boolean) ReflectionHelpers.getStaticField(FatAppGameThread.class, "gAnnounced")) {
				lock.wait(10);
			}
			ReflectionHelpers.setStaticField(FatAppGameThread.class, "gRunLevel", -1);
			ReflectionHelpers.setStaticField(FatAppGameThread.class, "gRequestedRunLevel", -1);
		}
		// This activity is created and destroyed at once. The launch that follows must still reach
		// run level 1 and resume the engine.
		Robolectric.buildActivity(TemplateActivity.class).create().destroy();
		controller = AppRun.launch();
		assertTrue(AppRun.engineLog().containsAll(List.of("FatAppGameThread.nativeRunLevel(1)",
				"Gateway.mainThreadPauseResume(true)")));
	}

	@Test
	public void lifecycleReachesTheActorsAndTheGamePausesAndResumes() {
		controller = AppRun.launch();
		MainActivity activity = controller.get();
		// The recorder is added after launch, yet its expected calls start with create, focus,
		// start and resume. So adding an actor must replay those earlier callbacks to it.
		Recorder recorder = new Recorder();
		Lifecycle.gActors.addActor(recorder);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The process input queue is registered as a sensor listener while resumed and must be
		// removed on pause.
		assertTrue(shadowOf(sensors).hasListener(FatAppProcess.getInstance().mInputQueue));

		activity.onActivityResult(7, 0, null);
		// Clearing the log leaves only the pause's engine call to compare exactly.
		ShadowLog.clear();
		controller.pause();
		assertEquals(List.of("Gateway.mainThreadPauseResume(false)"), AppRun.engineLog());
		assertFalse(shadowOf(sensors).hasListener(FatAppProcess.getInstance().mInputQueue));

		controller.resume();
		assertTrue(AppRun.engineLog().contains("Gateway.mainThreadPauseResume(true)"));
		assertEquals(List.of("create", "focus:true", "start", "resume", "result:7", "pause", "resume"), recorder.calls);

		ShadowLog.clear();
		// A battery-low broadcast must pause the engine and then resume it, in that order, and
		// nothing else.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Gateway.mainThreadPauseResume(false)", "Gateway.mainThreadPauseResume(true)"),
				AppRun.engineLog());
	}

	@Test
	public void backAndOptionsReachTheEngineWithTheUptime() {
		controller = AppRun.launch();
		ShadowLog.clear();
		controller.get().onBackPressed();
		controller.get().onPrepareOptionsMenu(null);
		// The expected argument is the uptime in seconds; for example, 12500 ms gives "12.5". The
		// test relies on the uptime not moving between the two presses and this line.
		double seconds = android.os.SystemClock.uptimeMillis() / 1000.0;
		assertEquals(List.of("Gateway.inputBackButtonPress(" + seconds + ")",
				"Gateway.inputOptionsButtonPress(" + seconds + ")"), AppRun.engineLog());
		// Once the game is running, back is handed to the engine instead of finishing the
		// activity.
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void blacklistedProcessDiscardsTheGameViewAndBackExits() {
		controller = AppRun.launch();
		MainActivity activity = controller.get();
		ActivityManager.RunningAppProcessInfo cheat = new ActivityManager.RunningAppProcessInfo();
		cheat.processName = "com.cih.game_cih";
		// The faked process list holds the process name being checked. The pause and resume
		// afterwards make the activity look again, so it removes every GLView, and back then
		// exits.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(List.of(cheat));

		controller.pause().resume();
		for (int i = 0; i < activity.mViewManager.getChildCount(); i++) {
			assertFalse(activity.mViewManager.getChildAt(i) instanceof GLView);
		}
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}

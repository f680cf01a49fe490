/*
 * Launches the template activity through AppRun and checks what reaches the engine, read back as
 * the log lines AppRun.engineLog returns. Each renderer frame flushes the render-thread queue
 * before its draw call and sets off main-thread updates. Touches reach the engine as they are
 * dispatched, and the accelerometer reaches it on the next frame. Window focus and a low-battery
 * broadcast pause or resume the game, and orientation tasks run only on a real change. tearDown
 * pauses, stops and destroys whatever activity a test created.
 */
package com.welletec.android.library.viewmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.welletec.android.library.AppRun;
import com.welletec.android.library.FatApp;
import com.welletec.android.template.TemplateActivity;
import com.welletec.fatappframework.FatAppProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

	private ActivityController<TemplateActivity> controller;

	@After
	public void tearDown() {
		// Tests that never create an activity leave the controller null, so there is nothing to
		// take down.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Returns the first GLView among the view manager's children, and fails the test with an
	 * AssertionError if there is none.
	 */
	private GLView glView() {
		ViewManager vm = controller.get().mViewManager;
		for (int i = 0; i < vm.getChildCount(); i++) {
			if (vm.getChildAt(i) instanceof GLView) {
				return (GLView) vm.getChildAt(i);
			}
		}
		throw new AssertionError("no GL view");
	}

	private static MotionEvent touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, at x 100, and the meta state is 0.
		return MotionEvent.obtain(now, now, action, 100f, y, 0);
	}

	@Test
	public void framesFlushTheQueuesAndPostUpdates() {
		controller = AppRun.launch();
		AtomicInteger stateUpdates = new AtomicInteger();
		AtomicInteger frameUpdates = new AtomicInteger();
		// App-state and pre-render tasks are counted, to tell how often each runs over two frames.
		FatApp.gMainThreadHandler.addAppStateTask(stateUpdates::incrementAndGet);
		FatApp.gMainThreadHandler.addPreRenderTask(frameUpdates::incrementAndGet);
		// Cleared so that the assertion below shows a frame sets the flag.
		FatApp.gAppState.mFrameDrawn = false;
		// Clearing the log first leaves only this test's engine calls in the list compared below.
		ShadowLog.clear();

		FrameworkGLRenderer renderer = new FrameworkGLRenderer();
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		// The updates the frames posted run only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("FatApp.FlushRenderThreadQueue()", "Gateway.onRenderDrawFrame()",
				"FatApp.FlushRenderThreadQueue()", "Gateway.onRenderDrawFrame()"), AppRun.engineLog());
		assertTrue(FatApp.gAppState.mFrameDrawn);
		// Two frames run the app-state task once, but the pre-render task once for each frame.
		assertEquals(1, stateUpdates.get());
		assertEquals(2, frameUpdates.get());
	}

	@Test
	public void touchesAndAccelerometerReachTheEngineThroughTheQueue() {
		controller = AppRun.launch();
		FrameworkGLRenderer renderer = new FrameworkGLRenderer();
		// With a surface height of 800, y 797 is dropped and y 796 is kept.
		renderer.onSurfaceChanged(null, 1280, 800);
		ShadowLog.clear();

		// Down events near the bottom edge are filtered out by the surface size
		glView().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 797f));
		glView().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 797f));
		// The up event at 797 is dropped as well as the down.
		assertEquals(List.of(), AppRun.engineLog());

		glView().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 796f));
		glView().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 796f));
		// Both events were stamped with this same uptime, because nothing idles the clock between
		// them; the engine takes it in seconds.
		double time = SystemClock.uptimeMillis() / 1000.0;
		// Each touch clears the touch count first, and the second number is the action: 0 for down
		// and 1 for up.
		assertEquals(List.of("InputForwarder.forwardClearTouchCount()",
				"InputForwarder.forwardTouchEvent(" + time + ", 0, 0, 100.0, 796.0, 100.0, 796.0)",
				"InputForwarder.forwardClearTouchCount()",
				"InputForwarder.forwardTouchEvent(" + time + ", 0, 1, 100.0, 796.0, 100.0, 796.0)"),
				AppRun.engineLog());

		FatAppProcess.getInstance().mInputQueue.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, 0f, SensorManager.GRAVITY_EARTH}).build());
		ShadowLog.clear();
		renderer.onDrawFrame(null);
		assertTrue(AppRun.engineLog().contains("InputForwarder.forwardAccelerometerUpdate(-0.0, -0.0, -1.0)"));
	}

	@Test
	public void focusLossPausesTheGameAndLowBatteryOnlyCyclesARunningGame() {
		controller = AppRun.launch();
		ShadowLog.clear();
		controller.windowFocusChanged(false);
		controller.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		// Only one pause is logged: focus loss has already paused the game, so the low-battery
		// broadcast adds nothing.
		assertEquals(List.of("Gateway.mainThreadPauseResume(false)"), AppRun.engineLog());

		controller.windowFocusChanged(true);
		// Regaining focus resumes the game.
		assertEquals(List.of("Gateway.mainThreadPauseResume(false)", "Gateway.mainThreadPauseResume(true)"),
				AppRun.engineLog());
	}

	@Test
	public void orientationTasksRunOnlyOnARealOrientationChange() {
		// Only created, so no launch side effects are needed for the configuration checks.
		controller = AppRun.create();
		ViewManager vm = controller.get().mViewManager;
		AtomicInteger runs = new AtomicInteger();
		vm.mOrientationChangeTasks.add(runs::incrementAndGet);
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = vm.mOrientation;
		// Handing back the current orientation runs no task.
		vm.onConfigurationChanged(config);
		assertEquals(0, runs.get());

		config.orientation = (vm.mOrientation == Configuration.ORIENTATION_PORTRAIT)
				? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		vm.onConfigurationChanged(config);
		// The opposite orientation runs the task exactly once.
		assertEquals(1, runs.get());
	}
}

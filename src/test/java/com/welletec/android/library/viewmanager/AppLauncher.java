package com.welletec.android.library.viewmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welletec.android.template.TemplateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app the way a device would (the README's start command): the activity is created,
 * started, resumed and focused; the GL thread's part is played (surface created, surface changed,
 * frames); the main looper runs past the splash time. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		int width = Integer.getInteger("launch.width", 1280);
		int height = Integer.getInteger("launch.height", 720);
		int seconds = Integer.getInteger("launch.seconds", 4);

		Robolectric.buildActivity(TemplateActivity.class).create().start().resume().visible()
				.windowFocusChanged(true);

		FrameworkGLRenderer renderer = new FrameworkGLRenderer();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);

		// A frame every 100 ms of device time; real time lets the game thread keep up.
		for (int frame = 0; frame < seconds * 10; frame++) {
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}
}

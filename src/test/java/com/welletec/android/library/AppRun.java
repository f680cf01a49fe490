package com.welletec.android.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welletec.android.template.TemplateActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a device would for tests: the game thread is real, so waits poll while the main
 * looper runs.
 */
public final class AppRun {

	public static List<String> engineLog() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FatAppEngine")) {
			lines.add(item.msg);
		}
		return lines;
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Creates, starts, resumes and focuses the activity without waiting for the engine. */
	public static ActivityController<TemplateActivity> create() {
		return Robolectric.buildActivity(TemplateActivity.class).create().start().resume().visible()
				.windowFocusChanged(true);
	}

	/** As create, then waits until the game has started. */
	public static ActivityController<TemplateActivity> launch() {
		final ActivityController<TemplateActivity> controller = create();
		waitFor(() -> controller.get().mLifecycleBuffer.m_bPreconditionMet);
		return controller;
	}
}

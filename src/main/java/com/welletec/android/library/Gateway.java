package com.welletec.android.library;

import android.content.Context;

import com.welletec.fatappframework.FatAppProcess;
import com.welletec.fatappframework.InputQueue;

/**
 * The Java side's door to the engine. The native methods go to the engine; the others keep the
 * activity the engine works with and carry the engine's reports back to the main thread.
 */
public class Gateway {

	private static MainActivity gActivity;

	/**
	 * The engine's side of the input queue.
	 */
	static class InputForwarder implements InputQueue.Forwarder {
		@Override
		public native void forwardClearTouchCount();

		@Override
		public native void forwardTouchEvent(double time, int id, int stage, float X, float Y,
				float prevX, float prevY);

		@Override
		public native void forwardAccelerometerUpdate(float x, float y, float z);

		@Override
		public native void forwardAskForReviewResponse(int response);
	}

	public static MainActivity getActivity() {
		return gActivity;
	}

	/**
	 * Runs r on the main thread, where dialogs and activities can be started.
	 */
	public static void queueEvent(Runnable r) {
		FatApp.gMainThreadHandler.post(r);
	}

	/**
	 * Input starts reaching the engine once an activity is handed to it.
	 */
	public static void onActivityCreate(MainActivity activity) {
		gActivity = activity;
		FatAppProcess.getInstance().mInputQueue.forwarder = new InputForwarder();
	}

	public static void onActivityDestroy() {
		FatAppProcess.getInstance().mInputQueue.forwarder = null;
		gActivity = null;
	}

	public static void mainThreadOnInitialisation(boolean initialised) {
		FatAppGameThread.onInitialised(initialised);
	}

	public static native void nativeActivityCreate(Class<?> gateway, Context context);

	public static native void mainThreadPauseResume(boolean resume);

	public static native void inputBackButtonPress(double uptimeSeconds);

	public static native void inputOptionsButtonPress(double uptimeSeconds);

	public static native void inputLocalNotificationAction(String tag, String identifier, boolean launched);

	/**
	 * Returns true when the engine drew a frame.
	 */
	public static native boolean onRenderDrawFrame();

	public static native void onRenderSurfaceChanged(int width, int height);

	public static native void onRenderSurfaceCreated();
}

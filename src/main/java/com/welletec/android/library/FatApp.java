package com.welletec.android.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welletec.android.library.audiostub.ResourceManager;
import com.welletec.fatapptrunk.Lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Main-thread state of the app: the handler that runs state and frame updates, the app state flags
 * they read, and the audio manager and focus.
 */
public class FatApp {

	/**
	 * Processes of known game cheating tools.
	 */
	private static final String[] kBlacklistedProcesses = {
			"catch_.me_.if_.you_.can_",
			"com.cih.game_cih",
			"com.cih.gamecih2",
			"cn.maocai.gamekiller",
	};

	public static MainThreadHandler gMainThreadHandler;
	public static AppState gAppState;
	public static ResourceManager gAudioManager;
	public static AudioFocus gAudioFocus;

	public static volatile boolean gBlacklistedProcessDetected = false;
	public static volatile boolean gGameRequestedAudioFocus = false;
	/**
	 * Device capability chosen on the launch options page: 0 poor, 1 OK, 2 good.
	 */
	public static int gCapabilityInt = 2;

	public static class AppState {
		public volatile boolean mFrameDrawn;
		public volatile boolean mAudioReady;
		public volatile boolean mAudioResourceFailure;
	}

	/**
	 * A state update runs every app state task; a frame update runs every pre-render task. Both
	 * run on the main thread, whichever thread posts them.
	 */
	public static class MainThreadHandler extends Handler {

		private final CopyOnWriteArrayList<Runnable> mPreRenderTasks = new CopyOnWriteArrayList<Runnable>();
		private final CopyOnWriteArrayList<Runnable> mAppStateTasks = new CopyOnWriteArrayList<Runnable>();

		private final Runnable mStateUpdate = new Runnable() {
			@Override
			public void run() {
				for (Runnable task : mAppStateTasks) {
					task.run();
				}
			}
		};

		private final Runnable mFrameUpdate = new Runnable() {
			@Override
			public void run() {
				for (Runnable task : mPreRenderTasks) {
					task.run();
				}
			}
		};

		MainThreadHandler(Looper looper) {
			super(looper);
		}

		public void addPreRenderTask(Runnable task) {
			mPreRenderTasks.add(task);
		}

		public void addAppStateTask(Runnable task) {
			mAppStateTasks.add(task);
		}

		public void removeAppStateTask(Runnable task) {
			mAppStateTasks.remove(task);
		}

		public void postStateUpdate() {
			post(mStateUpdate);
		}

		public void postFrameUpdate() {
			post(mFrameUpdate);
		}
	}

	/**
	 * Sets up the main-thread state afresh. A null context or handler stands for Lifecycle's
	 * application context or handler.
	 */
	public static void mainThreadInitialise(Context context, Handler handler) {
		if (context == null) {
			context = Lifecycle.gApplicationContext;
		}
		if (handler == null) {
			handler = Lifecycle.gHandler;
		}
		gMainThreadHandler = new MainThreadHandler(handler.getLooper());
		gAppState = new AppState();
		gAudioManager = new ResourceManager(context);
		gAudioFocus = new AudioFocus(context);
	}

	/**
	 * Tells the engine that the activity has been handed to it.
	 */
	public static native void mainThreadActivityReady();

	/**
	 * Runs the work the engine queued for the render thread; called at the start of every frame.
	 */
	public static native void FlushRenderThreadQueue();

	public static boolean checkForBlacklistedProcesses(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			for (String name : kBlacklistedProcesses) {
				if (process.processName.startsWith(name)) {
					return true;
				}
			}
		}
		return false;
	}
}

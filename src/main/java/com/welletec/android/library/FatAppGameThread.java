package com.welletec.android.library;

import com.welletec.fatapptrunk.Lifecycle;

import java.util.ArrayList;

/**
 * The engine's own thread. Run level 0 is the initialised engine, run level 1 the running game.
 * The thread moves the engine one level at a time towards the requested level. Reaching level 0
 * the first time runs the one-time initialisation, and the engine then reports through
 * NativeGateway.postInitialisationOnMainThread. Reaching a requested level of 1 or more makes the
 * engine ready.
 */
public class FatAppGameThread extends Thread {

	private static final Object gLock = new Object();
	private static FatAppGameThread gThread;
	private static int gRequestedRunLevel = -1;
	private static int gRunLevel = -1;
	private static boolean gAnnounced = true;

	// Main thread only
	private static boolean gInitialised;
	private static boolean gReady;
	private static final ArrayList<Runnable> gWhenInitialised = new ArrayList<Runnable>();
	private static final ArrayList<Runnable> gWhenReady = new ArrayList<Runnable>();

	private FatAppGameThread() {
		super("FatAppGameThread");
	}

	/**
	 * Main thread only.
	 */
	public static void requestRunLevel(int level) {
		if (level < 1) {
			gReady = false;
		}
		synchronized (gLock) {
			gRequestedRunLevel = level;
			gAnnounced = false;
			if (gThread == null) {
				gThread = new FatAppGameThread();
				gThread.start();
			}
			gLock.notifyAll();
		}
	}

	/**
	 * Runs r on the main thread once the engine has reported its initialisation: at once (posted)
	 * if it already has.
	 */
	public static void runOnMainThreadWhenInitialised(Runnable r) {
		if (gInitialised) {
			FatApp.gMainThreadHandler.post(r);
		} else {
			gWhenInitialised.add(r);
		}
	}

	/**
	 * Runs r on the main thread once the engine is ready: at once (posted) if it already is.
	 */
	public static void runOnMainThreadWhenReady(Runnable r) {
		if (gReady) {
			FatApp.gMainThreadHandler.post(r);
		} else {
			gWhenReady.add(r);
		}
	}

	/**
	 * Called on the main thread with the engine's report.
	 */
	static void onInitialised(boolean initialised) {
		gInitialised = initialised;
		if (initialised) {
			runAll(gWhenInitialised);
		}
	}

	private static void runAll(ArrayList<Runnable> list) {
		ArrayList<Runnable> tasks = new ArrayList<Runnable>(list);
		list.clear();
		for (Runnable r : tasks) {
			r.run();
		}
	}

	@Override
	public void run() {
		while (true) {
			int target;
			int from;
			synchronized (gLock) {
				while (gRunLevel == gRequestedRunLevel && gAnnounced) {
					try {
						gLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				from = gRunLevel;
				target = gRequestedRunLevel;
			}

			if (from != target) {
				int next = from < target ? from + 1 : from - 1;
				if (from < 0) {
					// asyncInit needs a registered activity: wait for a live one, and hold gLock
					// so that its onDestroy (requestRunLevel) can't unregister it meanwhile.
					synchronized (gLock) {
						MainActivity activity;
						while ((activity = Lifecycle.gActivity) == null || activity.mDestroyed) {
							try {
								gLock.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						Lifecycle.gOneTimeInit.run();
					}
				}
				nativeRunLevel(next);
				synchronized (gLock) {
					gRunLevel = next;
				}
				continue;
			}

			synchronized (gLock) {
				if (gRunLevel != gRequestedRunLevel) {
					continue;
				}
				gAnnounced = true;
			}
			if (target >= 1) {
				FatApp.gMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (gLock) {
							// A later request to leave the level overrides this announcement.
							if (gRequestedRunLevel < 1) {
								return;
							}
						}
						gReady = true;
						runAll(gWhenReady);
					}
				});
			}
		}
	}

	private static native void nativeRunLevel(int level);
}

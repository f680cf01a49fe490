package com.welletec.fatapptrunk;

import java.util.ArrayList;

/**
 * Initialisation tasks gathered at process start and run once, in the order they were added.
 */
public class OneTimeInit {

	private final ArrayList<Runnable> mTasks = new ArrayList<Runnable>();

	public synchronized void addTask(Runnable task) {
		mTasks.add(task);
	}

	/**
	 * Runs the tasks added so far and forgets them, so a second call runs nothing.
	 */
	public void run() {
		ArrayList<Runnable> tasks;
		synchronized (this) {
			tasks = new ArrayList<Runnable>(mTasks);
			mTasks.clear();
		}
		for (Runnable task : tasks) {
			task.run();
		}
	}
}

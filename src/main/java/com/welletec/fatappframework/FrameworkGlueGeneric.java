package com.welletec.fatappframework;

import com.welletec.fatapptrunk.OneTimeInit;

/**
 * The framework's part of the one-time initialisation, shared by every store's glue.
 */
public class FrameworkGlueGeneric {

	public void addInitialisationTasks(OneTimeInit oneTimeInit) {
		oneTimeInit.addTask(new Runnable() {
			@Override
			public void run() {
				FatAppProcess.getInstance().asyncInit();
			}
		});
	}
}

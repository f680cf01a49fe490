package com.welletec.android.library.audiostub;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One unit of a MonitoredResource. State 0 means nothing is held; grab() gets the unit and sets
 * the state its owner starts from, drop() lets it go and sets 0 again.
 */
public abstract class ResourceHolder
{
	public final AtomicInteger mState = new AtomicInteger(0);

	/**
	 * The state grab() left: the manager drops the holder only once it is back in it, i.e. once
	 * its owner has stopped using it.
	 */
	int mGrabbedState;

	public abstract boolean grab();

	public abstract boolean drop();
}

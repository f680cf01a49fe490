package com.welletec.android.library.audiostub;

/**
 * A resource made of holders that the ResourceManager grabs while the activity is resumed and
 * drops while it is paused, telling the user as it goes.
 */
public class MonitoredResource implements AudioResource
{
	public static class Monitor
	{
		public final ResourceHolder[] mHolders;
		final ResourceUser mUser;
		/**
		 * Whether the user was told ResourceReady and not yet ResourceNotReady.
		 */
		boolean mReady;

		Monitor(ResourceUser user, int count)
		{
			mUser = user;
			mHolders = new ResourceHolder[count];
		}
	}

	public final Monitor mMonitor;
	/**
	 * The manager this resource was inserted into.
	 */
	protected ResourceManager mManager;

	public MonitoredResource(ResourceUser user, int count)
	{
		mMonitor = new Monitor(user, count);
	}
}

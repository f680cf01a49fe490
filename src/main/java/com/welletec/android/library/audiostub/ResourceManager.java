package com.welletec.android.library.audiostub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welletec.android.library.FatApp;
import com.welletec.android.library.MusicInterface;
import com.welletec.android.library.androidmedia.MediaPlayerMusicPool;
import com.welletec.android.library.androidmedia.SilenceTrack;
import com.welletec.android.library.androidmedia.SoundPoolSubstitute;

import java.util.ArrayList;

/**
 * The app's audio manager (FatApp.gAudioManager). It holds the inserted resources' holders while
 * the activity is resumed and tells their users, keeps the silence track playing while it is
 * requested, runs periodic tasks on the main thread, and pauses the music while the game's audio
 * is paused. Its work on resources runs on the main thread; calls from other threads are posted
 * there.
 */
public class ResourceManager
{
	/**
	 * Chosen on the launch options pages and read by the engine, which plays through OpenSL itself
	 * when one is set and otherwise through SoundInterface (AudioTrack), MusicPlayer and
	 * MusicQueuePlayer (MediaPlayer). The defaults are those the pages describe: sound usually on
	 * OpenSL, music on MediaPlayer.
	 */
	public static volatile boolean gEnableOpenSLSound = true;
	public static volatile boolean gEnableOpenSLMusic = false;
	public static volatile boolean gEnableOpenSLMusicQueue = false;

	static final long kTaskPeriodMillis = 10;

	public interface TaskRunnable
	{
		void run(TaskReference reference);
	}

	/**
	 * A task that runs every kTaskPeriodMillis on the main thread until it ends itself or is
	 * cancelled.
	 */
	public class TaskReference
	{
		final TaskRunnable mTask;
		volatile boolean mFinished;

		final Runnable mTick = new Runnable() {
			@Override
			public void run()
			{
				if (!mFinished)
				{
					mTask.run(TaskReference.this);
					if (!mFinished)
					{
						mHandler.postDelayed(this, kTaskPeriodMillis);
					}
				}
			}
		};

		TaskReference(TaskRunnable task)
		{
			mTask = task;
		}

		/**
		 * Called from the task: stops it, then runs andThen (if any).
		 */
		public void end(Runnable andThen)
		{
			mFinished = true;
			mHandler.removeCallbacks(mTick);
			if (andThen != null)
			{
				andThen.run();
			}
			// A task ending may have given a holder back (a recovered track), so pending drops
			// are tried again.
			dropReleasedHolders();
		}

		/**
		 * Stops the task from any thread; nothing more runs.
		 */
		public void cancel()
		{
			mFinished = true;
			mHandler.removeCallbacks(mTick);
		}
	}

	private final Handler mHandler;
	private final MediaPlayerMusicPool mMusicPool;
	private final ArrayList<MonitoredResource> mResources = new ArrayList<MonitoredResource>();
	/**
	 * Held holders waiting to be dropped once their owners stop using them.
	 */
	private final ArrayList<ResourceHolder> mPendingDrops = new ArrayList<ResourceHolder>();
	private boolean mActivityResumed;

	private int mSilenceRequests;
	private SilenceTrack mSilenceTrack;

	public ResourceManager(Context context)
	{
		mHandler = new Handler(Looper.getMainLooper());
		// The music pool plays files from the app's assets.
		mMusicPool = new MediaPlayerMusicPool(context);
		MusicInterface.gMusicPool = mMusicPool;
	}

	public ISoundPool allocateSoundPool(SoundPoolInitialiser initialiser)
	{
		return new SoundPoolSubstitute(initialiser.mLimits, initialiser.mFormat);
	}

	public TaskReference createPeriodicTask(TaskRunnable task)
	{
		final TaskReference reference = new TaskReference(task);
		mHandler.postDelayed(reference.mTick, kTaskPeriodMillis);
		return reference;
	}

	private void onManagerThread(Runnable r)
	{
		if (Looper.myLooper() == mHandler.getLooper())
		{
			r.run();
		}
		else
		{
			mHandler.post(r);
		}
	}

	/**
	 * Adds the resource; while the activity is resumed its holders are grabbed and its user told
	 * ResourceReady at once.
	 */
	public void requestInsertion(final MonitoredResource resource)
	{
		resource.mManager = this;
		onManagerThread(new Runnable() {
			@Override
			public void run()
			{
				mResources.add(resource);
				if (mActivityResumed && !acquire(resource))
				{
					reportFailure();
				}
			}
		});
	}

	/**
	 * Removes the resource: its user is told ResourceNotReady and its holders are dropped.
	 */
	public void requestRemoval(final MonitoredResource resource)
	{
		onManagerThread(new Runnable() {
			@Override
			public void run()
			{
				if (mResources.remove(resource))
				{
					surrender(resource);
					dropReleasedHolders();
				}
			}
		});
	}

	/**
	 * The silence track plays while at least one request is outstanding.
	 */
	public synchronized void newSilenceRequest()
	{
		if (mSilenceRequests++ == 0)
		{
			mSilenceTrack = new SilenceTrack(this);
		}
	}

	public synchronized void deleteSilenceRequest()
	{
		if (--mSilenceRequests == 0)
		{
			mSilenceTrack.release();
			mSilenceTrack = null;
		}
	}

	/**
	 * Grabs the holders of every resource, tells the users ResourceReady, and reports audio
	 * ready, with mAudioResourceFailure set when a holder could not be had.
	 */
	public void onActivityResume()
	{
		mActivityResumed = true;

		boolean failed = false;
		for (MonitoredResource resource : mResources)
		{
			if (!acquire(resource))
			{
				failed = true;
			}
		}

		FatApp.gAppState.mAudioResourceFailure = failed;
		FatApp.gAppState.mAudioReady = true;
		FatApp.gMainThreadHandler.postStateUpdate();
	}

	/**
	 * Tells the users ResourceNotReady and drops the holders, and reports audio not ready.
	 */
	public void onActivityPause()
	{
		mActivityResumed = false;

		for (MonitoredResource resource : mResources)
		{
			surrender(resource);
		}
		dropReleasedHolders();

		FatApp.gAppState.mAudioReady = false;
		FatApp.gMainThreadHandler.postStateUpdate();
	}

	public void onAudioResume()
	{
		mMusicPool.resumeOutput();
	}

	public void onAudioPause()
	{
		mMusicPool.pauseOutput();
	}

	/**
	 * Grabs the holders not already held (one still held from before a pause is kept) and tells
	 * the user ResourceReady. Returns false when a holder could not be grabbed; the user is told
	 * all the same and makes do with those it gets.
	 */
	private boolean acquire(MonitoredResource resource)
	{
		boolean complete = true;
		for (ResourceHolder holder : resource.mMonitor.mHolders)
		{
			mPendingDrops.remove(holder);
			if (holder.mState.get() == 0)
			{
				if (holder.grab())
				{
					holder.mGrabbedState = holder.mState.get();
				}
				else
				{
					complete = false;
				}
			}
		}

		if (!resource.mMonitor.mReady)
		{
			resource.mMonitor.mReady = true;
			resource.mMonitor.mUser.ResourceReady(resource);
		}
		return complete;
	}

	/**
	 * Tells the user ResourceNotReady and queues its held holders to be dropped.
	 */
	private void surrender(MonitoredResource resource)
	{
		if (resource.mMonitor.mReady)
		{
			resource.mMonitor.mReady = false;
			resource.mMonitor.mUser.ResourceNotReady(resource);
		}

		for (ResourceHolder holder : resource.mMonitor.mHolders)
		{
			if (holder.mState.get() != 0 && !mPendingDrops.contains(holder))
			{
				mPendingDrops.add(holder);
			}
		}
	}

	/**
	 * Drops each pending holder that is back in the state grab() left it in. Taking it out of
	 * that state first keeps anyone else from taking it while it is dropped.
	 */
	private void dropReleasedHolders()
	{
		for (int i = mPendingDrops.size() - 1; i >= 0; i--)
		{
			final ResourceHolder holder = mPendingDrops.get(i);
			if (holder.mState.compareAndSet(holder.mGrabbedState, 0))
			{
				mPendingDrops.remove(i);
				holder.drop();
			}
		}
	}

	private void reportFailure()
	{
		FatApp.gAppState.mAudioResourceFailure = true;
		FatApp.gMainThreadHandler.postStateUpdate();
	}
}

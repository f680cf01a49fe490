package com.welletec.android.library.androidmedia;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * An AudioTrack that plays as a device's does: the samples written to it play at its playback
 * rate in real time, the head counts those played, a blocking write waits for room in the buffer
 * and comes back short once the track is paused or stopped, and a stopped track plays out the
 * rest at once, its head back at 0.
 */
@Implements(AudioTrack.class)
public class ShadowPlayingTrack extends ShadowOutputRate
{
	@RealObject
	private AudioTrack mTrack;
	private boolean mPlaying;
	private int mRate = 22050;
	private long mWritten;
	private long mPlayed;
	private long mSince;

	private long head()
	{
		return mPlaying ? Math.min(mWritten, mPlayed + (System.nanoTime() - mSince) * mRate / 1000000000L) : mPlayed;
	}

	private void rebase()
	{
		mPlayed = head();
		mSince = System.nanoTime();
	}

	@Implementation
	protected synchronized void native_start()
	{
		rebase();
		mPlaying = true;
	}

	@Implementation
	protected synchronized void native_pause()
	{
		rebase();
		mPlaying = false;
	}

	@Implementation
	protected synchronized void native_stop()
	{
		mPlaying = false;
		mPlayed = mWritten = 0;
	}

	@Implementation
	protected synchronized int native_set_playback_rate(int rate)
	{
		rebase();
		mRate = rate;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	@Override
	protected synchronized int getPlaybackHeadPosition()
	{
		return (int) head();
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
	{
		while (true)
		{
			synchronized (this)
			{
				rebase();
				final int room = (int) (mTrack.getBufferSizeInFrames() - (mWritten - mPlayed));
				if (room >= size || !mPlaying)
				{
					mWritten += Math.min(room, size);
					return Math.min(room, size);
				}
			}
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				return 0;
			}
		}
	}
}

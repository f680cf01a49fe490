package com.welletec.android.library.androidmedia;

import android.media.AudioTrack;

/**
 * One player of a SoundPoolSubstitute. Each claim gets a fresh SPSBufferWriter, which plays the
 * sound on a pooled AudioTrack when one is free and on the clock otherwise. m_State is 0 while the
 * player is free (stopped, ended or never used), then claimed, playing or paused.
 */
public class SPSPlayer
{
	static final int STATE_FREE = 0;
	static final int STATE_CLAIMED = 1;
	static final int STATE_PLAYING = 2;
	static final int STATE_PAUSED = 3;

	volatile int m_State = STATE_FREE;

	SPSBufferWriter mWriter;
	String mName;
	boolean mLooping;

	/**
	 * Reports the end of its own writer only, so a writer left from an earlier claim can't end a
	 * later sound.
	 */
	private class Completion implements SPSBufferWriter.PlaybackCompleteCallback
	{
		SPSBufferWriter mFrom;

		@Override
		public void playbackComplete()
		{
			onPlaybackComplete(mFrom);
		}
	}

	synchronized void claim(TrackPool trackPool, int sampleRateInHz, short[] silence)
	{
		final Completion completion = new Completion();
		mWriter = new SPSBufferWriter(completion, trackPool, sampleRateInHz, silence);
		completion.mFrom = mWriter;
		m_State = STATE_CLAIMED;
	}

	synchronized void play(short[] buffer, String name, TrackPool trackPool, float volume, int sampleRateInHz, boolean loop)
	{
		mName = name;
		mLooping = loop;
		mWriter.set(buffer, loop);
		mWriter.mVolume = volume;
		mWriter.mSampleRateInHz = sampleRateInHz;
		attachTrack(trackPool);
		m_State = STATE_PLAYING;
		mWriter.start();
	}

	/**
	 * Hands the writer a free track of the pool, if there is one. Returns whether it got one.
	 */
	private boolean attachTrack(TrackPool trackPool)
	{
		final TrackPool.Positions[] positions = {null};
		final AudioTrack track = trackPool.obtainTrack(positions);
		if (track == null)
		{
			return false;
		}

		synchronized (mWriter)
		{
			mWriter.mTrack = track;
			mWriter.mPositions = positions[0];
			mWriter.mPositionInTrack = positions[0].mWrite;
		}
		return true;
	}

	/**
	 * Waits for the writer's thread, which ends once a pause or release has cut its write short.
	 */
	private void waitForWriter()
	{
		final Thread thread;
		synchronized (mWriter)
		{
			thread = mWriter.mThread;
		}

		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	synchronized void pausePlayer()
	{
		if (m_State == STATE_PLAYING)
		{
			// A paused track would end the writer's thread and its end monitor with it, so a sound
			// on a track gives it back and pauses on the clock; resuming takes a free track again.
			pauseOutput();
			mWriter.pause();
			m_State = STATE_PAUSED;
		}
	}

	synchronized void resumePlayer()
	{
		if (m_State == STATE_PAUSED)
		{
			waitForWriter();
			m_State = STATE_PLAYING;
			mWriter.start();
			resumeOutput(mWriter.mTrackPool);
		}
	}

	synchronized void setLooping(boolean loop)
	{
		mLooping = loop;
		synchronized (mWriter)
		{
			mWriter.mLooping = loop;
		}
		if (!loop && mWriter.mTrack != null)
		{
			// The flag changed in the middle of a write, which schedules no end: giving the track
			// back rewinds to where the head had got to, and the next write on a track schedules it.
			pauseOutput();
			resumeOutput(mWriter.mTrackPool);
		}
	}

	void setPlaybackRate(int sampleRateInHz)
	{
		mWriter.setPlaybackRate(sampleRateInHz);
	}

	void setVolume(float volume)
	{
		mWriter.setVolume(volume);
	}

	synchronized void stop()
	{
		if (m_State >= STATE_PLAYING)
		{
			mWriter.releaseTrack();
		}
		m_State = STATE_FREE;
	}

	synchronized void release()
	{
		if (m_State >= STATE_PLAYING)
		{
			mWriter.releaseTrack();
			waitForWriter();
		}
		m_State = STATE_FREE;
	}

	synchronized void onPlaybackComplete(SPSBufferWriter from)
	{
		if (from == mWriter && m_State >= STATE_PLAYING)
		{
			mWriter.mEnded = true;
			mWriter.releaseTrack();
			m_State = STATE_FREE;
		}
	}

	/**
	 * The pool's tracks are going: a sound on a track gives it back and carries on by the clock
	 * from where the track had got to.
	 */
	synchronized void pauseOutput()
	{
		if (m_State >= STATE_PLAYING && mWriter.mTrack != null)
		{
			mWriter.releaseTrack();
			waitForWriter();
			// Giving the track back rewinds the frame, looping flag included, to a chunk written
			// before the last setLooping may have been made.
			mWriter.mLooping = mLooping;
			if (m_State == STATE_PLAYING)
			{
				mWriter.start();
			}
		}
	}

	/**
	 * The pool's tracks are back: a playing sound on the clock moves to a free track from where the
	 * clock had got to. A paused one stays on its paused clock; resumePlayer takes a track for it.
	 */
	synchronized void resumeOutput(TrackPool trackPool)
	{
		if (m_State == STATE_PLAYING && mWriter.mTrack == null)
		{
			final boolean onClock = mWriter.mSimulation != null;
			if (attachTrack(trackPool))
			{
				if (onClock)
				{
					// Stops the clock at the position it had reached.
					mWriter.releaseTrack();
				}
				mWriter.start();
			}
		}
	}
}

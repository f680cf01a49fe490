package com.welletec.android.library.androidmedia;

/**
 * A read position in one sound. mSource is the sound's extended buffer (see
 * SoundDataProxy.createBufferMono: mSilence.length samples of loop run-in, the sound, then
 * mSilence.length zeros), so a read of mSilence.length samples from extendedPosition() is the
 * sound from the current position on, followed by silence or, when looping, by the sound again.
 * Once a sound that does not loop has been passed, mSource is mSilence.
 */
public class SPSBufferFrame
{
	short[] mSource;
	short[] mSilence;
	/**
	 * Track write position that goes with mPosition.
	 */
	int mPositionInTrack;
	/**
	 * Samples into the sound.
	 */
	int mPosition;
	boolean mLooping;

	void copy(SPSBufferFrame other)
	{
		mSource = other.mSource;
		mSilence = other.mSilence;
		mPositionInTrack = other.mPositionInTrack;
		mPosition = other.mPosition;
		mLooping = other.mLooping;
	}

	/**
	 * Starts the sound in source from its beginning.
	 */
	void set(short[] source, boolean looping)
	{
		mSource = source;
		mPosition = 0;
		mLooping = looping;
	}

	private int length()
	{
		return mSource.length - 2 * mSilence.length;
	}

	/**
	 * Moves on by amount samples: a looping sound wraps round, one that does not loop ends in
	 * silence.
	 */
	void advance(int amount)
	{
		if (mSource == mSilence)
		{
			return;
		}

		final int length = length();
		mPosition += amount;
		if (mLooping)
		{
			if (length > 0)
			{
				mPosition %= length;
			}
		}
		else if (mPosition >= length)
		{
			mSource = mSilence;
			mPosition = 0;
		}
	}

	/**
	 * Samples left before the sound ends: none once it has ended, and no end while it loops.
	 */
	int distanceToEnd()
	{
		if (mSource == mSilence)
		{
			return 0;
		}
		if (mLooping)
		{
			return Integer.MAX_VALUE;
		}
		return length() - mPosition;
	}

	/**
	 * Index in mSource to read the next mSilence.length samples from. A looping read that would
	 * run past the end of the sound starts instead at the same point of an earlier pass, in the
	 * loop run-in before the sound, so that it ends inside the sound.
	 */
	int extendedPosition()
	{
		final int extension = mSilence.length;
		final int length = length();
		int position = mPosition;
		if (mLooping && position + extension > length)
		{
			// Whole passes to go back, e.g. length 100, extension 8192 and position 0 give 81.
			final int passes = (position + extension - length + length - 1) / length;
			position -= passes * length;
		}
		return extension + position;
	}
}

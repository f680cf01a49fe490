package com.welletec.android.library.audiostub;

/**
 * What a sound pool is built from: the engine's limits, in the order SoundInterface.getLimits
 * reports them (players, buffers, sounds), and the output format.
 */
public class SoundPoolInitialiser
{
	public static class Limits
	{
		public int mPlayerArrayCapacity;
		public int mBufferArrayCapacity;
		public int mSoundArrayCapacity;
	}

	public static class Format
	{
		/**
		 * Rate at which sound data plays at rate multiplier 1.
		 */
		public int mSampleRateInHz = 22050;
	}

	public final Limits mLimits = new Limits();
	public final Format mFormat = new Format();

	public SoundPoolInitialiser(int[] limits)
	{
		mLimits.mPlayerArrayCapacity = limits[0];
		mLimits.mBufferArrayCapacity = limits[1];
		mLimits.mSoundArrayCapacity = limits[2];
	}
}

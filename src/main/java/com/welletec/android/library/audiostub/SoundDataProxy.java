package com.welletec.android.library.audiostub;

import androidx.annotation.Keep;

/**
 * One sound as the engine hands it over: 16-bit PCM, interleaved when it has more than one
 * channel.
 */
public class SoundDataProxy
{
	public final String mName;
	public final int mNumFrames;
	public final int mRate;

	final short[] mData;
	final int mChannels;

	@Keep
	public SoundDataProxy(String name, short[] data, int channels, int rate)
	{
		mName = name;
		mData = data;
		mChannels = channels;
		mNumFrames = data.length / channels;
		mRate = rate;
	}

	/**
	 * Gives the sound as mono (channels averaged) in an extended buffer: loopExtension samples
	 * that continue the sound backwards from its start as a loop would (so a read that starts
	 * there runs into the sound), then the sound, then silenceExtension zeros. A read of up to
	 * loopExtension samples from anywhere in the sound then stays inside the buffer, for a sound
	 * of any length, looping or not.
	 */
	public short[] createBufferMono(int loopExtension, int silenceExtension)
	{
		final short[] buffer = new short[loopExtension + mNumFrames + silenceExtension];

		for (int i = 0; i < mNumFrames; i++)
		{
			int sum = 0;
			for (int c = 0; c < mChannels; c++)
			{
				sum += mData[i * mChannels + c];
			}
			buffer[loopExtension + i] = (short)(sum / mChannels);
		}

		if (mNumFrames > 0)
		{
			for (int i = 0; i < loopExtension; i++)
			{
				// Sample i stands loopExtension - i samples before the start.
				final int back = (loopExtension - i) % mNumFrames;
				buffer[i] = buffer[loopExtension + (back == 0 ? 0 : mNumFrames - back)];
			}
		}

		return buffer;
	}
}

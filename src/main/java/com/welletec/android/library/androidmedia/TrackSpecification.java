/*
 * An immutable bundle of five AudioTrack construction values, set once in the constructor. The
 * fields are package-private, so only classes of androidmedia can read them.
 */
package com.welletec.android.library.androidmedia;

/**
 * The parameters every AudioTrack of a TrackPool is made with.
 */
public class TrackSpecification
{
	final int mStreamType;
	final int mChannelConfig;
	final int mAudioFormat;
	final int mSampleRateInHz;
	final int mBufferSizeInBytes;

	public TrackSpecification(int streamType, int channelConfig, int audioFormat, int sampleRateInHz, int bufferSizeInBytes)
	{
		mStreamType = streamType;
		mChannelConfig = channelConfig;
		mAudioFormat = audioFormat;
		mSampleRateInHz = sampleRateInHz;
		mBufferSizeInBytes = bufferSizeInBytes;
	}
}

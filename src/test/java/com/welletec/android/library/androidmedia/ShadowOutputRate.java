package com.welletec.android.library.androidmedia;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Gives AudioTrack the native output rate a device reports (Robolectric answers 0, which would
 * pin every playback rate to 1 Hz).
 */
@Implements(AudioTrack.class)
public class ShadowOutputRate extends ShadowAudioTrack
{
	@Implementation
	protected static int native_get_output_sample_rate(int streamType)
	{
		return 48000;
	}
}

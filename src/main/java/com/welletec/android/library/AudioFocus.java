package com.welletec.android.library;

import android.content.Context;
import android.media.AudioManager;

/**
 * The game's hold on audio focus for its music stream (FatApp.gAudioFocus). MainActivity requests
 * it on resume while the game asks for it and abandons it on pause.
 */
public class AudioFocus implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioManager mAudioManager;

	public AudioFocus(Context context)
	{
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The game asks for focus through this; from then on it is asked for again on each resume.
	 */
	public void requestAudioFocus()
	{
		FatApp.gGameRequestedAudioFocus = true;
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public void abandonAudioFocus()
	{
		mAudioManager.abandonAudioFocus(this);
	}

	/**
	 * Focus changes are left to the game's own pause and resume.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
	}
}

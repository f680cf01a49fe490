package com.welletec.android.library.audiostub;

/**
 * A pool that plays loaded sounds, in the manner of android.media.SoundPool: load gives a sound
 * id, play gives a playback handle that the other calls take.
 */
public interface ISoundPool
{
	int load(SoundDataProxy proxy);

	int play(int soundId, float leftVolume, float rateMultiplier, boolean loop);

	void pause(int handle);

	void resume(int handle);

	void stop(int handle);

	void setLooping(int handle, boolean loop);

	void setPlaybackRate(int handle, float rateMultiplier);

	void setVolume(int handle, float volume);

	boolean hasStopped(int handle);

	void unload(int soundId);

	void wait_for_load(int soundId);

	void release();
}

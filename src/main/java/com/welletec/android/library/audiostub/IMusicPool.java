package com.welletec.android.library.audiostub;

/**
 * Plays music files. load gives a music id (-1 when the file can't be had); prepare gives a
 * playback id (above 0; 0 when it fails) that starts paused, and that the other calls take.
 */
public interface IMusicPool
{
	interface MusicListener
	{
		/**
		 * The playback reached its end without looping.
		 */
		void playbackComplete(int playbackId);
	}

	int load(MusicDataProxy data);

	void unload(int musicId);

	int prepare(int musicId, MusicListener listener);

	void resume(int playbackId);

	void pause(int playbackId);

	void release(int playbackId);

	void seekTo(int playbackId, int milliseconds);

	int getCurrentPosition(int playbackId);

	void setVolume(int playbackId, float volume);

	void setLooping(int playbackId, boolean looping);
}

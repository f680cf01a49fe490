package com.welletec.android.library.androidmedia;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welletec.android.library.audiostub.IMusicPool;
import com.welletec.android.library.audiostub.MusicDataProxy;

import java.io.IOException;
import java.util.HashMap;

/**
 * IMusicPool that plays the app's music assets with android.media.MediaPlayer, one player per
 * playback. Ids it does not know (0 for no playback, -1 for a failed load) are ignored.
 */
public class MediaPlayerMusicPool implements IMusicPool
{
	private class Playback implements MediaPlayer.OnCompletionListener
	{
		final int mId;
		final MediaPlayer mPlayer;
		final MusicListener mListener;
		/**
		 * Resumed and not paused since; while output is paused it only waits to start again.
		 */
		boolean mPlaying;

		Playback(int id, MediaPlayer player, MusicListener listener)
		{
			mId = id;
			mPlayer = player;
			mListener = listener;
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// A looping player does not complete; one that does has played to its end.
			synchronized (MediaPlayerMusicPool.this)
			{
				mPlaying = false;
			}
			if (mListener != null)
			{
				mListener.playbackComplete(mId);
			}
		}
	}

	private final Context mContext;
	private final HashMap<Integer, AssetFileDescriptor> mMusic = new HashMap<Integer, AssetFileDescriptor>();
	private final HashMap<Integer, Playback> mPlaybacks = new HashMap<Integer, Playback>();
	private int mNextMusicId = 0;
	private int mNextPlaybackId = 1;
	private boolean mOutputPaused;

	public MediaPlayerMusicPool(Context context)
	{
		mContext = context;
	}

	@Override
	public synchronized int load(MusicDataProxy data)
	{
		try
		{
			final AssetFileDescriptor fd = mContext.getAssets().openFd(data.mFileName);
			final int id = mNextMusicId++;
			mMusic.put(id, fd);
			return id;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public synchronized void unload(int musicId)
	{
		final AssetFileDescriptor fd = mMusic.remove(musicId);
		if (fd != null)
		{
			try
			{
				fd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized int prepare(int musicId, MusicListener listener)
	{
		final AssetFileDescriptor fd = mMusic.get(musicId);
		if (fd == null)
		{
			return 0;
		}

		final MediaPlayer player = new MediaPlayer();
		try
		{
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			player.prepare();
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			player.release();
			return 0;
		}

		final Playback playback = new Playback(mNextPlaybackId++, player, listener);
		player.setOnCompletionListener(playback);
		mPlaybacks.put(playback.mId, playback);
		return playback.mId;
	}

	@Override
	public synchronized void resume(int playbackId)
	{
		final Playback playback = mPlaybacks.get(playbackId);
		if (playback != null)
		{
			playback.mPlaying = true;
			if (!mOutputPaused)
			{
				playback.mPlayer.start();
			}
		}
	}

	@Override
	public synchronized void pause(int playbackId)
	{
		final Playback playback = mPlaybacks.get(playbackId);
		if (playback != null)
		{
			playback.mPlaying = false;
			// Only a started player can pause; one that was never started is paused already.
			if (playback.mPlayer.isPlaying())
			{
				playback.mPlayer.pause();
			}
		}
	}

	@Override
	public synchronized void release(int playbackId)
	{
		final Playback playback = mPlaybacks.remove(playbackId);
		if (playback != null)
		{
			playback.mPlayer.release();
		}
	}

	@Override
	public synchronized void seekTo(int playbackId, int milliseconds)
	{
		final Playback playback = mPlaybacks.get(playbackId);
		if (playback != null)
		{
			playback.mPlayer.seekTo(milliseconds);
		}
	}

	@Override
	public synchronized int getCurrentPosition(int playbackId)
	{
		final Playback playback = mPlaybacks.get(playbackId);
		return (playback != null) ? playback.mPlayer.getCurrentPosition() : 0;
	}

	@Override
	public synchronized void setVolume(int playbackId, float volume)
	{
		final Playback playback = mPlaybacks.get(playbackId);
		if (playback != null)
		{
			playback.mPlayer.setVolume(volume, volume);
		}
	}

	@Override
	public synchronized void setLooping(int playbackId, boolean looping)
	{
		final Playback playback = mPlaybacks.get(playbackId);
		if (playback != null)
		{
			playback.mPlayer.setLooping(looping);
		}
	}

	/**
	 * The game's audio is paused (ResourceManager.onAudioPause): playing music stops where it is.
	 */
	public synchronized void pauseOutput()
	{
		mOutputPaused = true;
		for (Playback playback : mPlaybacks.values())
		{
			if (playback.mPlayer.isPlaying())
			{
				playback.mPlayer.pause();
			}
		}
	}

	/**
	 * The game's audio is resumed: the music that was playing carries on.
	 */
	public synchronized void resumeOutput()
	{
		mOutputPaused = false;
		for (Playback playback : mPlaybacks.values())
		{
			if (playback.mPlaying)
			{
				playback.mPlayer.start();
			}
		}
	}
}

/*
 * Wraps one piece of music held in the shared music pool: the constructor loads the file and
 * prepares a playback, and the other methods drive that playback by its id. Volume, looping,
 * position and play state are kept in a MusicState, so values set while no playback exists are
 * applied when play() prepares one. A playback id of 0 or less means there is no live playback,
 * and most methods then only update the stored state. Completion arrives through a Listener and is
 * passed to native code with the identity given at construction. @Keep prevents code shrinking
 * from removing or renaming the marked members.
 */
package com.welletec.android.library;

import androidx.annotation.Keep;

import com.welletec.android.library.audiostub.IMusicPool;
import com.welletec.android.library.audiostub.MusicDataProxy;

public class MusicPlayer
{
	class MusicState
	{
		static final int STOPPED = 0;
		static final int PLAYING = 1;
		static final int PAUSED = 2;
		
		int mState = STOPPED;
		
		private float mVolume = 1.0f;
		private boolean mLoops = false;
		/**
		 * Position in milliseconds.
		 */
		int mPosition = 0;
	}
	
	static final int PLAYERSTATE_RESET = 0;
	static final int PLAYERSTATE_PREPARED = 1;

	// Each listener gets a serial number; only the most recent one reports completion.
	class Listener implements IMusicPool.MusicListener
	{
		int mSNR;
		Listener()
		{
			mSNR = ++mListenerSNR;
		}

		@Override
		public void playbackComplete(int playbackId)
        {
			// A completion must also match the current mPlaybackID, so a playback that has already
			// been stopped or replaced is ignored.
			if (mSNR == mListenerSNR && playbackId == mPlaybackID)
			{
                mPlaybackID = 0;
                mMusicState.mState = MusicState.STOPPED;
                mMusicState.mPosition = 0;

                // With mPlaybackID back at 0, the next play() prepares a new playback and a new
                // Listener.
                mPool.release(playbackId);

                onPlaybackComplete(mNativeIdentity);
			}
        }
    }

	private final long mNativeIdentity;

    private int mListenerSNR;

    /**
     * Guards mMusicState and the pool ids across callers.
     */
    private Object mStateLock = new Object();
    
    private MusicState mMusicState = new MusicState();
    /**
     * -1 means no music is loaded.
     */
    private int mMusicID = -1;
    private int mPlaybackID;
    protected int mPlayerState;

    private final IMusicPool mPool = MusicInterface.gMusicPool;
 	
	@Keep 
    public MusicPlayer(String fileName, final long nativeIdentity)
	{
		mNativeIdentity	= nativeIdentity;

		synchronized (mStateLock)
        {
            mMusicID = mPool.load(new MusicDataProxy(fileName));

            prepare();
        }
	}

	
	@Keep 
    public double getTime()
    {
        synchronized (mStateLock)
        {
            // Reads the live position only while a playback exists; otherwise returns the last
            // stored or set value. For example, 2500 ms gives 2.5.
            if (mPlaybackID > 0)
            {
                mMusicState.mPosition = mPool.getCurrentPosition(mPlaybackID);
            }

			return mMusicState.mPosition/1000.0f;
        }
    }


    @Keep 
    public synchronized void pause()
    {
        synchronized (mStateLock)
        {
            if (mMusicState.mState == MusicState.PLAYING)
            {
                if (mPlaybackID > 0)
                {
                    mPool.pause(mPlaybackID);
                }
            }

			// The state becomes PAUSED in every case, so the next play() resumes, or prepares
			// first if there is no playback.
			mMusicState.mState = MusicState.PAUSED;
        }
    }


    @Keep
    public void play()
    {
        synchronized (mStateLock)
        {
			if (mMusicState.mState != MusicState.PLAYING)
            {
				// After stop() or a completion, the id is 0, so a new playback is prepared with a
				// fresh Listener and the stored volume and looping are applied to it.
				if (mPlaybackID == 0)
				{
					mPlaybackID = mPool.prepare(mMusicID,new Listener());

				    if (mPlaybackID > 0)
				    {
					    mPool.setVolume(mPlaybackID, mMusicState.mVolume);
                        mPool.setLooping(mPlaybackID, mMusicState.mLoops);
				    }
				}

				// resume() both starts a newly prepared playback and continues a paused one.
				if (mPlaybackID > 0)
	            {
					mPool.resume(mPlaybackID);
	            }
            }

			mMusicState.mState = MusicState.PLAYING;
        }
    }

    
    protected void prepare()
    {
        // Called under mStateLock from the constructor. Loaded music counts as prepared even if
        // the pool returns a non-positive id, so reset() still unloads it.
        if (mMusicID >= 0)
        {
			mPlaybackID = mPool.prepare(mMusicID,new Listener());
            mPlayerState = PLAYERSTATE_PREPARED;
        }
    }


    @Keep 
    public void release()
    {
        reset();
    }

    /**
     * Releases the playback and unloads the music only on the first call after prepare; replacing
     * MusicState also resets volume, looping and position.
     */
    protected void reset()
    {
        if (mPlayerState != PLAYERSTATE_RESET)
        {
			if (mPlaybackID > 0)
			{
				mPool.release(mPlaybackID);
				mPlaybackID = 0;
			}

            if (mMusicID >= 0)
            {
                mPool.unload(mMusicID);
                mMusicID = -1;
            }

            mPlayerState =  PLAYERSTATE_RESET;
        }

		mMusicState = new MusicState();
    }


    @Keep 
    public void setLoops(boolean on)
    {
    	synchronized (mStateLock)
        {
            mMusicState.mLoops = on;

            if (mPlaybackID > 0)
            {
                mPool.setLooping(mPlaybackID, mMusicState.mLoops);
            }
        }
    }


    @Keep 
    public void setTime(double seconds)
    {
        // Seconds are converted to whole milliseconds by truncation; for example, 1.2345 becomes
        // 1234.
        int position = (int)(seconds*1000.0);

        synchronized (mStateLock)
        {
            mMusicState.mPosition = position;

            if (mPlaybackID > 0)
            {
                mPool.seekTo(mPlaybackID, position);
            }
        }
    }


    @Keep 
    public void setVolume(float volume)
    {
    	synchronized (mStateLock)
        {
            mMusicState.mVolume = volume;

            if (mPlaybackID > 0)
            {
                mPool.setVolume(mPlaybackID, mMusicState.mVolume);
            }
        }
    }


    @Keep 
    public void stop()
    {
        synchronized (mStateLock)
        {
            if (mMusicState.mState != MusicState.STOPPED)
            {
                if (mPlaybackID > 0)
                {
                    mPool.release(mPlaybackID);
                }
                
                // Dropping the id means the next play() prepares a new playback, which starts from
                // the beginning.
                mPlaybackID = 0;
            }

            mMusicState.mState = MusicState.STOPPED;
            mMusicState.mPosition = 0;
        }
    }

	/**
	 * Reports the end of playback to native code for the object identified by nativeIdentity.
	 */
	private native void onPlaybackComplete(long nativeIdentity);

}

/*
 * Plays a list of music tracks through the shared music pool as a chain of stages. prepare loads
 * every track, makes the chosen stage the current playback and readies the next stage. The
 * Listener's completion callback then releases the finished playback, swaps the readied one in and
 * readies the stage after it. A playback loops only while it is the last stage, so earlier stages
 * end and advance. Sound starts only after play, because prepare leaves the state STOPPED.
 */
package com.welletec.android.library;

import androidx.annotation.Keep;

import com.welletec.android.library.audiostub.IMusicPool;
import com.welletec.android.library.audiostub.MusicDataProxy;

public class MusicQueuePlayer
{
    final static int STOPPED = 0;
    final static int PLAYING = 1;
    final static int PAUSED  = 2;

    private final IMusicPool mPool = MusicInterface.gMusicPool;
    private       Listener   mListener;
    /**
     * Bumped by each new Listener; a listener reacts only while its number matches, so callbacks
     * from before the latest reset are ignored.
     */
    private       int        mListenerSRN;

    protected float mVolume;

    protected int[] mMusicIDs;

    protected int mCurrentPlaybackID;
    protected int mNextPlaybackID;

    int mStageCap;
    int mChosenStage;

    int mState;

    /**
     * Returns false once the last stage is current, leaving the final track looping.
     */
    protected boolean chooseNextTrack()
    {
        if( mChosenStage + 1 <= mStageCap )
        {
            ++mChosenStage;
            return true;
        }

        return false;
    }

    @Keep
    public synchronized void pause()
    {
        if( mState != PAUSED )
        {
            mPool.pause( mCurrentPlaybackID );
            mState = PAUSED;
        }
    }

    @Keep
    public synchronized void play()
    {
        if( mState != PLAYING )
        {
            mPool.resume( mCurrentPlaybackID );
            mState = PLAYING;
        }
    }

    @Keep
    public synchronized void prepare( String[] theMusicIDs,
                                      float theVolume,
                                      int chosenStage )
    {
        reset();

        mVolume = theVolume;

        mStageCap     = -1;
        mChosenStage  = -1;

        if( theMusicIDs.length > 0 )
        {
            mStageCap    = theMusicIDs.length - 1;
            mChosenStage = chosenStage;

            // An out-of-range stage goes to the last track: with three IDs and chosenStage 5 the
            // stage becomes 2, chooseNextTrack then fails and that track loops.
            if( mChosenStage > mStageCap ||
                mChosenStage < 0 )
            {
                mChosenStage = mStageCap;
            }

            mMusicIDs = new int[ theMusicIDs.length ];

            for( int i = 0; i < theMusicIDs.length; ++i )
            {
                mMusicIDs[i] = mPool.load( new MusicDataProxy( theMusicIDs[i] ) );
            }

            prepareNextTrack();

            swapAndPlay();

            // With three IDs and stage 0, stage 1 is readied here and stage 0 stops looping so
            // that it can end.
            if( chooseNextTrack() )
            {
                prepareNextTrack();

                mPool.setLooping( mCurrentPlaybackID, false );
            }
        }
    }

    protected void prepareNextTrack()
    {
        mNextPlaybackID = mPool.prepare( mMusicIDs[ mChosenStage ], mListener );
    }

    @Keep
    public void release()
    {
        reset();
    }

    @Keep public void selectStage( int index )
    {}

    @Keep public void setStageCap( int index )
    {}

    @Keep
    public synchronized void setVolume( float theVolume )
    {
        mVolume = theVolume;

        mPool.setVolume( mCurrentPlaybackID, mVolume );
    }

    protected void swapAndPlay()
    {
        mCurrentPlaybackID = mNextPlaybackID;
        mNextPlaybackID    = 0;

        if( mCurrentPlaybackID != 0 )
        {
            mPool.setVolume(    mCurrentPlaybackID, mVolume );
            mPool.setLooping(   mCurrentPlaybackID, true );

            // True for completion callbacks while playing, but not during prepare, since reset set
            // the state to STOPPED.
            if( mState == PLAYING )
            {
                mPool.resume( mCurrentPlaybackID );
            }
        }
    }

    private void reset()
    {
        mListener = new Listener();

        if( mCurrentPlaybackID > 0 )
        {
            mPool.release( mCurrentPlaybackID );
        }

        if( mNextPlaybackID > 0 )
        {
            mPool.release( mNextPlaybackID );
        }

        if( mMusicIDs != null )
        {
            for( int id : mMusicIDs )
            {
                mPool.unload( id );
            }
        }

        mMusicIDs = null;
        mState    = STOPPED;

        mCurrentPlaybackID  = 0;
        mNextPlaybackID     = 0;
    }

    class Listener
        implements IMusicPool.MusicListener
    {
        // Serial number of this listener; only the most recently created one reacts
        int mSRN = ++mListenerSRN;

        @Override
        public void playbackComplete( int playbackId )
        {
            // An old listener's serial differs from mListenerSRN, and completions of any other
            // playback must not trigger a swap.
            if( mSRN == mListenerSRN &&
                    playbackId == mCurrentPlaybackID )
            {
                mPool.release( playbackId );

                swapAndPlay();

                if( chooseNextTrack() )
                {
                    prepareNextTrack();

                    mPool.setLooping( mCurrentPlaybackID, false );
                }
            }
        }
    }
}

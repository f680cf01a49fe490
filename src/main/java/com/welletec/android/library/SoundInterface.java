/*
 * Manages short sound effects on an ISoundPool: sounds are loaded into numbered buffer slots, and
 * a fixed array of Player objects each runs one playback of a buffer. A caller obtains a free
 * player with obtainUnusedPlayer, then calls play with that player and a buffer number, and
 * controls it by player index. Players move between STATE_FREE, STATE_ASSIGNED, STATE_STARTED and
 * STATE_ENDED, and players whose playback the pool reports stopped are reclaimed on the next
 * search. The player control methods are synchronized on the interface.
 */
package com.welletec.android.library;

import android.util.Log;

import androidx.annotation.Keep;

import com.welletec.android.library.audiostub.ISoundPool;
import com.welletec.android.library.audiostub.SoundDataProxy;
import com.welletec.android.library.audiostub.SoundPoolInitialiser;

public class SoundInterface
{
    /**
     * Buffer indexes are 1-based, so index 1 uses slot 0, and an index outside 1 to capacity is
     * ignored. Null data unloads the slot; other data replaces it.
     */
    @Keep
    void bufferData(int index, SoundDataProxy theData )
    {
        if( index-1 >= 0 &&
            index-1 < m_Buffers.length )
        {
            if( theData == null )
            {
                if( m_Buffers[ index-1 ] != null )
                {
                    m_BufferNames[ index-1 ] = null;
                    m_Buffers[ index-1 ].release();
                    m_Buffers[ index-1 ] = null;
                }
            }
            else
            {
                // A slot loaded before has its old sound unloaded first.
                if( m_Buffers[ index-1 ] != null )
                {
                    m_Buffers[ index-1 ].release();
                }

                m_BufferNames[ index-1 ] = theData.mName;
                m_Buffers[ index-1 ] = new Buffer(
                    mPool,
                    mPool.load( theData ),
                    theData );
            }
        }
    }

    @Keep
    int[] getLimits()
    {
        // The order is player, buffer, then sound capacity.
        int[] data = new int[3];

        data[0] = m_Limits.mPlayerArrayCapacity;
        data[1] = m_Limits.mBufferArrayCapacity;
        data[2] = m_Limits.mSoundArrayCapacity;

        return data;
    }

    @Keep
    synchronized boolean hasStopped( int id )
    {
        // Free and ended players count as stopped without asking the pool; only assigned or
        // started ones query it.
        return m_Players[id].mState <= Player.STATE_FREE ||
                refreshPlayerState( id );
    }

    void myOuterLog( String s )
    {
        Log.i( "SIt", s );
    }

    @Keep
    synchronized int obtainUnusedPlayer()
    {
        for ( int i=0; i < m_Limits.mPlayerArrayCapacity; ++i)
        {
            // A started or ended player whose playback has stopped is reclaimed before the free
            // check, so finished players can be reused. An assigned one has no playback yet.
            if( m_Players[i].mState != Player.STATE_FREE &&
                    m_Players[i].mState != Player.STATE_ASSIGNED &&
                    refreshPlayerState( i ) == true )
            {
                m_Players[i].mState = Player.STATE_FREE;
            }

            if ( m_Players[i].mState == Player.STATE_FREE )
            {
                m_Players[i].mState = Player.STATE_ASSIGNED;
                return i;
            }
        }

        // Reached only when every player is in use, so the caller gets -1.
        myOuterLog( "Failed to find unused player" );
        return -1;
    }

    @Keep
    synchronized void pause(int id)
    {
        // Only a started player has a playback to pause; mPlaying records the change for resume.
        if ( m_Players[id].mState >= Player.STATE_STARTED )
        {
            mPool.pause(
                    m_Players[id].mPlaybackID);

            m_Players[id].mPlaying = false;
        }
    }

    @Keep
    synchronized boolean play(
            final int playerID,
            final int bufferID )
    {
        // bufferID is 1-based like bufferData. A missing or empty buffer returns the player to
        // STATE_FREE and returns false, undoing the assignment.
        if ( bufferID-1 >= 0 &&
                bufferID <= m_Buffers.length &&
                bufferID > 0 &&
                m_Buffers[ bufferID-1 ] != null )
        {
            final Buffer buf = m_Buffers[ bufferID-1 ];

            m_Players[playerID].start( buf );

            int    pcap = m_Limits.mPlayerArrayCapacity;
            int    pbid = m_Players[playerID].mPlaybackID;

            // If the pool hands out a playback ID that another player still holds, that player is
            // marked ended so only the new one controls the playback.
            for (int i = 0; i < pcap; ++i)
            {
                if (i != playerID)
                {
                    if (m_Players[i].mState > Player.STATE_FREE &&
                            m_Players[i].mPlaybackID == pbid)
                    {
                        m_Players[i].recycle();
                    }
                }
            }

            return true;
        }
        else
        {
            m_Players[playerID].mState = Player.STATE_FREE;
        }

        return false;
    }

    boolean refreshPlayerState( int id )
    {
        return m_Players[id].hasStopped();
    }

    @Keep
    void release()
    {
        // Frees the pool; the arrays are then set to null, so the methods that index them can't be
        // used afterwards.
        if( mPool != null )
        {
            mPool.release();
        }

        m_Players     = null;
        m_Buffers     = null;
        m_BufferNames = null;
    }

    @Keep
    synchronized void resume( int id )
    {
        if( m_Players[ id ].mState >= Player.STATE_STARTED )
        {
            mPool.resume(
                    m_Players[ id ].mPlaybackID );

            m_Players[ id ].mPlaying = true;
        }
    }

    @Keep
    synchronized void setLooping(int id, boolean value)
    {
        m_Players[id].setLooping( value );
    }

    @Keep
    synchronized void setRate( int id, float value )
    {
        m_Players[id].setRate( value );
    }

    @Keep
    synchronized void setVolume( int id, float value )
    {
        m_Players[id].setVolume( value );
    }

    @Keep
    synchronized void stop( int id )
    {
        if ( m_Players[id].mState >= Player.STATE_STARTED )
        {
            mPool.stop(
                    m_Players[id].mPlaybackID );

            // A stopped player becomes free at once, so obtainUnusedPlayer can hand it out without
            // asking the pool.
            m_Players[id].mState = Player.STATE_FREE;
        }
    }

    @Keep
    void waitOnBuffer(int index)
    {
        // Blocks until the pool has loaded the slot's sound; out-of-range or empty slots return at
        // once.
        if ( index-1 >= 0 &&
            index-1 < m_Buffers.length &&
            m_Buffers[ index-1 ] != null )
        {
            m_Buffers[index-1].waitUntilLoaded();
        }
    }

    @Keep
    SoundInterface( final int[] limits )
    {
        // The initialiser turns the raw limits into capacities, and every player is created up
        // front so any index from obtainUnusedPlayer refers to an object.
        SoundPoolInitialiser initialiser = new SoundPoolInitialiser( limits );

        m_Limits = initialiser.mLimits;

        m_Players = new Player[ m_Limits.mPlayerArrayCapacity ];

        for ( int i=0; i < m_Limits.mPlayerArrayCapacity; ++i)
        {
            m_Players[i] = new Player();
        }

        m_Buffers = new Buffer[ initialiser.mLimits.mBufferArrayCapacity ];
        m_BufferNames = new String[ initialiser.mLimits.mBufferArrayCapacity ];

        mPool = FatApp.gAudioManager.allocateSoundPool( initialiser );
    }

    ISoundPool             mPool;
    SoundPoolInitialiser.Limits m_Limits;
    Player[]               m_Players;
    Buffer[]               m_Buffers;
    String[]               m_BufferNames;

    /**
     * Holds the pool sound ID of one loaded slot with its frame count and base rate; release
     * unloads it and drops its pool reference.
     */
    class Buffer
    {
        Buffer(
                ISoundPool pool,
                int theSoundID,
                SoundDataProxy theData)
        {
            mPool = pool;
            mSoundID = theSoundID;
            mNumFrames = theData.mNumFrames;
            mBaseRate = theData.mRate;
        }

        void release()
        {
            mPool.unload( mSoundID );
            mPool = null;
        }

        public void waitUntilLoaded()
        {
            mPool.wait_for_load( mSoundID );
        }

        int    mBaseRate;
        int    mNumFrames;

        ISoundPool mPool;
        int    mSoundID;
    }

    class Player
    {
        /**
         * Ordered so that mState >= STATE_STARTED selects players with a playback and mState <=
         * STATE_FREE selects reusable ones.
         */
        final static int STATE_ENDED    = -1;
        final static int STATE_FREE = 0;
        final static int STATE_ASSIGNED = 1;
        final static int STATE_STARTED = 2;

        public boolean hasStopped()
        {
            // Uses the outer interface's pool, while start uses the buffer's pool.
            return mPool.hasStopped( mPlaybackID );
        }

        public void recycle()
        {
            mPlaying = false;
            mState   = STATE_ENDED;
        }

        /**
         * Settings are stored so the next start uses them, and sent to the pool at once only if a
         * playback exists.
         */
        public void setLooping( boolean value )
        {
            mLooping = value;

            if( mState >= STATE_STARTED )
            {
                mPool.setLooping(
                        mPlaybackID,
                        value );
            }
        }

        public void setRate( float value )
        {
            mRate = value;

            if( mState >= STATE_STARTED )
            {
                mPool.setPlaybackRate( mPlaybackID, value );
            }
        }

        public void setVolume( float value )
        {
            mVolume = value;

            if( mState >= STATE_STARTED )
            {
                mPool.setVolume(
                        mPlaybackID,
                        value );
            }
        }

        /**
         * Plays the buffer's sound with the player's stored volume, rate and looping, then resets
         * the frame counter.
         */
        public void start( Buffer buf )
        {
            mBuffer     = buf;
            mPlaybackID = mBuffer.mPool.play(
                    mBuffer.mSoundID,
                    mVolume,
                    mRate,
                    mLooping );

            mState      = STATE_STARTED;
            mPlaying    = true;
            mFrame      = 0;
        }

        Buffer mBuffer;

        boolean mPlaying;

        boolean mLooping;

        float  mRate;
        float  mVolume;

        int    mPlaybackID;

        int    mFrame;
        volatile int    mState = STATE_FREE;
    }
}

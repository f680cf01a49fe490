/*
 * Pools AudioTracks built from one specification, each in a holder whose atomic state goes to
 * available on a successful grab, to reserved on obtainTrack, and to recovering on returnTrack.
 * Recovery pads the track with silence to a whole buffer, stops it and waits for its head to read
 * zero before marking it available again. Positions counts the samples written to a track and the
 * buffer boundary just past them, for writers and recovery alike.
 */
package com.welletec.android.library.androidmedia;

import android.media.AudioTrack;

import com.welletec.android.library.audiostub.MonitoredResource;
import com.welletec.android.library.audiostub.ResourceHolder;
import com.welletec.android.library.audiostub.ResourceManager;
import com.welletec.android.library.audiostub.ResourceUser;

public class TrackPool extends MonitoredResource
{
    // Holder states: 0 idle, 32 available, 48 reserved, 64 recovering
    private class TrackHolder extends ResourceHolder
    {
        public AudioTrack mTrack;
        Positions mPositions;

        @Override
        public boolean drop()
        {
            // Releases the native track, returns the holder to idle and always reports success.
            mTrack.release();
            mTrack = null;
            mPositions = null;
            mState.set(0);
            return true;
        }

        @Override
        public boolean grab()
        {
            try
            {
                mTrack = new AudioTrack(
                    mSpec.mStreamType,
                    mSpec.mSampleRateInHz,
                    mSpec.mChannelConfig,
                    mSpec.mAudioFormat,
                    mSpec.mBufferSizeInBytes,
                    AudioTrack.MODE_STREAM);
                
                // A track that fails to initialise is released at once and the holder stays idle,
                // as it does when the constructor throws.
                if((mTrack != null) && (mTrack.getState() != AudioTrack.STATE_INITIALIZED))
                {
                    mTrack.release();
                    mTrack = null;
                }
            } catch (IllegalArgumentException e)
            {
                // Couldn't create audio track.
                e.printStackTrace();
            }
            
            if(mTrack != null)
            {
                // Positions use half the byte size as the buffer length.
                mPositions = new Positions(mSpec.mBufferSizeInBytes / 2);
                mState.set(32);
            }else
            {
                mState.set(0);
            }
            
            return (mTrack != null);
        }
        
        public void startRecovery()
        {
            mTrack.setStereoVolume(0.0f, 0.0f);
            mTrack.setPlaybackRate(22050);
            if(mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
                mTrack.play();
            
            // Pads with silence from the write count up to the boundary: 10000 written against
            // 8192-sample buffers leaves a boundary of 16384, so 6384 zeros go out in chunks no
            // longer than the silence buffer.
            int remaining = mPositions.mBoundary;
            int chunk = mPositions.mWrite;
            remaining -= chunk;
            while(remaining > 0)
            {
                chunk = (remaining < mSilenceBuffer.length) ? remaining : mSilenceBuffer.length;
                mTrack.write(mSilenceBuffer, 0, chunk);
                mPositions.written(chunk);
                remaining -= chunk;
            }
            mTrack.stop();
            mManager.createPeriodicTask(new ResourceManager.TaskRunnable() {

                int mZeroCount;
                
                @Override
                public void run(ResourceManager.TaskReference reference)
                {
                    // The head must read 0 on three ticks, not necessarily in a row, before the
                    // holder is reset.
                    if(mTrack.getPlaybackHeadPosition() == 0)
                    {
                        if(++mZeroCount == 3)
                        {
                            // Counters restart with the track's head position, before the
                            // holder is available again.
                            mPositions.mBoundary = mPositions.mWrite = 0;
                            mState.set(32);
                            reference.end(null);
                        }
                    }
                }});
        }
    }
    
    public class Positions
    {
        int mBoundary, mWrite;
        final int mBufferLength;
        
        {
            mBoundary = mWrite = 0;
        }
        
        Positions(int bufferLength)
        {
            mBufferLength = bufferLength;
        }

        /**
         * Moves the boundary up in whole buffer lengths until it is at or past the write count,
         * comparing by subtraction so int wraparound keeps the order: with length 8192, writing
         * 8193 from zero lifts the boundary to 16384. Returns the running total.
         */
        int written(int amount)
        {
            mWrite += amount;
            while((mWrite - mBoundary) > 0)
            {
                mBoundary += mBufferLength;
            }
            return mWrite;
        }
    }
    
    private final TrackSpecification mSpec;
    private final short[] mSilenceBuffer;
    
    public TrackPool(ResourceUser observer, int trackCount, TrackSpecification spec, short[] silenceBuffer)
    {
        super(observer, trackCount);
        for(int i = 0; i < trackCount; i++)
        {
            mMonitor.mHolders[i] = new TrackHolder();
        }
        mSpec = spec;
        mSilenceBuffer = silenceBuffer;
    }
    
    public AudioTrack obtainTrack(Positions[] positions)
    {
        for(ResourceHolder r : mMonitor.mHolders)
        {
            TrackHolder h = (TrackHolder)r;
            
            // compareAndSet lets only one caller reserve a given holder; positions[0] receives
            // that holder's counters.
            if(h.mState.compareAndSet(32, 48))
            {
                positions[0] = h.mPositions;
                return h.mTrack;
            }
        }
        return null;
    }
    
    public void returnTrack(AudioTrack track)
    {
        for(ResourceHolder r : mMonitor.mHolders)
        {
            TrackHolder h = (TrackHolder)r;
            // Only a reserved holder with this exact track starts recovery, and the padding is
            // written on the caller's thread; any other track is ignored.
            if((h.mTrack == track) && (h.mState.compareAndSet(48, 64)))
            {
                h.startRecovery();
            }
        }
    }
}

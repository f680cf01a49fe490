/*
 * Keeps one pooled AudioTrack busy with zeros. When the pool reports ready, it reserves the single
 * track and a worker thread writes the zero buffer in a loop. When the pool reports not ready, the
 * worker is stopped and joined, handing the track back through returnTrack.
 */
package com.welletec.android.library.androidmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.welletec.android.library.audiostub.AudioResource;
import com.welletec.android.library.audiostub.ResourceManager;
import com.welletec.android.library.audiostub.ResourceUser;

import java.util.Arrays;

public class SilenceTrack implements ResourceUser
{
    private class SilenceWorker implements Runnable
    {
        final TrackPool.Positions mPositions;
        final Thread mThread;
        final AudioTrack mTrack;
        
        /**
         * The worker reads this only between writes, so an exit takes effect after the current
         * write returns.
         */
        volatile boolean mExitRequest;
        
        public SilenceWorker(AudioTrack track, TrackPool.Positions positions)
        {
            mTrack = track;
            mPositions = positions;
            mThread = new Thread(this);
            mThread.start();
            mTrack.play();
        }

        /**
         * Blocks until the worker has returned its track; an interrupt is printed and the method
         * returns without waiting further.
         */
        public void exit()
        {
            mExitRequest = true;
            
            try
            {
                mThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void run()
        {
            while(!write())
            {
                if(mExitRequest)
                    break;
            }
            
            // The track is returned whether an exit request or a short write ended the thread.
            // The flag is cleared afterwards.
            mTrackPool.returnTrack(mTrack);
            mExitRequest = false;
        }

        /**
         * Reports true on a short write, which ends the loop just as an exit request does.
         */
        public boolean write()
        {
            int written = mTrack.write(mSilenceBuffer, 0, mSilenceBuffer.length);
            mPositions.written(written);

            return written < mSilenceBuffer.length;
        }
    }

    static final int g_StreamType = AudioManager.STREAM_MUSIC;
    static final int g_SampleRateInHz = 11025;
    static final int g_ChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
    static final int g_AudioFormat = AudioFormat.ENCODING_PCM_8BIT;
    static final int g_WriteSizeInShorts = 2048;
    /**
     * At least 4096 bytes, or more when the platform minimum for this format is larger; the zero
     * buffer holds half that many shorts.
     */
    static final int g_BufferSizeInBytes =
            Math.max(4096, AudioTrack.getMinBufferSize(g_SampleRateInHz, g_ChannelConfig, g_AudioFormat));
    static final int g_BufferSizeInShorts = g_BufferSizeInBytes / 2;
    
    AudioTrack mTrack;
    SilenceWorker mWorker;
    
    final ResourceManager mManager;
    final TrackPool mTrackPool;
    final short[] mSilenceBuffer;
    
    public SilenceTrack(ResourceManager manager)
    {
        final TrackSpecification spec = new TrackSpecification(g_StreamType, g_ChannelConfig, g_AudioFormat, g_SampleRateInHz, g_BufferSizeInBytes);
        mSilenceBuffer = new short[g_BufferSizeInShorts];
        Arrays.fill(mSilenceBuffer, (short)0);
        mManager = manager;
        mTrackPool = new TrackPool(this, 1, spec, mSilenceBuffer);
        mManager.requestInsertion(mTrackPool);
    }
    
    @Override
    public void ResourceNotReady(AudioResource notReady)
    {
        if(mWorker != null)
        {
            mWorker.exit();
            mWorker = null;
        }
    }

    @Override
    public void ResourceReady(AudioResource ready)
    {
        // One-element arrays act as out-parameters: obtainTrack fills positions[0] alongside the
        // returned track, and a null track leaves no worker running.
        AudioTrack tracks[] = {null};
        TrackPool.Positions positions[] = {null};
        tracks[0] = mTrackPool.obtainTrack(positions);
        if(tracks[0] != null)
        {
            mWorker = new SilenceWorker(tracks[0], positions[0]);
        }
    }

    public void release()
    {
        // Only asks the manager to remove the pool; the worker is not stopped here.
        mManager.requestRemoval(mTrackPool);
    }
}

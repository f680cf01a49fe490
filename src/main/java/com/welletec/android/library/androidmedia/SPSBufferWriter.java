/*
 * Plays one sound's frames either by streaming them into a pooled AudioTrack from its own writer
 * thread or, when no track is held, through a Simulation that advances the same frame state by
 * elapsed uptime. Both paths run a periodic end monitor from the shared audio manager and report
 * through onReachingEnd. Each write publishes a snapshot through mFrame, so releaseTrack can hand
 * the track back during playback and doReleaseTrack catches up from that snapshot plus the samples
 * actually played. Pause, rate and volume calls go to whichever path is active, under the writer's
 * own lock.
 */
package com.welletec.android.library.androidmedia;

import android.media.AudioTrack;
import android.os.SystemClock;

import com.welletec.android.library.FatApp;
import com.welletec.android.library.audiostub.ResourceManager;

import java.util.concurrent.atomic.AtomicReference;

public class SPSBufferWriter extends SPSBufferFrame implements Runnable
{
    public interface PlaybackCompleteCallback
    {
        public void playbackComplete();
    }
    
    /**
     * Stands in for a track by turning elapsed uptime into a sample count: at 44100 Hz, 50 ms
     * between updates advances the frame by 2205 samples.
     */
    private class Simulation
    {
        boolean mRunning;
        int mSampleRate;
        long mUpTime;

        /**
         * The end monitor is registered as soon as the simulation exists; until start sets
         * mRunning, each tick only refreshes mUpTime and returns false, so the monitor cannot fire
         * early.
         */
        Simulation()
        {
            mEndMonitorRef = FatApp.gAudioManager.createPeriodicTask(new ResourceManager.TaskRunnable() {
                @Override
                public void run(ResourceManager.TaskReference reference) {
                    if(update(true))
                    {
                        reference.end(new Runnable() {
                            @Override
                            public void run() {
                                onReachingEnd();
                            }
                        });
                    }
                }});
        }

        /**
         * When close is true, reports whether this step reaches the end, checked before advancing:
         * 300 samples left against a 441-sample step returns true. Time spent while not running is
         * dropped because mUpTime is reset either way.
         */
        private synchronized boolean update(boolean close)
        {
            final long later = SystemClock.uptimeMillis();
            boolean rv = false;
            
            if(mRunning)
            {
                final int delta = (int)(mSampleRate * (later - mUpTime) / 1000L);
                if(close)
                {
                    rv = distanceToEnd() <= delta;
                }
                advance(delta);
            }
            
            mUpTime = later;
            
            return rv;
        }
        
        public synchronized void pause()
        {
            // Credits the samples played up to now before the clock stops.
            update(false);
            mRunning = false;
        }
        
        public synchronized void setPlaybackRate(int sampleRate)
        {
            // Settles the elapsed time at the old rate so the new rate only applies to time after
            // this call.
            update(false);
            mSampleRate = sampleRate;
        }

        public synchronized void start()
        {
            mUpTime = SystemClock.uptimeMillis();
            mRunning = true;
        }
    }
    
    /**
     * Holds the frame snapshot taken at the start of the latest write; write swaps it with
     * mSwapFrame so the two objects trade roles instead of being reallocated.
     */
    volatile AtomicReference<SPSBufferFrame> mFrame;
    SPSBufferFrame mSwapFrame;
    AudioTrack mTrack;
    TrackPool.Positions mPositions;
    
    final PlaybackCompleteCallback mCallback;
    volatile int mSampleRateInHz;
    TrackPool mTrackPool;
    Simulation mSimulation;
    /**
     * Track frame count at which the current sound ends, set by write once the end falls within
     * one chunk.
     */
    volatile int mEndPosition;
    volatile float mVolume = 1.0f;
    private ResourceManager.TaskReference mEndMonitorRef;
    Thread mThread;
    
    volatile boolean mRelease;
    /**
     * Playback head position captured when the release started, used both to catch the frame up
     * and to judge whether the end had already played.
     */
    private int mReleasePositionInTrack;
    volatile boolean mEnded;
    
    {
        mFrame = new AtomicReference<SPSBufferFrame>(new SPSBufferFrame());
        mSwapFrame = new SPSBufferFrame();
    }
    
    public SPSBufferWriter(PlaybackCompleteCallback callback, TrackPool trackPool, int sampleRateInHz, short[] silence)
    {
        mSampleRateInHz = sampleRateInHz;
        mSilence = silence;
        mTrackPool = trackPool;
        mCallback = callback;
    }
    
    private void cancelEndMonitor()
    {
        if(mEndMonitorRef != null)
        {
            mEndMonitorRef.cancel();
            mEndMonitorRef = null;
        }
    }
    
    /**
     * Called on thread/in synchronized block
     */
    private void doReleaseSimulation()
    {
        cancelEndMonitor();
        mSimulation.pause();
        mSimulation = null;
    }
    
    /**
     * Called on thread/in synchronized block
     */
    private void doReleaseTrack()
    {
        mTrackPool.returnTrack(mTrack);
        mTrack = null;
        
        // Copies the last published snapshot back in, then moves forward by how far the head had
        // played past it: a head at 5000 against a snapshot position of 4096 advances 904 samples,
        // and a head at or before it adds nothing.
        if(mFrame.get().mSource != null)
        {
            copy(mFrame.get());
            final int extra = mReleasePositionInTrack - mPositionInTrack;
            if(extra > 0)
            {
                advance(extra);
            }
        }
        mPositions = null;
        mEndPosition = 0;
        mRelease = false;
    }

    private void onReachingEnd()
    {
        boolean ended = false;
        synchronized(this)
        {
            // The callback is suppressed when a release cut the track before its head reached
            // mEndPosition; the subtraction keeps the order correct across int wraparound.
            if(!mRelease || (mReleasePositionInTrack - mEndPosition >= 0))
            {
                ended = true;
            }
        }
        if(ended)
        {
            // The callback runs after the lock has been dropped.
            mCallback.playbackComplete();
        }
    }

    private boolean write()
    {
        // Works on a private copy of the current frame so the state published below reflects where
        // this chunk began.
        mSwapFrame.copy(this);
        final SPSBufferFrame f = mSwapFrame;
        int start = 0;
        int scheduledEnd = 0;
        boolean schedule_end = false;
        // Silence has no end to watch; otherwise an end inside this chunk fixes mEndPosition:
        // 16384 frames already written and 1000 left gives 17384.
        if(f.mSource != f.mSilence)
        {
            scheduledEnd = f.distanceToEnd();
            start = f.extendedPosition();
            if(scheduledEnd <= f.mSilence.length)
            {
                mEndPosition = mPositions.mWrite + scheduledEnd;
                schedule_end = true;
            }
        }
            
        int written = mTrack.write(f.mSource, start, f.mSilence.length);
        
        // A short count means the track stopped taking data, which ends writeUntilStalled.
        boolean stalled = written < f.mSilence.length;
        // Once a release is pending, the snapshot stays frozen and no new end monitor starts, so
        // doReleaseTrack works from the last write completed before the release.
        if(!mRelease)
        {
            mSwapFrame = mFrame.getAndSet(mSwapFrame);
            if(schedule_end)
            {
                mEndMonitorRef = FatApp.gAudioManager.createPeriodicTask(new ResourceManager.TaskRunnable() {
                    @Override
                    public void run(ResourceManager.TaskReference reference) {
                        // Fires once the head passes mEndPosition, compared by subtraction to stay
                        // ordered across int wraparound.
                        if(mTrack.getPlaybackHeadPosition() - mEndPosition > 0)
                        {
                            reference.end(new Runnable() {
                                @Override
                                public void run() {
                                    onReachingEnd();
                                }
                            });
                        }
                    }
                });
            }
        }
        
        advance(written);
        // mPositionInTrack follows the track's cumulative write count, the scale that the head
        // position and mEndPosition share.
        mPositionInTrack = mPositions.written(written);
        
        return stalled;
    }
    
    private void writeUntilStalled()
    {
        while(!write())
        {
            if(mRelease)
                break;
        }
    }
    
    void pause()
    {
        synchronized(this)
        {
            if(mSimulation != null)
            {
                mSimulation.pause();
            }
            else
            {
                mTrack.pause();
            }
        }
    }

    void releaseTrack()
    {
        synchronized(this)
        {
            if(!mRelease)
            {
                if(mSimulation != null)
                {
                    doReleaseSimulation();
                }
                else
                {
                    // Mutes and resets the rate before recording the head; if a writer thread is
                    // running, the release is left to run, which finishes it once its loop exits.
                    mTrack.setStereoVolume(0.0f, 0.0f);
                    mTrack.setPlaybackRate(mSampleRateInHz);
                    mReleasePositionInTrack = mTrack.getPlaybackHeadPosition();
                    mRelease = true;
                    if(mThread == null)
                        doReleaseTrack();
                }
            }
        }
    }
    
    @Override
    public void run()
    {
        // The monitor is cancelled outside the lock; the deferred release then runs under it so it
        // cannot interleave with releaseTrack.
        writeUntilStalled();
        cancelEndMonitor();
        synchronized(this)
        {
            if(mRelease)
                doReleaseTrack();
            mThread = null;
        }
    }

    public void setPlaybackRate(int sampleRateInHz)
    {
        // Kept even during a release, so the next start applies it.
        mSampleRateInHz = sampleRateInHz;
        synchronized(this)
        {
            if(!mRelease)
            {
                if(mSimulation != null)
                {
                    mSimulation.setPlaybackRate(mSampleRateInHz);
                }
                else if (mTrack != null)
                {
                    mTrack.setPlaybackRate(mSampleRateInHz);
                }
            }
        }
    }

    public void setVolume(float volume)
    {
        // Stored first so a track attached later gets it at start.
        mVolume = volume;
        
        synchronized(this)
        {
            if(mTrack != null)
            {
                if(!mRelease)
                {
                    mTrack.setStereoVolume(mVolume, mVolume);
                }
            }
        }
    }

    void start()
    {
        synchronized(this)
        {
            // Without a track the writer falls back to simulated playback, reusing an existing
            // simulation.
            if(mTrack == null)
            {
                if(mSimulation == null)
                    mSimulation = new Simulation();
                mSimulation.setPlaybackRate(mSampleRateInHz);
            }
            else
            {
                mTrack.setStereoVolume(mVolume, mVolume);
                mTrack.setPlaybackRate(mSampleRateInHz);
                mTrack.play();
                mThread = new Thread(this);
            }
        }
        
        // The simulation or the thread is started only after the lock is dropped.
        final Simulation simulation = mSimulation;
        if(simulation != null)
        {
            simulation.start();
        }
        else
        {
            mThread.start();
        }
    }
}

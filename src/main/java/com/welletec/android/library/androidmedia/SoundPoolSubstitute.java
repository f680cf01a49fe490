/*
 * Implements the sound pool interface with one pooled AudioTrack per player, 16-bit mono at the
 * caller's sample rate. load fills a free buffer slot from the proxy and returns its index as the
 * sound id. play claims a free player, binds it to that buffer and returns the player index plus
 * one as a handle, with 0 meaning nothing plays. Track availability changes reported by the
 * manager pause or resume output on every player, and release tears down the players, the silence
 * request and the pool.
 */
package com.welletec.android.library.androidmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.welletec.android.library.FatApp;
import com.welletec.android.library.audiostub.AudioResource;
import com.welletec.android.library.audiostub.ISoundPool;
import com.welletec.android.library.audiostub.ResourceManager;
import com.welletec.android.library.audiostub.ResourceUser;
import com.welletec.android.library.audiostub.SoundDataProxy;
import com.welletec.android.library.audiostub.SoundPoolInitialiser;

import java.util.Arrays;

public class SoundPoolSubstitute implements ISoundPool, ResourceUser
{   
    final Object mPlayerAllocationLock = new Object();
    SPSPlayer[] m_Players;
    short[][] m_Buffers;
    String[] m_BufferNames;
    int m_PlayerCount;
    
    short[] m_SilenceBuffer;
    final TrackPool mTrackPool;
    
    final int mSampleRateInHz;
    final int mBufferSizeInBytes;
    final int mBufferSizeInShorts;
    final int[] mBufferRequirement;
    
    static final int g_StreamType = AudioManager.STREAM_MUSIC;
    static final int g_ChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
    static final int g_AudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    static final int g_WriteSizeInShorts = 8192;
    /**
     * Rates are clamped between 1 Hz and twice the device's native output rate for the music
     * stream, for example 96000 Hz when that rate is 48000.
     */
    static final int g_MaxPlaybackRateInHz = AudioTrack.getNativeOutputSampleRate(g_StreamType) * 2;
    static final int g_MinPlaybackRateInHz = 1;

    public SoundPoolSubstitute(SoundPoolInitialiser.Limits limits, SoundPoolInitialiser.Format format)
    {
        // Paired with deleteSilenceRequest in release.
        FatApp.gAudioManager.newSilenceRequest();
        mBufferRequirement = new int[]{g_WriteSizeInShorts, g_WriteSizeInShorts};
        m_SilenceBuffer = new short[g_WriteSizeInShorts];
        Arrays.fill(m_SilenceBuffer, (short)0);
        
        m_PlayerCount = limits.mPlayerArrayCapacity;
        m_Players = new SPSPlayer[m_PlayerCount];
        for(int i = 0; i < m_PlayerCount; i++)
            m_Players[i] = new SPSPlayer();
        
        mSampleRateInHz = format.mSampleRateInHz;
        // Room for at least one 8192-sample write (16384 bytes), or the platform minimum when that
        // is larger.
        mBufferSizeInBytes =
                Math.max(g_WriteSizeInShorts * 2, AudioTrack.getMinBufferSize(mSampleRateInHz, g_ChannelConfig, g_AudioFormat));
        mBufferSizeInShorts = mBufferSizeInBytes / 2;
        
        final TrackSpecification spec = new TrackSpecification(g_StreamType, g_ChannelConfig, g_AudioFormat, mSampleRateInHz, mBufferSizeInBytes);
        final ResourceManager rm = FatApp.gAudioManager;
        // One track per player, so every claimed player can hold its own track.
        mTrackPool = new TrackPool(this, m_PlayerCount, spec, m_SilenceBuffer);
        rm.requestInsertion(mTrackPool);
        
        m_Buffers = new short[limits.mBufferArrayCapacity][];
        m_BufferNames = new String[limits.mBufferArrayCapacity];
    }
    
    @Override
    public void ResourceNotReady(AudioResource notReady)
    {
        // Taken under the allocation lock so that release cannot null the player array in the
        // middle of the loop.
        synchronized (mPlayerAllocationLock)
        {
            for(int i = 0; i < m_PlayerCount; i++)
            {
                if(m_Players[i] != null)
                {
                    m_Players[i].pauseOutput();
                }
            }
        }
    }
    
    @Override
    public void ResourceReady(AudioResource ready)
    {
        synchronized (mPlayerAllocationLock)
        {
            for(int i = 0; i < m_PlayerCount; i++)
            {
                if(m_Players[i] != null)
                {
                    // The ready resource is passed to each player as the pool it can take a track
                    // from again.
                    m_Players[i].resumeOutput((TrackPool)ready);
                }
            }
        }
    }

    int getPlayerCount()
    {
        return m_PlayerCount;
    }

    @Override
    public boolean hasStopped(int handle)
    {
        // state 0: player is stopped and free to be claimed; handle 0 is no playback at all
        return handle == 0 || m_Players[handle - 1].m_State == SPSPlayer.STATE_FREE;
    }

    /**
     * Takes the first empty slot; when all slots are full it returns m_Buffers.length, an id that
     * play rejects and unload ignores.
     */
    @Override
    public int load (SoundDataProxy proxy)
    {
        for(int i = 0; i < m_Buffers.length; i++)
            if(m_Buffers[i] == null)
            {
                m_Buffers[i] = proxy.createBufferMono(g_WriteSizeInShorts, g_WriteSizeInShorts);
                m_BufferNames[i] = proxy.mName;
                return i;
            }

        return m_Buffers.length;
    }
    
    void myOuterLog(String str)
    {
        Log.i("SPSub", str);
    }
    
    
    /**
     * Claims the first free player with this pool's rate and silence buffer; returns -1 when all
     * players are busy, which play turns into handle 0.
     */
    int obtainUnusedPlayer()
    {
        for(int i = 0; i < m_PlayerCount; i++)
            if(m_Players[i].m_State == SPSPlayer.STATE_FREE)
            {
                m_Players[i].claim(mTrackPool, mSampleRateInHz, m_SilenceBuffer);
                return i;
            }
            
        myOuterLog("Failed to find unused player");
        return -1;
    }

    @Override
    public void pause(int handle)
    {
        // Each handle-taking method expects a nonzero handle from play and indexes the players
        // with handle - 1.
        m_Players[handle - 1].pausePlayer();
    }
    
    @Override
    public int play(int soundId, float leftVolume, float rateMultiplier, boolean loop)
    {
        int playerIndex = obtainUnusedPlayer();
        // A sound id past the last slot (load's answer when every slot was taken) plays nothing.
        if(playerIndex >= 0 && soundId < m_Buffers.length)
        {
            short[] buffer = m_Buffers[soundId];
            String name = m_BufferNames[soundId];
            if(buffer != null)
            {
                // For example, a 1.5 multiplier at 22050 Hz gives 33075 Hz, and a multiplier of 0
                // is raised to 1 Hz.
                final int rate = Math.max(g_MinPlaybackRateInHz, Math.min(g_MaxPlaybackRateInHz, (int)(rateMultiplier * mSampleRateInHz)));
                m_Players[playerIndex].play(buffer, name, mTrackPool, leftVolume, rate, loop);
                return playerIndex + 1;
            }
        }
        
        // give back the claimed player
        if(playerIndex >= 0)
            m_Players[playerIndex].m_State = SPSPlayer.STATE_FREE;
        
        return 0;
    }

    @Override
    public void release ()
    {
        synchronized (mPlayerAllocationLock)
        {
            for(int i = 0; i < m_PlayerCount; i++)
            if(m_Players[i] != null)
            {
                m_Players[i].release();
            }
            // With the count at 0 and the array null, later resource callbacks loop over nothing.
            m_PlayerCount = 0;
            m_Players = null;
        }
        FatApp.gAudioManager.deleteSilenceRequest();
        FatApp.gAudioManager.requestRemoval(mTrackPool);
        m_SilenceBuffer = null;
        m_Buffers = null;
    }
    
    
    @Override
    public void resume(int handle)
    {
        m_Players[handle - 1].resumePlayer();
    }

    @Override
    public void setLooping (int handle, boolean loop)
    {
        m_Players[handle - 1].setLooping(loop);
    }
    
    @Override
    public void setPlaybackRate(int handle, float rateMultiplier)
    {
        // Same clamp as play, applied to a handle that is already playing.
        final int rate = Math.max(g_MinPlaybackRateInHz, Math.min(g_MaxPlaybackRateInHz, (int)(rateMultiplier * mSampleRateInHz)));
        m_Players[handle - 1].setPlaybackRate(rate);
    }
    
    @Override
    public void setVolume(int handle, float volume)
    {
        m_Players[handle - 1].setVolume(volume);
    }
    
    @Override
    public void stop(int handle)
    {
        m_Players[handle - 1].stop();
    }

    /**
     * There is nothing to wait for, because load fills the slot before returning.
     */
    @Override
    public void wait_for_load (int soundId) {
    }

    @Override
    public void unload (int soundId)
    {
        // Clearing the slot lets a later load reuse its id; out-of-range ids are ignored.
        if(soundId >= 0 && soundId < m_Buffers.length)
            if(m_Buffers[soundId] != null)
                m_Buffers[soundId] = null;
    }
}

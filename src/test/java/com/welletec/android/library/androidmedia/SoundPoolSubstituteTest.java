/*
 * Checks the pool that allocateSoundPool hands back through the shared audio manager, and the
 * track pools behind it. setUp starts the main-thread state and builds a fresh pool; each test
 * then drives activity resume and pause, direct obtains and returns of tracks, rate changes or
 * frame reads, and reads the players, holders and silence track through package fields. Time
 * passes only by idling the main looper, which runs the polls that bring returned tracks back and
 * the clock that ends a play. Holder states are compared as raw numbers: 32 available, 48
 * reserved, 64 recovering, and 0 once a holder's track is dropped.
 */
package com.welletec.android.library.androidmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.welletec.android.library.FatApp;
import com.welletec.android.library.audiostub.ResourceHolder;
import com.welletec.android.library.audiostub.SoundDataProxy;
import com.welletec.android.library.audiostub.SoundPoolInitialiser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

/**
 * The pool SoundInterface gets from allocateSoundPool, with the tracks the ResourceManager holds
 * for it while the activity is resumed, and the rules its players rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOutputRate.class)
public class SoundPoolSubstituteTest {

	private SoundPoolSubstitute pool;

	@Before
	public void setUp() {
		FatApp.mainThreadInitialise(null, null);
		pool = (SoundPoolSubstitute)FatApp.gAudioManager.allocateSoundPool(
				new SoundPoolInitialiser(new int[] {2, 2, 2}));
	}

	private static void idle(int millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private static SoundDataProxy sound(short... samples) {
		// Every test sound is at 22050 Hz, so a rate multiplier of 1.5 gives 1.5 × 22050 = 33075,
		// and 2205 samples last 100 ms.
		return new SoundDataProxy("s", samples, 1, 22050);
	}

	/**
	 * Snapshot of each holder's state, in holder order, so a whole pool compares with one
	 * assertArrayEquals.
	 */
	private static int[] states(TrackPool trackPool) {
		ResourceHolder[] holders = trackPool.mMonitor.mHolders;
		int[] states = new int[holders.length];
		for (int i = 0; i < holders.length; i++) {
			states[i] = holders[i].mState.get();
		}
		return states;
	}

	@Test
	public void tracksAreHeldWhileTheActivityIsResumedAndSilencePlaysMeanwhile() throws Exception {
		// Ten seconds of samples (22050 × 10) keep this play running through the pause and resume
		// below.
		int handle = pool.play(pool.load(sound(new short[22050 * 10])), 1f, 1f, false);
		// Handles count from 1, so the player for a handle sits at index handle - 1.
		SPSBufferWriter writer = pool.m_Players[handle - 1].mWriter;
		// Before the first resume, no track is held for the writer.
		assertNull(writer.mTrack);
		SilenceTrack silence = ReflectionHelpers.getField(FatApp.gAudioManager, "mSilenceTrack");

		FatApp.gAudioManager.onActivityResume();
		assertTrue(FatApp.gAppState.mAudioReady);
		assertFalse(FatApp.gAppState.mAudioResourceFailure);
		assertNotNull(writer.mTrack);
		// One holder is reserved by the playing writer and the other is still available.
		assertArrayEquals(new int[] {48, 32}, states(pool.mTrackPool));
		assertNotNull(silence.mWorker);
		// Robolectric's track takes no samples: the short write ends the worker, which gives its
		// track back.
		((Thread) ReflectionHelpers.getField(silence.mWorker, "mThread")).join();
		idle(100);
		// The silence track's only holder is available again once its worker has ended and the
		// looper has polled.
		assertArrayEquals(new int[] {32}, states(silence.mTrackPool));

		FatApp.gAudioManager.onActivityPause();
		assertFalse(FatApp.gAppState.mAudioReady);
		assertNull(writer.mTrack);
		// A pause takes the track away but leaves the play itself running.
		assertFalse(pool.hasStopped(handle));
		assertNull(silence.mWorker);
		// The returned track is dropped once it has recovered.
		idle(100);
		// Both holders read 0 after the pause, so the pool keeps no track while the activity is
		// paused.
		assertArrayEquals(new int[] {0, 0}, states(pool.mTrackPool));

		FatApp.gAudioManager.onActivityResume();
		assertNotNull(writer.mTrack);
		// A second resume takes a track again and starts a new silence worker.
		assertArrayEquals(new int[] {48, 32}, states(pool.mTrackPool));
		assertNotNull(silence.mWorker);

		pool.release();
		idle(100);
		// Releasing the pool drops its tracks just as a pause does.
		assertArrayEquals(new int[] {0, 0}, states(pool.mTrackPool));
	}

	@Test
	public void aHolderGoesAvailableReservedRecoveringAndBack() {
		FatApp.gAudioManager.onActivityResume();
		TrackPool trackPool = pool.mTrackPool;
		TrackPool.Positions[] positions = {null};

		assertNotNull(trackPool.obtainTrack(positions));
		AudioTrack second = trackPool.obtainTrack(positions);
		// A third obtain gets null because the pool has only two holders.
		assertNull(trackPool.obtainTrack(positions));
		assertArrayEquals(new int[] {48, 48}, states(trackPool));

		trackPool.returnTrack(second);
		assertArrayEquals(new int[] {48, 64}, states(trackPool));
		// Available again after the head has read 0 on three polls.
		idle(25);
		// At 25 ms the holder is still recovering, and by 35 ms it is available, which brackets
		// when the third zero-head poll runs.
		assertEquals(64, states(trackPool)[1]);
		idle(10);
		assertArrayEquals(new int[] {48, 32}, states(trackPool));
	}

	@Test
	public void rateIsTheMultipleOfTheFormatRatePinnedToOneAndTwiceTheOutputRate() {
		int id = pool.load(sound(new short[100]));
		int[] rates = new int[3];
		float[] multipliers = {1.5f, 5f, -1f};
		for (int i = 0; i < 3; i++) {
			int handle = pool.play(id, 1f, 1f, true);
			pool.setPlaybackRate(handle, multipliers[i]);
			rates[i] = pool.m_Players[handle - 1].mWriter.mSampleRateInHz;
			pool.stop(handle);
		}
		// Worked: 1.5 × 22050 = 33075; 5 × 22050 = 110250, capped at twice the 48000 Hz output
		// rate, 96000; −1 × 22050 is negative and pinned to 1.
		assertArrayEquals(new int[] {33075, 96000, 1}, rates);
		// A sound id that was never loaded plays nothing and gets handle 0.
		assertEquals(0, pool.play(id + 1, 1f, 1f, false));
		pool.load(sound(new short[100]));
		assertEquals(0, pool.play(pool.load(sound(new short[100])), 1f, 1f, false));
		// The players the loop stopped report as stopped.
		assertTrue(pool.hasStopped(1));
		assertTrue(pool.hasStopped(2));
	}

	@Test
	public void frameReadsRunIntoSilenceOrRoundTheLoopAndTheEndIsSeenOnTheClock() {
		short[] silence = new short[4];
		SPSBufferFrame frame = new SPSBufferFrame();
		frame.mSilence = silence;
		// The frame reads samples 1, 2 and 3, with a 4-sample silence buffer to read into past the
		// end.
		frame.set(sound((short)1, (short)2, (short)3).createBufferMono(4, 4), false);

		frame.advance(1);
		assertEquals(2, frame.distanceToEnd());
		// From position 1, two samples remain, and the read runs on into the silence: [2, 3, 0,
		// 0].
		assertEquals("[2, 3, 0, 0]", read(frame));
		frame.mLooping = true;
		assertEquals(Integer.MAX_VALUE, frame.distanceToEnd());
		// When looping, the read wraps round to the start, and there is no end.
		assertEquals("[2, 3, 1, 2]", read(frame));
		frame.advance(4);
		// Advancing 4 from position 1 wraps to position 2, because (1 + 4) mod 3 = 2.
		assertEquals("[3, 1, 2, 3]", read(frame));
		frame.mLooping = false;
		frame.advance(1);
		assertEquals(0, frame.distanceToEnd());
		// At the end of a non-looping sound, the frame's source becomes the silence array itself.
		assertTrue(frame.mSource == silence);

		// On the clock: 2205 samples at 22050 Hz end after 100 ms, paused time not counted.
		int handle = pool.play(pool.load(sound(new short[2205])), 1f, 1f, false);
		idle(60);
		pool.pause(handle);
		idle(1000);
		pool.resume(handle);
		idle(20);
		// 60 ms before the pause plus 20 ms after it makes 80 ms, short of the 100 ms.
		assertFalse(pool.hasStopped(handle));
		idle(40);
		// Another 40 ms makes 120 ms, past 100, so the play has ended.
		assertTrue(pool.hasStopped(handle));
	}

	/**
	 * Copies a window as long as the silence buffer, from the frame's extended position in its
	 * current source.
	 */
	private static String read(SPSBufferFrame frame) {
		int start = frame.extendedPosition();
		return Arrays.toString(Arrays.copyOfRange(frame.mSource, start, start + frame.mSilence.length));
	}
}

/*
 * Tests SoundInterface, a pool of sound players that plays PCM from numbered slots. Each test
 * builds the pool from an array of limits, buffers sounds into slots, and drives players through
 * obtain, play, pause, resume, looping and stop, reading back hasStopped. Without a resumed
 * activity, time moves only with the main looper. The two tests with ShadowPlayingTrack resume the
 * audio manager and advance the looper and real time together through playFor. tearDown releases
 * the pool that the test stored in si.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welletec.android.library.androidmedia.ShadowOutputRate;
import com.welletec.android.library.androidmedia.ShadowPlayingTrack;
import com.welletec.android.library.audiostub.SoundDataProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The engine's sound API. Unless an activity is resumed, no track is held and sounds play on the
 * clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOutputRate.class)
public class SoundInterfaceTest {

	private SoundInterface si;

	/** Mono PCM at the pool's 22050 Hz. */
	static SoundDataProxy sound(String name, int millis) {
		// The length in samples is 22050 * millis / 1000, with the multiplication done first so no
		// precision is lost; for example, 100 ms gives 2205 samples on one channel.
		return new SoundDataProxy(name, new short[22050 * millis / 1000], 1, 22050);
	}

	static void idle(int millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	@Before
	public void setUp() {
		FatApp.mainThreadInitialise(null, null);
	}

	@After
	public void tearDown() {
		si.release();
	}

	/**
	 * Sets volume, rate and looping on a newly obtained player before play, and fails the test if
	 * play is refused.
	 */
	private int start(int buffer, boolean looping) {
		int player = si.obtainUnusedPlayer();
		si.setVolume(player, 1f);
		si.setRate(player, 1f);
		si.setLooping(player, looping);
		assertTrue(si.play(player, buffer));
		return player;
	}

	@Test
	public void soundPlaysPausesEndsByItselfAndItsPlayerIsReused() {
		// getLimits must return the same values the pool was built with.
		si = new SoundInterface(new int[] {2, 4, 8});
		assertArrayEquals(new int[] {2, 4, 8}, si.getLimits());
		si.bufferData(1, sound("click", 100));

		int player = start(1, false);
		assertEquals(0, player);
		// The sound lasts 100 ms. It plays 50 ms, and the 500 ms paused must not count. After
		// resume, 30 ms reaches 80 ms, still playing, and 40 ms more reaches 120 ms, so it has
		// ended. Its player is then free again and returned first.
		idle(50);
		si.pause(player);
		idle(500);
		assertFalse(si.hasStopped(player));

		si.resume(player);
		idle(30);
		assertFalse(si.hasStopped(player));
		idle(40);
		assertTrue(si.hasStopped(player));
		assertEquals(0, si.obtainUnusedPlayer());
	}

	@Test
	public void loopingSoundPlaysOnUntilUnloopedOrStopped() {
		si = new SoundInterface(new int[] {2, 4, 8});
		si.bufferData(1, sound("engine", 100));
		int unlooped = start(1, true);
		int stopped = start(1, true);

		// At 350 ms both looping sounds have passed their 100 ms length several times. Stop ends a
		// sound at once. A sound that is no longer looping ends within the next 120 ms, as soon as
		// it reaches the end of its current pass.
		idle(350);
		assertFalse(si.hasStopped(unlooped));
		si.setLooping(unlooped, false);
		si.stop(stopped);
		assertTrue(si.hasStopped(stopped));
		idle(120);
		assertTrue(si.hasStopped(unlooped));
	}

	@Test
	@Config(shadows = ShadowPlayingTrack.class)
	public void onTracksAPausedSoundAndAnUnloopedOneEndByThemselves() throws Exception {
		FatApp.gAudioManager.onActivityResume();
		si = new SoundInterface(new int[] {3, 4, 6});
		si.bufferData(1, sound("tone", 300));
		si.bufferData(2, sound("engine", 100));

		int tone = start(1, false);
		int loop = start(2, true);
		// The tone is paused after 100 of its 300 ms, and 600 ms of pause must not end it. After
		// resume and unlooping, the loop waits up to 3000 ms for both sounds to end, so a sound
		// that never ends fails the test instead of hanging.
		playFor(100);
		si.pause(tone);
		playFor(600);
		assertFalse(si.hasStopped(tone));
		si.resume(tone);
		si.setLooping(loop, false);
		for (int waited = 0; !si.hasStopped(tone) || !si.hasStopped(loop); waited += 5) {
			assertTrue(waited < 3000);
			playFor(5);
		}
		FatApp.gAudioManager.onActivityPause();
	}

	@Test
	@Config(shadows = ShadowPlayingTrack.class)
	public void soundsPausedByTheGameOutlastTwoTripsAway() throws Exception {
		FatApp.gAudioManager.onActivityResume();
		si = new SoundInterface(new int[] {3, 4, 6});
		si.bufferData(1, sound("hum", 300));
		int stopped = start(1, false);
		int released = start(1, false);
		int resumed = start(1, false);
		// All three sounds are paused before the activity goes away, comes back, and goes away
		// again. After that, the stopped one must report stopped, and the resumed one must still
		// end on its own.
		playFor(50);
		si.pause(stopped);
		si.pause(released);
		si.pause(resumed);
		playFor(100); // the tracks given back recover, so the trip back can hand them out
		FatApp.gAudioManager.onActivityPause();
		FatApp.gAudioManager.onActivityResume();
		FatApp.gAudioManager.onActivityPause();

		si.stop(stopped);
		si.resume(resumed);
		for (int waited = 0; !si.hasStopped(resumed); waited += 5) {
			assertTrue(waited < 3000);
			playFor(5);
		}
		assertFalse(si.hasStopped(released)); // still paused when tearDown releases it
	}

	/** Time passes for the clock and for tracks, which play in real time, alike. */
	private static void playFor(int millis) throws InterruptedException {
		// Advances in 5 ms steps, rounding up; for example, 7 ms runs two steps, so 10 ms pass.
		for (int i = 0; i < millis; i += 5) {
			idle(5);
			Thread.sleep(5);
		}
	}

	@Test
	public void slotsAreOneBasedAndAnEmptySlotFreesThePlayer() {
		// Slots are numbered from 1 up to the count the pool allows, so buffering into 0 and 3
		// stores nothing that play can use. Slot 1 was never filled. Each refused play leaves the
		// same player free to be obtained again.
		si = new SoundInterface(new int[] {1, 2, 2});
		si.bufferData(0, sound("below", 100));
		si.bufferData(3, sound("above", 100));
		si.bufferData(2, sound("last", 100));

		int player = si.obtainUnusedPlayer();
		assertFalse(si.play(player, 0));
		assertEquals(player, si.obtainUnusedPlayer());
		assertFalse(si.play(player, 1));
		assertEquals(player, si.obtainUnusedPlayer());
		assertFalse(si.play(player, 3));
		player = start(2, true);

		// After the sound is stopped and its slot emptied, the player is free again, but play on
		// that slot is now refused.
		si.stop(player);
		si.bufferData(2, null);
		assertEquals(player, si.obtainUnusedPlayer());
		assertFalse(si.play(player, 2));
	}

	@Test
	public void aSlotEmptiedUnderItsSoundLeavesThatSoundPlayable() {
		si = new SoundInterface(new int[] {1, 1, 1});
		si.bufferData(1, sound("hit", 100));
		int player = start(1, false);
		// The sound was taken from the slot when it started, so emptying the slot does not stop
		// it. Pause and resume still work, and only stop ends it.
		si.bufferData(1, null);
		si.pause(player);
		si.resume(player);
		assertFalse(si.hasStopped(player));
		si.stop(player);
		assertTrue(si.hasStopped(player));
	}

	@Test
	public void playersGoFreeAssignedStartedAndEndedWhenTheirPlaybackIsTaken() {
		si = new SoundInterface(new int[] {2, 1, 1});
		si.bufferData(1, sound("hit", 100));

		// With two players handed out, the second gets index 1. Pause, resume and stop on a player
		// that has never played leave it assigned, and play moves it to started.
		int assigned = si.obtainUnusedPlayer();
		int other = si.obtainUnusedPlayer();
		assertEquals(1, other);
		si.pause(assigned);
		si.resume(assigned);
		si.stop(assigned);
		assertEquals(SoundInterface.Player.STATE_ASSIGNED, si.m_Players[assigned].mState);
		si.setRate(assigned, 1f);
		assertTrue(si.play(assigned, 1));
		assertEquals(SoundInterface.Player.STATE_STARTED, si.m_Players[assigned].mState);

		// The first sound ends, so the pool hands its playback out again to the other player.
		idle(150);
		// After the 100 ms sound has ended, the other player can take the playback. The first
		// player then reads as ended and stopped. obtainUnusedPlayer returns -1 because both
		// players are still handed out.
		assertTrue(si.play(other, 1));
		assertEquals(SoundInterface.Player.STATE_ENDED, si.m_Players[assigned].mState);
		assertTrue(si.hasStopped(assigned));
		assertFalse(si.hasStopped(other));
		assertEquals(-1, si.obtainUnusedPlayer());
	}
}

/*
 * Tests MusicPlayer and MusicQueuePlayer against Robolectric's ShadowMediaPlayer. setUp gives
 * every asset file a fixed length and adds each MediaPlayer to players in the order it is created,
 * so tests refer to players by index. The end of a track is counted from engine log entries that
 * carry the handle 42 passed to MusicPlayer. Time moves only when a test idles the main looper.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.welletec.fatapptrunk.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The engine's music API over the MediaPlayer pool. The app holds no music, so its assets stand in
 * as music files, each given a length here.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

	/**
	 * kFiles[i] plays for kLengths[i] milliseconds, so the first file lasts 1000 ms and the last
	 * 3000 ms.
	 */
	static final String[] kFiles = {"fatapptrunk-jni-lib.txt", "fatappads-jni-lib.txt", "fatappanalytics-jni-lib.txt"};
	static final int[] kLengths = {1000, 2000, 3000};

	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Loads the native library and initialises the main thread before any player is made.
		System.loadLibrary("FatApp");
		FatApp.mainThreadInitialise(null, null);
		// Asset descriptors differ from one opening to the next; their place in the app does not.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 0; i < kFiles.length; i++) {
			AssetFileDescriptor fd = Lifecycle.gApplicationContext.getAssets().openFd(kFiles[i]);
			// The key is built the same way as the descriptor transform's output, so the shadow
			// finds the length when a player sets its source from this asset.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
					new ShadowMediaPlayer.MediaInfo(kLengths[i], 0));
			fd.close();
		}
		// The create listener is static, so tearDown removes it before the next test's list is set
		// up.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		ShadowMediaPlayer.setCreateListener(null);
		DataSource.reset();
	}

	private static void idle(int millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Counts completions for the handle 42 only, so a handle of any other value would count zero.
	 */
	private static int completions() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FatAppEngine")) {
			if (item.msg.equals("MusicPlayer.onPlaybackComplete(42)")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void musicPlaysPausesSeeksAndReportsItsEndOnce() {
		// Plays 300 ms, then pauses; the further 1000 ms must not move the time, so getTime reads
		// 0.3 s. From 0.6 s, 300 ms reaches 0.9 s with no completion, and 200 ms more passes the
		// 1.0 s end. That gives exactly one completion, and the time goes back to 0.
		MusicPlayer music = new MusicPlayer(kFiles[0], 42L);
		music.setVolume(0.5f);
		music.play();
		idle(300);
		music.pause();
		idle(1000);
		assertEquals(0.3, music.getTime(), 0.001);
		assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0f);

		music.setTime(0.6);
		music.play();
		idle(300);
		assertEquals(0, completions());
		idle(200);
		assertEquals(1, completions());
		assertEquals(0.0, music.getTime(), 0.0);
		music.release();
	}

	@Test
	public void loopingMusicPlaysOnUntilStopped() {
		MusicPlayer music = new MusicPlayer(kFiles[0], 42L);
		music.setLoops(true);
		music.play();
		// 2500 ms is well past the 1000 ms length, so the player is still playing only because it
		// loops. At the end no completion has been logged.
		idle(2500);
		assertTrue(players.get(0).isPlaying());
		music.stop();
		assertEquals(0.0, music.getTime(), 0.0);
		// Playing after a stop prepares a fresh player, which keeps the looping.
		music.play();
		assertTrue(players.get(1).isLooping());
		music.release();
		assertEquals(0, completions());
	}

	@Test
	public void stagedMusicLoopsTheChosenStageAndTheNextTakesOverAtItsEnd() {
		// Starts at stage 0 with volume 0.8. Only stage 0 plays, and it does not loop, while stage
		// 1 waits prepared.
		MusicQueuePlayer queue = new MusicQueuePlayer();
		queue.prepare(kFiles, 0.8f, 0);
		queue.play();
		MediaPlayer stage0 = players.get(0);
		MediaPlayer stage1 = players.get(1);
		assertTrue(stage0.isPlaying());
		assertFalse(stage0.isLooping());
		assertFalse(stage1.isPlaying());

		// 1100 ms passes the 1000 ms first stage, so that player is released and stage 1 plays at
		// the same volume. Stage 2 is already prepared.
		idle(1100);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stage0).getState());
		assertTrue(stage1.isPlaying());
		assertEquals(0.8f, shadowOf(stage1).getLeftVolume(), 0f);
		assertFalse(stage1.isLooping());
		assertTrue(shadowOf(players.get(2)).isPrepared());
		queue.release();
	}

	@Test
	public void aStageOutOfRangeIsTheLastOneWhichLoopsForGood() {
		MusicQueuePlayer queue = new MusicQueuePlayer();
		// Stage 7 is past the three files, so only the last file gets a player, and it loops. 3500
		// ms passes its 3000 ms length and it is still playing. With an empty list, play creates
		// no player, so the count stays at one.
		queue.prepare(kFiles, 1f, 7);
		queue.play();
		idle(3500);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());
		queue.release();

		queue.prepare(new String[0], 1f, 0);
		queue.play();
		assertEquals(1, players.size());
	}
}

/*
 * Robolectric tests of the background music in SoundInterface and of MusicHandler, checked on
 * ShadowMediaPlayer. setUp registers the bundled music asset as known 60-second media and collects
 * each MediaPlayer in the order it is created. Tests drive play, pause, stop and stopAndRelease
 * with fade lengths and poll for the end state and volume, because the fades run on their own
 * threads. Fade lengths of 0 are checked to act at once, without polling.
 */
package com.renroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Fades run on timer threads, so the test waits for their end state. A fade step that is running
 * when the next call cancels its timer still ends, so a fade-out starts only once the fade-in's
 * timer thread has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundInterfaceTest {
	private static final String MUSIC = "tools/music.wav";

	/**
	 * Filled by the create listener, so players.get(0) is the first player created in the current
	 * test.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Statics.initManager();
		// Drops the music player that an earlier test in this JVM may have left behind.
		SoundInterface.music = null;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Only the bundle's music asset is known media, identified by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// The asset's descriptor gives the offset and length; together with the transform, these
		// form the data source key that the player's own asset load has to match.
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(MUSIC);
		// MediaInfo takes the duration in ms (60000, one minute) and the preparation delay (0), so
		// prepare completes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
				asset.getStartOffset(), asset.getLength()), new MediaInfo(60000, 0));
	}

	@Test
	public void backgroundMusicLoopsWithFadeInAndStopFadesItOut() {
		// Plays with a fade of 1000 and keeps the timer threads that this call started.
		Set<Thread> fadeIn = timersStartedBy(() -> SoundInterface.playBackgroundMusic(MUSIC, 1000f));

		assertTrue(players.get(0).isLooping());
		ShadowMediaPlayer music = shadowOf(players.get(0));
		assertEquals(State.STARTED, music.getState());
		// Right after starting, the volume is still below full because the fade-in has only just
		// begun.
		assertTrue(music.getLeftVolume() < 1f);
		await(() -> music.getLeftVolume() == 1f);
		await(() -> fadeIn.stream().noneMatch(Thread::isAlive));

		SoundInterface.stopBackgroundMusic(300f);

		// stop with a fade length ends in STOPPED once the volume has faded to 0.
		await(() -> music.getState() == State.STOPPED);
		assertEquals(0f, music.getLeftVolume(), 0f);
	}

	@Test
	public void musicHandlerWithoutFadingActsAtOnce() {
		MusicHandler handler = load();
		ShadowMediaPlayer player = shadowOf(players.get(0));

		// With a fade length of 0, each call changes state and volume at once: play sets volume 1,
		// while pause and stop set it to 0.
		handler.play(0);
		assertEquals(State.STARTED, player.getState());
		assertEquals(1f, player.getLeftVolume(), 0f);
		handler.pause(0);
		assertEquals(State.PAUSED, player.getState());
		assertEquals(0f, player.getLeftVolume(), 0f);
		handler.play(0);
		assertEquals(1f, player.getLeftVolume(), 0f);
		handler.stop(0);
		assertEquals(State.STOPPED, player.getState());
		assertEquals(0f, player.getLeftVolume(), 0f);

		handler.stopAndRelease(0);
		// Release still happens off the calling thread, so even with 0 the test waits for the END
		// state.
		await(() -> player.getState() == State.END);
	}

	@Test
	public void musicHandlerFadesPausePlayStopThenReleases() {
		MusicHandler handler = load();
		ShadowMediaPlayer player = shadowOf(players.get(0));
		handler.play(0);

		// A pause fade ends with the player PAUSED at volume 0.
		handler.pause(200);
		await(() -> player.getState() == State.PAUSED);
		assertEquals(0f, player.getLeftVolume(), 0f);

		Set<Thread> fadeIn = timersStartedBy(() -> handler.play(200));
		// Play with a fade starts the player at once, and only the volume rises afterwards.
		assertEquals(State.STARTED, player.getState());
		await(() -> player.getLeftVolume() == 1f);
		await(() -> fadeIn.stream().noneMatch(Thread::isAlive));

		handler.stop(200);
		await(() -> player.getState() == State.STOPPED);

		// Release after a stopped fade still reaches END.
		handler.stopAndRelease(100);
		await(() -> player.getState() == State.END);
	}

	@Test
	public void stopAndReleaseFadesOutPlayingMusic() {
		MusicHandler handler = load();
		ShadowMediaPlayer player = shadowOf(players.get(0));
		handler.play(0);

		// From a playing state, stopAndRelease with a fade still ends in END.
		handler.stopAndRelease(100);
		await(() -> player.getState() == State.END);
	}

	private MusicHandler load() {
		MusicHandler handler = new MusicHandler(RuntimeEnvironment.getApplication());
		handler.loadFromAsset(MUSIC, false);
		// Loading only prepares the player; playback starts later with play.
		assertEquals(State.PREPARED, shadowOf(players.get(0)).getState());
		return handler;
	}

	/** The java.util.Timer threads that the call started and that still run. */
	private static Set<Thread> timersStartedBy(Runnable call) {
		// Two snapshots of live threads named "Timer-", which is java.util.Timer's default thread
		// name; a timer that ends before the second snapshot is not counted.
		Set<Thread> before = timers();
		call.run();
		Set<Thread> started = timers();
		started.removeAll(before);
		return started;
	}

	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) timers.add(thread);
		}
		return timers;
	}

	private static void await(BooleanSupplier condition) {
		// Polls every 10 ms and fails with "timed out" after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt during the wait counts as a test failure.
				throw new AssertionError(e);
			}
		}
	}
}

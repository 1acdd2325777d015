/*
 * Drives the audio service the way the app does, through started-service intents, and checks it by
 * the state broadcasts it sends and by its getters. In setUp every source decodes as three seconds
 * long, and a three-track playlist (a bundled asset, a remote file and a live stream) is handed to
 * the player. Intents reach the service only when Host.idle runs, and Host returns broadcasts
 * oldest first, so each expected state must be read before a later one can be checked.
 */
package com.lanvilia.fatihseferagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String A = "com.lanvilia.fatihseferagic.audio.action.";
	private static final String B = "com.lanvilia.fatihseferagic.broadcast.";
	private static final String X = "com.lanvilia.fatihseferagic.extra.";
	private static final String REMOTE = "http://localhost:18157/episodes/2.wav";

	private AudioCacheService cache;
	private AudioService player;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// The device's decoder: every source plays for three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		cache = Host.service(AudioCacheService.class);
		player = Host.service(AudioService.class);
		Host.idle();
		playlist = new PlaylistBuilder("Audio62540/test", "Audio62540/test").withTracks(
				new String[] { "chime.wav", REMOTE, "http://localhost:18157/live" },
				new String[] { "Chime", "Gratitude", "Live" }, new String[] { "", "", "" },
				new String[] { "ASSET", "REMOTE_FILE", "LIVE_STREAM" }).build();
		player.setPlaylist(playlist);
	}

	/**
	 * Sends an action as the app would and delivers it at once, since Host.idle hands the recorded
	 * intent to onStartCommand; a seekTo below zero leaves SEEK_TO out, so -1 means no seek, and
	 * -1 is passed as the track for actions that take none.
	 */
	private void send(String action, int track, int seekTo)
	{
		Intent intent = new Intent(A + action, null, Host.app(), AudioService.class);
		intent.putExtra(X + "TRACK_INDEX", track);
		intent.putExtra(X + "PLAYER_TYPE", 2);
		if (seekTo >= 0)
		{
			intent.putExtra(X + "SEEK_TO", seekTo);
		}
		Host.app().startService(intent);
		Host.idle();
	}

	private String nextState()
	{
		// Host remembers which broadcasts it has already returned, so successive calls give
		// successive state changes in the order they were sent, not the latest one.
		return Host.awaitBroadcast(B + "STATE_CHANGED").getStringExtra(X + "STATE");
	}

	private void play(int track)
	{
		send("PLAY", track, -1);
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		assertEquals(track, player.getTrackIndex());
	}

	private void playFor(long millis)
	{
		// Advances the main looper's clock, running what the player scheduled in that span, such
		// as position updates and, past three seconds, a track's end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPauseResumeAtASeekAndStop()
	{
		play(0);
		// lastBroadcastFor also marks every STATE_CHANGED sent so far as returned, so the next
		// nextState call sees only later states.
		Intent state = Host.lastBroadcastFor(B + "STATE_CHANGED");
		assertEquals(2, state.getIntExtra(X + "PLAYER_TYPE", 0));
		assertEquals("chime.wav", ((AudioItem) state.getParcelableExtra(X + "CURRENT_ITEM")).getUri());
		assertEquals("Chime", Host.awaitBroadcast(B + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
		playFor(1000);
		assertEquals("chime.wav", Host.awaitBroadcast(B + "POSITION_CHANGED").getStringExtra(X + "FILE"));
		assertEquals(PlaybackState.Playing, playlist.getPlaybackState());

		send("PAUSE", -1, -1);
		assertEquals("Paused", nextState());
		// A SEEK_TO of 2000 resumes two seconds into the three-second source.
		send("PLAY", 0, 2000);
		assertEquals("Playing", nextState());
		assertEquals(2000, player.getPosition());
		assertEquals(3000, player.getDuration());

		send("STOP", -1, -1);
		assertEquals("Stopped", nextState());
		assertFalse(player.isPrepared());
		assertEquals(-1, player.getPosition());
	}

	@Test
	public void nextAndPreviousChangeTrack()
	{
		play(0);
		send("NEXT", -1, -1);
		assertEquals(1, Host.lastBroadcastFor(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
		send("PREVIOUS", -1, -1);
		assertEquals(0, Host.lastBroadcastFor(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
		assertEquals(0, playlist.getCurrentTrackIndex());
	}

	@Test
	public void aTracksEndFollowsTheRepeatMode()
	{
		play(2);
		// 3100 ms passes the 3000 ms duration, so the live stream ends; with no repeat mode set,
		// the player ends Stopped.
		playFor(3100);
		// Reading the last state here also consumes the Stopped broadcast, so the following
		// play(2) reads fresh Preparing and Playing states.
		assertEquals("Stopped", Host.lastBroadcastFor(B + "STATE_CHANGED").getStringExtra(X + "STATE"));

		player.setRepeatMode(RepeatMode.ONE_TRACK);
		play(2);
		playFor(3100);
		assertEquals(2, player.getTrackIndex());
		assertTrue(player.isPlaying());

		player.setRepeatMode(RepeatMode.ALL_TRACKS);
		// Track 2 is the last of three, so under ALL_TRACKS its end wraps to track 0.
		playFor(3100);
		assertEquals(0, player.getTrackIndex());
		assertTrue(player.isPlaying());
	}

	@Test
	public void aCachedEpisodePlaysFromItsFile_andAnotherStreams() throws IOException
	{
		play(1);
		assertTrue(player.isStreaming());
		assertEquals(AudioStatus.STREAMING, cache.getStatus(REMOTE));

		// createNewFile must return true, so the file is new; an empty file is enough because the
		// provider in setUp describes every source.
		File file = new File(Host.app().getCacheDir(), "2.wav");
		assertTrue(file.createNewFile());
		cache.setPath(REMOTE, file.getPath());
		cache.setCached(REMOTE, true);
		send("STOP", -1, -1);
		assertEquals("Stopped", nextState());
		play(1);
		assertTrue(player.isPlayingFromCache());
		assertFalse(player.isStreaming());
		assertEquals(AudioStatus.PLAYING, cache.getStatus(REMOTE));
	}

	@Test
	public void aSourceThatFailsIsAnError()
	{
		// Makes the shadow player throw this IOException when REMOTE is set as its source; the
		// service must pass the message on in its ERROR broadcast and end stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
		send("PLAY", 1, -1);
		assertEquals("unreachable", Host.awaitBroadcast(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(player.isStopped());
	}
}

/*
 * Tests the podcast list screen against the local feed host and the shared services Host keeps,
 * with every source decoding as 40 seconds. Each test launches the screen and waits until its list
 * holds the feed's three episodes and both service fields are set. It then acts through a row's
 * long-press menu, whose items it picks by group id, the options menu, clicks and taps, and it
 * checks row text, the player, the cache and the activities started.
 */
package com.lanvilia.fatihseferagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import feedhost.FeedHost;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest
{
	private FeedHost feedHost;
	private AudioCacheService cache;
	private AudioService player;
	private ActivityController<Podcast15157> controller;
	private Podcast15157 screen;

	@Before
	public void setUp() throws Exception
	{
		feedHost = new FeedHost().start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40000, 0));
		cache = Host.service(AudioCacheService.class);
		player = Host.service(AudioService.class);
		screen = launch();
	}

	@After
	public void tearDown()
	{
		feedHost.stop();
	}

	private Podcast15157 launch()
	{
		controller = Robolectric.buildActivity(Podcast15157.class).setup();
		Podcast15157 launched = controller.get();
		// The list and both service connections arrive after setup returns, so launch waits for
		// all of them before any test acts.
		Host.await(() -> launched.getListAdapter() != null && launched.getListAdapter().getCount() == 3
				&& launched.audioCacheService != null && launched.audioService != null);
		return launched;
	}

	private ListView list()
	{
		ListView list = screen.getListView();
		// Measuring and laying out at 480 by 2000 pixels gives the list a real size before rows
		// are built or clicked.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private String rowStatus(int position)
	{
		// Builds a fresh row view from the adapter on each call, so it shows the state at the
		// moment of the call.
		return ((TextView) screen.getListAdapter().getView(position, null, list()).findViewById(R.id.row_detail)).getText().toString();
	}

	private void select(int position, int group)
	{
		// The menu is rebuilt for the row on each call, and a group with no item fails with its
		// number.
		ContextMenu menu = Host.contextMenu(screen, list(), position);
		assertNotNull("no item of group " + group, Host.item(menu, group));
		screen.onContextItemSelected(Host.item(menu, group));
		Host.idle();
	}

	@Test
	public void theFeedFillsTheList_theSavedPlaylistFillsItNextTime_andRefreshExpandsAgain()
	{
		AudioItem first = (AudioItem) screen.getListAdapter().getItem(0);
		assertEquals("Patience", first.getTitle());
		// The first launch expands the feed; the saved file must exist before the screen is
		// destroyed, so the next launch can load it.
		Host.await(() -> new File(screen.getFilesDir(), "Podcast15157_playlist.json").exists());
		controller.pause().stop().destroy();

		screen = launch();
		assertNotNull(Host.lastBroadcastFor("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_LOADED"));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Host.awaitBroadcast("com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	}

	@Test
	public void downloadThenDeleteFromTheRowsMenu_withTheStatusInTheRow()
	{
		String uri = FeedHost.episodeUri(1);
		select(0, 12);
		Host.await(() -> cache.isCached(uri));
		Host.idle();
		assertEquals("Downloaded", rowStatus(0));
		// Once the episode is cached, the group used to download it no longer appears in row 0's
		// menu.
		assertNull(Host.item(Host.contextMenu(screen, list(), 0), 12));

		select(0, 19);
		Host.await(() -> !cache.isCached(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void downloadAndPlay_pauseRewindPlayAndStop()
	{
		select(1, 11);
		Host.await(() -> player.isPlaying());
		assertEquals(1, player.getTrackIndex());
		assertTrue(player.isPlayingFromCache());
		// Three seconds of looper time give the 3000 ms position the check after the pause
		// expects.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		select(1, 16);
		assertTrue(player.isPaused());
		assertTrue(player.getPosition() >= 3000);
		select(1, 18);
		assertEquals(0, player.getPosition());
		// Row 1's episode is FeedHost.episodeUri(2), whose cache progress must read 0 after the
		// rewind.
		assertEquals(0, cache.getProgress(FeedHost.episodeUri(2)));
		select(1, 15);
		Host.await(() -> player.isPlaying());
		select(1, 17);
		assertTrue(player.isStopped());
	}

	@Test
	public void cancelADownload_andStreamAnEpisode()
	{
		String uri = FeedHost.episodeUri(3);
		select(2, 12);
		Host.await(() -> cache.getStatus(uri) == AudioStatus.DOWNLOADING);
		// The cancel is sent only after the cache reports DOWNLOADING, so there is a download
		// under way to stop.
		select(2, 13);
		Host.await(() -> cache.getStatus(uri) == AudioStatus.CANCELLED);

		select(0, 14);
		Host.await(() -> player.isPlaying());
		assertTrue(player.isStreaming());
		assertEquals(AudioStatus.STREAMING, cache.getStatus(FeedHost.episodeUri(1)));
	}

	@Test
	public void shareARow()
	{
		select(0, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Patience " + FeedHost.episodeUri(1), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsAndATapOnARow()
	{
		select(0, 14);
		Host.await(() -> player.isPlaying());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast15157_Episode.class.getName(), episode.getComponent().getClassName());
		// The episode screen is opened at TRACK_INDEX 0, the track started from row 0.
		assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// The click is made with a plain view that carries only the repeat box id; from ALL_TRACKS
		// it sets OFF.
		View repeatBox = new View(screen);
		repeatBox.setId(R.id.indicator_repeat_box);
		screen.onClick(repeatBox);
		assertEquals(RepeatMode.OFF, player.getRepeatMode());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// Idling delivers any service intent the option started before the stopped state is
		// checked.
		Host.idle();
		assertTrue(player.isStopped());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		shadowOf(list()).performItemClick(2);
		// Tapping row 2 opens the episode screen at TRACK_INDEX 2, the row's position.
		Intent tapped = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast15157_Episode.class.getName(), tapped.getComponent().getClassName());
		assertEquals(2, tapped.getIntExtra("TRACK_INDEX", -1));
	}
}

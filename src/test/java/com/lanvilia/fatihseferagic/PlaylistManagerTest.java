/*
 * Tests the playlist manager service on its own: it is built directly, each intent goes straight
 * to onStartCommand with a rising start id, and results are read from its broadcasts, the static
 * current playlist and readStatus. EXPAND fills the held playlist from the feed the local feed
 * host serves and can save it to a file. LOAD reads that file back, or reports why not when it is
 * missing, unreadable or older than the given age.
 */
package com.lanvilia.fatihseferagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import feedhost.FeedHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String P = "com.lanvilia.fatihseferagic.Podcast15157.PlaylistManager.";
	private static final String X = "com.lanvilia.fatihseferagic.PlaylistManager.extra.";
	private static final String FILE = "Podcast15157_playlist.json";

	private FeedHost feedHost;
	private Podcast15157_PlaylistManager manager;
	private int startId;

	@Before
	public void setUp() throws Exception
	{
		feedHost = new FeedHost().start();
		manager = Robolectric.buildService(Podcast15157_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown()
	{
		feedHost.stop();
	}

	/** As the podcast screen starts the manager: an empty playlist in the holder, then EXPAND. */
	private void expand()
	{
		Podcast15157_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(Host.app())
				.setName("Podcast15157/podcast_playlist_467819_454869_15157").build());
		Intent intent = new Intent(P + "action.EXPAND");
		// The feed's tracks are passed as resource array ids, not values; the manager reads the
		// arrays itself.
		intent.putExtra(X + "FILES_RES_ID", R.array.Podcast15157_track_files);
		intent.putExtra(X + "TITLES_RES_ID", R.array.Podcast15157_track_titles);
		intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast15157_track_descriptions);
		intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast15157_track_types);
		intent.putExtra(X + "FILENAME", FILE);
		intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		start(intent);
	}

	private void start(Intent intent)
	{
		manager.onStartCommand(intent, 0, ++startId);
	}

	private void load(long maxAge)
	{
		Intent intent = new Intent(P + "action.LOAD");
		intent.putExtra(X + "FILENAME", FILE);
		intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
		start(intent);
	}

	@Test
	public void expandReadsTheFeedAndSavesIt_thenLoadGivesItBack()
	{
		expand();
		Host.awaitBroadcast(P + "broadcast.PLAYLIST_EXPANDED");
		Host.awaitBroadcast(P + "broadcast.PLAYLIST_SAVED");
		Playlist expanded = Podcast15157_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Patience", expanded.getItem(0).getTitle());
		// Items count from zero and episode URIs from one, so item 2 is episode 3.
		assertEquals(FeedHost.episodeUri(3), expanded.getItem(2).getUri());
		assertEquals(40, expanded.getItem(2).getDuration());
		assertTrue(new File(Host.app().getFilesDir(), FILE).exists());

		// Clearing the holder makes sure the loaded playlist comes only from the saved file.
		Podcast15157_PlaylistManager.setCurrentPlaylist(null);
		// 86400000 ms is one day, far more than the file's age, so it loads rather than being
		// stale.
		load(86400000L);
		Host.awaitBroadcast(P + "broadcast.PLAYLIST_LOADED");
		Playlist loaded = Podcast15157_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(expanded));
		assertEquals(3, loaded.size());
		assertEquals("On being grateful.", loaded.getItem(1).getDescription());
		assertEquals(expanded.getItem(1).getDate(), loaded.getItem(1).getDate());
		assertEquals("Podcast15157", loaded.getFolder());
	}

	@Test
	public void loadOfAStaleMissingOrInvalidFileIsNotLoaded() throws Exception
	{
		load(0);
		assertEquals("NOT_FOUND", Host.awaitBroadcast(P + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

		Files.write(new File(Host.app().getFilesDir(), FILE).toPath(), "not a playlist".getBytes());
		load(0);
		assertEquals("ERROR_LOADING", Host.awaitBroadcast(P + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Podcast15157_PlaylistManager.readStatus(manager));

		expand();
		Host.awaitBroadcast(P + "broadcast.PLAYLIST_SAVED");
		// Waiting 10 ms makes the saved file at least 10 ms old, above the 1 ms max age of the
		// next load, so LOAD reports STALE.
		Host.pause(10);
		load(1);
		assertEquals("STALE", Host.awaitBroadcast(P + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	@Test
	public void aFeedTheHostDoesNotServeIsAnExpandError()
	{
		// With the feed host stopped first the feed cannot be read, which EXPAND must report as
		// ERROR_EXPANDING.
		feedHost.stop();
		expand();
		assertEquals("ERROR_EXPANDING", Host.awaitBroadcast(P + "broadcast.ERROR").getStringExtra(X + "STATUS"));
	}

	@Test
	public void cancelDuringAnExpandCancelsIt()
	{
		expand();
		// The expand runs off the test thread, so the loop waits for EXPANDING and then 100 ms
		// more, so that the cancel arrives while it is under way.
		while (Podcast15157_PlaylistManager.readStatus(manager) != PlaylistStatus.EXPANDING)
		{
			Host.pause(10);
		}
		Host.pause(100);
		start(new Intent(P + "action.CANCEL"));
		assertEquals("CANCELLED_EXPANDING", Host.awaitBroadcast(P + "broadcast.ERROR").getStringExtra(X + "STATUS"));
	}
}

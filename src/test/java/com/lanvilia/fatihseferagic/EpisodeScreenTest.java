/*
 * Exercises the episode screen against the local feed host, reaching it as a user does: the
 * podcast screen is built, its list is awaited, a row is tapped and the episode activity is built
 * from the intent that tap started. Playback goes through the shared services Host keeps, with
 * every source decoding as 40 seconds. Tests act through clicks, the buttons' context menu and the
 * options menu, then check text, visibility and the player and cache state. Many steps finish on
 * other threads or in started services, so checks wait with Host.await rather than asserting at
 * once.
 */
package com.lanvilia.fatihseferagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import feedhost.FeedHost;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest
{
	private FeedHost feedHost;
	private AudioCacheService cache;
	private AudioService player;
	private Podcast15157_Episode episode;

	@Before
	public void setUp() throws Exception
	{
		// Each test starts its own feed host, and tearDown stops it.
		feedHost = new FeedHost().start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40000, 0));
		cache = Host.service(AudioCacheService.class);
		player = Host.service(AudioService.class);
	}

	@After
	public void tearDown()
	{
		feedHost.stop();
	}

	/** Opens the episode the way a tap on its row in the podcast screen does. */
	private void open(int row)
	{
		Podcast15157 podcast = Robolectric.buildActivity(Podcast15157.class).setup().get();
		// The rows arrive after setup returns, so the tap waits until all three are in the
		// adapter.
		Host.await(() -> podcast.getListAdapter() != null && podcast.getListAdapter().getCount() == 3);
		shadowOf(podcast.getListView()).performItemClick(row);
		// Robolectric only records the activity the tap started; building the episode screen from
		// that intent gives it the same extras a real tap passes.
		Intent tap = shadowOf(podcast).getNextStartedActivity();
		episode = Robolectric.buildActivity(Podcast15157_Episode.class, tap).setup().get();
		// The two service fields are set once the screen's bindings connect, which Host answers
		// with the services it holds.
		Host.await(() -> episode.audioCache != null && episode.audioService != null);
	}

	private String text(int id)
	{
		return ((TextView) episode.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		episode.findViewById(id).performClick();
		// Idling afterwards delivers any service intents the click started.
		Host.idle();
	}

	private void contextItem(int id)
	{
		// Builds the menu a long press on the buttons area would, with no menu info, and requires
		// the item to exist before selecting it.
		ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(episode);
		episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
		assertTrue("no context item " + id, menu.findItem(id) != null);
		episode.onContextItemSelected(menu.findItem(id));
		Host.idle();
	}

	private boolean optionShown(int id)
	{
		// Both callbacks run, as the framework would call them, so an item hidden in
		// onPrepareOptionsMenu counts as not shown.
		Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(episode);
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		return item != null && item.isVisible();
	}

	@Test
	public void showsTheEpisode()
	{
		open(1);
		assertEquals("Gratitude", text(R.id.title_text));
		// Track numbers are shown one-based, so row 1 reads 2 of 3.
		assertEquals("2 of 3", text(R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertEquals("On being grateful.", text(R.id.description_text));
		assertEquals("0:02", text(R.id.time_total));
	}

	@Test
	public void playStreamsInStreamMode_andPausePauses()
	{
		open(0);
		click(R.id.play);
		Host.await(() -> player.isPlaying());
		assertTrue(player.isStreaming());
		assertEquals("Streaming", text(R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		// Two seconds of looper time later the position reads 0:02 and the seek bar, counted in
		// milliseconds, 2000; the total 0:40 matches the 40000 ms from setUp.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.idle();
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:40", text(R.id.time_total));

		click(R.id.pause);
		Host.await(() -> player.isPaused());
		assertEquals("Paused", text(R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playDownloadsThenPlaysInTheOtherMode_andPlaysTheCachedFileAgain()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With external storage mounted and DOWNLOAD as the default play mode, play caches the
		// episode first and then plays the file; row 0 is FeedHost.episodeUri(1), since those URIs
		// count from one.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open(0);
		click(R.id.play);
		Host.await(() -> player.isPlaying());
		assertTrue(player.isPlayingFromCache());
		assertTrue(cache.isCached(FeedHost.episodeUri(1)));
		contextItem(17);
		Host.await(() -> player.isStopped());
		contextItem(15);
		Host.await(() -> player.isPlaying());
		assertTrue(player.isPlayingFromCache());
	}

	@Test
	public void downloadShowsProgress_thenDeleteShowsAndDeletes()
	{
		open(2);
		assertTrue(optionShown(R.id.download));
		assertFalse(optionShown(R.id.delete));
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		Host.await(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
		assertTrue(text(R.id.status_text).startsWith("Downloading"));
		assertTrue(optionShown(R.id.cancel_download));
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
		// The cancel shows only in the cache's status, which changes later, hence the await.
		Host.await(() -> cache.getStatus(FeedHost.episodeUri(3)) == AudioStatus.CANCELLED);

		open(0);
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		Host.await(() -> cache.isCached(FeedHost.episodeUri(1)));
		assertTrue(optionShown(R.id.delete));
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
		Host.await(() -> "Deleted".equals(text(R.id.status_text)));
		// The file is looked up by the path the cache still reports after the delete.
		assertFalse(new File(cache.getPath(FeedHost.episodeUri(1))).exists());
	}

	@Test
	public void theButtonsMenu_streamPauseRewindStop_andTheOptions()
	{
		open(0);
		contextItem(14);
		Host.await(() -> player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.idle();
		contextItem(16);
		assertTrue(player.isPaused());
		contextItem(18);
		assertEquals(0, player.getPosition());
		contextItem(17);
		Host.await(() -> player.isStopped());
		contextItem(14);
		Host.await(() -> player.isPlaying());

		// A new intent with TRACK_INDEX 1 arrives while track 0 plays; the go-to-current option
		// then shows, and choosing it displays 1 of 3 again.
		episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		assertTrue(optionShown(R.id.goto_current_track));
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("1 of 3", text(R.id.track_text));

		episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}
}

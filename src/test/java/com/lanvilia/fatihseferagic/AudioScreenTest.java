/*
 * Robolectric tests of the Audio62540 screen against a local FeedHost, using a shadow media player
 * that reports every source as 90000 ms long. setUp starts the cache and audio services and the
 * activity, then waits until the list shows six rows and the screen has its audio service. The
 * tests cover the arrays expanding into the list and refreshing, the playback buttons, and the
 * shuffle and repeat indicators and options. They also cover track info for an asset, a remote
 * file and the live stream, track info across a rotation, setting the three kinds of default
 * sound, and sharing.
 */
package com.lanvilia.fatihseferagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;

import feedhost.FeedHost;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
	/**
	 * Used both to register shadow metadata for row 1 and in the expected share text.
	 */
	private static final String REMOTE = "http://localhost:18157/episodes/2.wav";

	private FeedHost feedHost;
	private AudioService player;
	private ActivityController<Audio62540> controller;
	private Audio62540 screen;

	@Before
	public void setUp() throws Exception
	{
		feedHost = new FeedHost().start();
		// Every source reports 90000 ms, so time_total reads "1:30".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		Host.service(AudioCacheService.class);
		player = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Audio62540.class).setup();
		screen = controller.get();
		Host.await(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 6
				&& screen.audioService != null);
	}

	@After
	public void tearDown()
	{
		feedHost.stop();
	}

	private ListView list()
	{
		ListView list = screen.getListView();
		// A fixed 480 by 2000 layout gives the rows real child views, so item clicks and context
		// menus can find them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void select(int position, int group)
	{
		// The tests pass 1 to 3 for the three kinds of sound, 4 for share and 6 for track info.
		screen.onContextItemSelected(Host.item(Host.contextMenu(screen, list(), position), group));
		Host.idle();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		Host.idle();
	}

	private Object indicator(int id)
	{
		// Compares the resource id the indicator's drawable was made from.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theArraysExpandIntoTheList_andRefreshExpandsThemAgain()
	{
		// "Gratitude" appears at both rows 1 and 4.
		String[] titles = { "Chime", "Gratitude", "Live", "Patience", "Gratitude", "Mercy" };
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((AudioItem) screen.getListAdapter().getItem(i)).getTitle());
		}
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// Refresh is confirmed by a new PLAYLIST_EXPANDED broadcast.
		Host.awaitBroadcast("com.lanvilia.fatihseferagic.Audio62540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	}

	@Test
	public void aTapPlays_theButtonsControlThePlayer_andTheControlsFollowIt()
	{
		shadowOf(list()).performItemClick(0);
		Host.await(() -> player.isPlaying());
		// Advancing the main looper 65 seconds makes time_current read "1:05".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		Host.idle();
		assertEquals("Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("1:05", text(screen.getWindow().getDecorView(), R.id.time_current));
		assertEquals("1:30", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		click(R.id.next);
		// Track changes happen asynchronously, so the test waits for the index rather than
		// asserting right away.
		Host.await(() -> player.getTrackIndex() == 1);
		click(R.id.prev);
		Host.await(() -> player.getTrackIndex() == 0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		Host.idle();
		assertTrue(player.isStopped());
	}

	@Test
	public void shuffleAndRepeat_byTheIndicatorsAndTheOptions_areKeptAndShown()
	{
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, screen.getShuffleMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		click(R.id.indicator_repeat_box);
		// Two taps from the starting mode land on ALL_TRACKS.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, screen.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		// The repeat mode is kept by constant name under REPEAT_MODE and also passed to the
		// player.
		assertEquals("ONE_TRACK", screen.getSharedPreferences("com.lanvilia.fatihseferagic.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
	}

	/** Opens the row's track info, and returns its shown view; OK closes it again. */
	private View trackInfo(int position)
	{
		select(position, 6);
		Host.await(() -> screen.showingTrackInfo);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View shown = dialog.getWindow().getDecorView();
		// Closing the dialog makes the next call find its own dialog as the latest.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		return shown;
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndTheLiveStream()
	{
		DataSource remoteSource = DataSource.toDataSource(REMOTE, new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fatih Seferagic");
		// No album is registered, so the album heading stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

		assertEquals("Chime", text(trackInfo(0), R.id.title_text));
		View remote = trackInfo(1);
		assertEquals("Fatih Seferagic", text(remote, R.id.artist_text));
		assertEquals("2026", text(remote, R.id.year_text));
		assertEquals(View.GONE, remote.findViewById(R.id.album_heading).getVisibility());
		View live = trackInfo(2);
		assertEquals("Fatih Seferagic Live", text(live, R.id.title_text));
		// The live row's details come from the stream's ICY headers and are joined with ", ".
		assertEquals("Talks and recitation, Spoken, 64 kbps", text(live, R.id.shoutcast_text));
	}

	@Test
	public void anAssetsTrackInfoWaitsAfterARotationForThePlaylistToLoad()
	{
		// Track info is asked for and the activity is recreated before the answer arrives.
		screen.onContextItemSelected(Host.item(Host.contextMenu(screen, list(), 0), 6));
		screen = controller.recreate().get();
		// Robolectric keeps no managed dialogs across a recreation: it is shown again, as the
		// framework restores it.
		screen.showDialog(Audio62540.DIALOG_LOADING_INFO);
		// The restored screen must still show the asset's details once its playlist has loaded.
		Host.await(() -> screen.showingTrackInfo);
		assertEquals("Chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void setAsRingtoneNotificationOrAlarm_andShare() throws Exception
	{
		// Marked as mounted before any media store write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[][] kinds = { { 1, RingtoneManager.TYPE_RINGTONE }, { 2, RingtoneManager.TYPE_NOTIFICATION },
				{ 3, RingtoneManager.TYPE_ALARM } };
		for (int[] kind : kinds)
		{
			select(0, kind[0]);
			Intent set = Host.awaitBroadcast("com.lanvilia.fatihseferagic.SetRingtoneService.RINGTONE_SET");
			assertEquals(kind[1], set.getIntExtra("com.lanvilia.fatihseferagic.SetRingtoneService.RINGTONE_TYPE", -1));
			try (InputStream sound = screen.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(screen, kind[1])))
			{
				// Checks by byte count that the whole sound was copied into the new default.
				assertEquals(16044, sound.readAllBytes().length);
			}
		}

		select(2, 1);
		// Row 2 is the live stream, which is refused with a toast instead of a broadcast.
		assertEquals("A live stream can't be set as the ringtone", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		select(1, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		// The shared text is "Listening to", then the title, then the uri.
		assertEquals("Listening to Gratitude " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The share option in the menu also starts an ACTION_SEND activity.
		assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
	}
}

/*
 * Runs the launcher screens end to end under Robolectric against the local feed host. It prints
 * the audio and podcast lists, taps the first podcast row, and opens the episode screen from the
 * intent that tap started. Pressing play there must make the player service report playback. Lists
 * and services arrive asynchronously, so each step waits on Host.await before reading views. The
 * host is stopped in finally so its fixed port is freed even when a step fails.
 */
package com.lanvilia.fatihseferagic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import feedhost.FeedHost;

/**
 * The README's start example: starts the stub feed host and the app's launcher screens under
 * Robolectric, does the host's part through Host, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		FeedHost feedHost = new FeedHost().start();
		try
		{
			// Gives every media source a 60000 ms duration and no preparation delay, so playback
			// can start without decoding real audio.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
			Host.service(AudioCacheService.class);
			// Kept so the test can check after the click that playback started and read its title.
			AudioService player = Host.service(AudioService.class);
			Audio62540 audio = Robolectric.buildActivity(Audio62540.class).setup().get();
			Host.await(() -> audio.getListAdapter() != null && audio.getListAdapter().getCount() > 0);
			show(audio);
			Podcast15157 podcast = Robolectric.buildActivity(Podcast15157.class).setup().get();
			Host.await(() -> podcast.getListAdapter() != null && podcast.getListAdapter().getCount() > 0);
			show(podcast);
			shadowOf(podcast.getListView()).performItemClick(0);
			Intent tap = shadowOf(podcast).getNextStartedActivity();
			// The click's intent is reused so the episode screen gets whatever extras the podcast
			// list put in it.
			Podcast15157_Episode episode = Robolectric.buildActivity(Podcast15157_Episode.class, tap).setup().get();
			Host.await(() -> episode.audioService != null && episode.audioCache != null);
			System.out.println("== Episode: " + text(episode, R.id.title_text) + ", " + text(episode, R.id.track_text)
					+ ", " + text(episode, R.id.time_total));
			episode.findViewById(R.id.play).performClick();
			Host.await(player::isPlaying);
			System.out.println("Playing: " + player.getNowPlayingTitle());
		}
		finally
		{
			feedHost.stop();
		}
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void show(Activity screen)
	{
		System.out.println("== " + screen.getTitle());
		ListAdapter rows = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
		{
			// Assumes every row is an AudioItem; any other item type throws ClassCastException.
			System.out.println("  " + ((AudioItem) rows.getItem(i)).getTitle());
		}
	}
}

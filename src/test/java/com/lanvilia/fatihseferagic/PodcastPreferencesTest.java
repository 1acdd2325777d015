/*
 * Checks that the play-mode preference shows its chosen entry as the summary and that
 * getDefaultPlayMode follows it: Stream and STREAM before any choice, then Download, then play and
 * DOWNLOAD once the value DOWNLOAD is set.
 */
package com.lanvilia.fatihseferagic;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
	@Test
	public void choosingAPlayModeShowsItAndMakesItTheDefault()
	{
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference playMode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		playMode.setValue("DOWNLOAD");
		assertEquals("Download, then play", playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
	}
}

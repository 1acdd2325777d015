/*
 * Robolectric tests that drive AudioCacheService against a local FeedHost started before and
 * stopped after each test. They check its state and wait for its broadcasts, which are named B
 * plus the action and carry extras named X plus the key. The tests cover a download that is
 * cached, found again and deleted, and an HTML reply reported as an error. They also cover a
 * cancel during a transfer, and entries saved to one cache file being reloaded by a fresh service
 * instance.
 */
package com.lanvilia.fatihseferagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;

import feedhost.FeedHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * These prefixes must match the strings the service uses for its actions and extras.
	 */
	private static final String B = "com.lanvilia.fatihseferagic.AudioCache.broadcast.";
	private static final String X = "com.lanvilia.fatihseferagic.extra.";

	private FeedHost feedHost;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		feedHost = new FeedHost().start();
		cache = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		feedHost.stop();
	}

	@Test
	public void aDownloadEndsCached_andAskingAgainFindsItInTheCache()
	{
		String uri = FeedHost.episodeUri(1);
		// The third argument comes back as the AUTOPLAY extra of DOWNLOADED.
		assertTrue(cache.download(uri, false, true));
		Intent downloaded = Host.awaitBroadcast(B + "DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
		assertTrue(downloaded.getBooleanExtra(X + "AUTOPLAY", false));
		assertTrue(cache.isCached(uri));
		assertEquals(AudioStatus.DOWNLOADED, cache.getStatus(uri));
		// The cached file must hold every byte of the tone served for episode 1.
		assertEquals(FeedHost.tone(1).length, new File(cache.getPath(uri)).length());

		// Asking again for a cached uri broadcasts ALREADY_IN_CACHE and sets READY instead of
		// downloading again.
		cache.download(uri, false, false);
		assertEquals(uri, Host.awaitBroadcast(B + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
		assertEquals(AudioStatus.READY, cache.getStatus(uri));

		cache.deleteCache(uri);
		assertEquals(uri, Host.awaitBroadcast(B + "DELETED").getStringExtra(X + "FROM_URI"));
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void anHtmlReplyIsAnErrorWithItsMessage()
	{
		String uri = FeedHost.BASE + "/page.html";
		cache.download(uri, false, false);
		Intent error = Host.awaitBroadcast(B + "ERROR");
		// Errors name the uri in FILE, not FROM_URI, and the message carries the reply's content
		// type.
		assertEquals(uri, error.getStringExtra(X + "FILE"));
		assertEquals("Not an audio file: text/html", error.getStringExtra(X + "ERROR_MESSAGE"));
		assertEquals(AudioStatus.ERROR, cache.getStatus(uri));
	}

	@Test
	public void cancelDuringADownloadEndsCancelled()
	{
		String uri = FeedHost.episodeUri(3);
		cache.download(uri, false, false);
		// Waits for DOWNLOADING so the cancel lands during the transfer.
		Host.awaitBroadcast(B + "DOWNLOADING");
		cache.cancelDownload(uri);
		// The status leaves DOWNLOADING only after cancelDownload returns, so the test polls every
		// 20 ms until it changes.
		while (cache.getStatus(uri) == AudioStatus.DOWNLOADING)
		{
			Host.idle();
			Host.pause(20);
		}
		assertEquals(AudioStatus.CANCELLED, cache.getStatus(uri));
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void savedEntriesLoadInANewService_andSwitchingSavesTheOldFileFirst()
	{
		String uri = FeedHost.episodeUri(2);
		cache.switchCache("a.dat");
		Host.awaitBroadcast(B + "LOADED");
		// Stored in a.dat only when switching away saves it.
		cache.setProgressAndStatus(uri, 5000, AudioStatus.PAUSED);
		cache.switchCache("b.dat");
		Intent saved = Host.awaitBroadcast(B + "SAVED");
		Intent loaded = Host.awaitBroadcast(B + "LOADED");
		assertEquals("a.dat", saved.getStringExtra(X + "FILENAME"));
		assertEquals("b.dat", loaded.getStringExtra(X + "FILENAME"));
		List<Intent> sent = Shadows.shadowOf(Host.app()).getBroadcastIntents();
		// Broadcast order proves a.dat was saved before b.dat was loaded.
		assertTrue(sent.indexOf(saved) < sent.indexOf(loaded));
		// b.dat starts without a.dat's entries.
		assertFalse(cache.contains(uri));

		// A new instance shares no memory with the first, so the progress and status below can
		// come only from the file.
		AudioCacheService another = Robolectric.buildService(AudioCacheService.class).create().get();
		another.loadCache("a.dat");
		Host.runServices();
		Host.awaitBroadcast(B + "LOADED");
		assertEquals(5000, another.getProgress(uri));
		assertEquals(AudioStatus.PAUSED, another.getStatus(uri));
	}
}

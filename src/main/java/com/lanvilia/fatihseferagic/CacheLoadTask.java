package com.lanvilia.fatihseferagic;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * After the cache file is loaded, finds the cached episodes whose files are gone, marks them
 * not cached, and redraws the list.
 */
public class CacheLoadTask extends AsyncTask<Void, Void, List<String>> {
	private final Podcast15157 activity;
	private final Playlist playlist;
	private final AudioCacheService cache;

	public CacheLoadTask(Podcast15157 activity) {
		this.activity = activity;
		this.playlist = activity.playlist;
		this.cache = activity.audioCacheService;
	}

	@Override
	protected List<String> doInBackground(Void... nothing) {
		List<String> gone = new ArrayList<>();
		// A null playlist or cache yields an empty list.
		for (int i = 0; playlist != null && cache != null && i < playlist.size(); i++) {
			String uri = playlist.getTrackUri(i);
			// File checks run off the main thread. The entries change in onPostExecute, on the
			// main thread.
			if (cache.isCached(uri) && !new File(cache.getPath(uri)).exists())
				gone.add(uri);
		}
		return gone;
	}

	@Override
	protected void onPostExecute(List<String> gone) {
		for (String uri : gone) {
			cache.setCached(uri, false);
			// Back to READY, as after a deletion.
			cache.setStatus(uri, AudioStatus.READY);
		}
		// Cleared before the refresh, so the screen can start another load.
		activity.loadTask = null;
		activity.refreshRunnable.run();
	}
}

package com.lanvilia.fatihseferagic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's details in the background and hands them to its listener.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackInfoTask.TrackInfo>
{
	/** What the screens' track-info listeners are told. */
	interface Listener
	{
		void onTrackInfo(TrackInfo info);

		void onTrackInfoError(String message);
	}

	/**
	 * Fields are null when the source lacks them; in this class only StreamInfoTask sets
	 * shoutcast.
	 */
	static class TrackInfo
	{
		String title;
		String artist;
		String album;
		String year;
		/** A live stream's station details. */
		String shoutcast;
	}

	private final Listener listener;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
	 */
	private String error;

	TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	/** Reads the source; throws to report an error. */
	abstract TrackInfo read(Source source) throws Exception;

	@Override
	protected TrackInfo doInBackground(Source... sources)
	{
		try
		{
			// execute() needs a source; any extra ones are ignored, and none ends in the catch
			// below.
			return read(sources[0]);
		}
		catch (Exception e)
		{
			// Falls back to toString for an exception with no message, so the listener gets some
			// text.
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// A read() that returns null is reported as an error whose message is null.
		if (info != null)
		{
			listener.onTrackInfo(info);
		}
		else
		{
			listener.onTrackInfoError(error);
		}
	}

	/** The title, artist, album and year that a retriever with a data source holds. */
	static TrackInfo fromRetriever(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		// extractMetadata gives null for a key the source lacks.
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}

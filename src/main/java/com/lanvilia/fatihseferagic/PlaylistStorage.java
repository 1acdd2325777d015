/*
 * Moves one Playlist to and from a private app file as a single JSON object holding its settings,
 * current track, a tracks array and savedAtMillis. A save instance is made with the playlist and
 * calls save. A load instance is made empty, calls load to parse the file into json, then calls
 * toPlaylist to build and keep the Playlist. Another thread can watch loading and saving and set
 * cancelReason. A cancelled load leaves json unset, so toPlaylist returns null.
 */
package com.lanvilia.fatihseferagic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back. A
 * file that is not such JSON loads as invalid.
 */
public class PlaylistStorage
{
	/** Set from another thread to stop a load or save; null while none was asked for. */
	volatile CancelReason cancelReason;
	/**
	 * Set by a load that reads the key, or by save to the time it wrote; 0 before either.
	 */
	long savedAtMillis;

	private Playlist playlist;
	private JSONObject json;
	/**
	 * Set when the text or its fields cannot be read, and never cleared.
	 */
	private boolean invalid;
	private volatile boolean loading;
	private volatile boolean saving;

	public PlaylistStorage()
	{
	}

	public PlaylistStorage(Playlist playlist)
	{
		this.playlist = playlist;
	}

	boolean isCancelled()
	{
		return cancelReason != null;
	}

	boolean isInvalid()
	{
		return invalid;
	}

	boolean isLoading()
	{
		return loading;
	}

	boolean isSaving()
	{
		return saving;
	}

	/**
	 * Reads the file; throws FileNotFoundException when there is none.
	 */
	void load(Context ctx, String filename) throws IOException
	{
		loading = true;
		// A missing file throws here, and finally still clears loading.
		try (InputStream in = ctx.openFileInput(filename))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Cancel is checked before each 8192-byte read, so a load stops within one chunk of
			// being asked.
			while (!isCancelled() && (count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
			if (!isCancelled())
			{
				try
				{
					// json is assigned before savedAtMillis is read, so a file lacking that key is
					// marked invalid while json stays set.
					json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
					savedAtMillis = json.getLong("savedAtMillis");
				}
				catch (JSONException e)
				{
					// Only parse errors mark the file invalid; read errors still propagate as
					// IOException.
					invalid = true;
				}
			}
		}
		finally
		{
			loading = false;
		}
	}

	/**
	 * Needs the playlist given to the constructor, and reports JSON errors as IOException.
	 */
	void save(Context ctx, String filename) throws IOException
	{
		saving = true;
		try
		{
			JSONObject out = new JSONObject();
			// With org.json, put with a null value leaves the key out, and toPlaylist's
			// optString(..., null) reads it back as null.
			out.put("id", playlist.getId());
			out.put("name", playlist.getName());
			out.put("title", playlist.getTitle());
			out.put("description", playlist.getDescription());
			out.put("category", playlist.getCategory());
			out.put("imageUrl", playlist.getImageUrl());
			out.put("detailActivityName", playlist.getDetailActivityName());
			// Enums are stored by constant name for valueOf, so renaming a constant makes older
			// files fail to load.
			out.put("loadMode", playlist.getLoadMode().name());
			out.put("playlistMode", playlist.getPlaylistMode().name());
			out.put("repeatMode", playlist.getRepeatMode().name());
			out.put("currentTrack", playlist.getCurrentTrackIndex());
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.size(); i++)
			{
				AudioItem item = playlist.getItem(i);
				JSONObject track = new JSONObject();
				track.put("uri", item.getUri());
				track.put("title", item.getTitle());
				track.put("description", item.getDescription());
				track.put("type", item.getTrackType().name());
				track.put("artist", item.getArtist());
				track.put("album", item.getAlbum());
				track.put("year", item.getYear());
				track.put("date", item.getDate());
				track.put("duration", item.getDuration());
				tracks.put(track);
			}
			out.put("tracks", tracks);
			// The same value goes into the field and the file.
			savedAtMillis = System.currentTimeMillis();
			out.put("savedAtMillis", savedAtMillis);
			// MODE_PRIVATE replaces any earlier file of this name.
			try (OutputStream stream = ctx.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		finally
		{
			saving = false;
		}
	}

	/**
	 * The playlist that was loaded, or the one given to save; null when the file was invalid.
	 */
	Playlist toPlaylist(Context ctx)
	{
		// A loaded instance builds its playlist only once. A save instance returns the playlist it
		// was given.
		if (playlist == null && json != null)
		{
			try
			{
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					// A missing or unknown "type" throws, unlike the optional text fields.
					items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), TrackType.valueOf(track.getString("type")),
							track.optString("artist", null), track.optString("album", null),
							track.optString("year", null), track.optString("date", null),
							track.optInt("duration")));
				}
				// A missing or unknown mode name throws here before playlist is assigned, so the
				// catch marks the file invalid and null is returned.
				playlist = new Playlist(json.optString("id", null), json.optString("name", null),
						json.optString("title", null), json.optString("description", null),
						json.optString("category", null), json.optString("imageUrl", null),
						json.optString("detailActivityName", null),
						PlaylistLoadMode.valueOf(json.getString("loadMode")),
						PlaylistMode.valueOf(json.getString("playlistMode")),
						RepeatMode.valueOf(json.getString("repeatMode")), items);
				// Files without currentTrack give -1.
				playlist.setCurrentTrack(json.optInt("currentTrack", -1));
			}
			catch (JSONException | IllegalArgumentException e)
			{
				invalid = true;
			}
		}
		return playlist;
	}
}

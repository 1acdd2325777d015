/*
 * Keeps one CacheItem per remote uri in insertion order. Entries are created lazily on the first
 * write, while reads fall back to CacheItem.empty() without adding anything. Status changes are
 * pushed to the listener, which is carried neither in the JSON nor in a parcel. The same JSON form
 * serves the file that the cache services read and write and the parcel, so a map sent in an
 * intent is rebuilt through fromJson.
 */
package com.lanvilia.fatihseferagic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache as a map from remote uri to its entry. It is Parcelable so that the saver
 * and loader services can be handed it in intents, and it writes itself as JSON for them.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	/** Shared and never written to: AudioCacheService replaces it before use. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private transient CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * This get-or-create is used by every setter, so writing to an unknown uri adds its entry. It
	 * is synchronized so that two threads cannot both create an entry for the same uri.
	 */
	private synchronized CacheItem entry(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// Reads never add entries, so contains stays false for a uri that has only been asked
		// about.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.lanvilia.fatihseferagic/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress)
	{
		entry(fromUri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fromUri, int progress, AudioStatus status)
	{
		// Progress is stored before the status, so a listener told of the change can already read
		// the new progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	/** Tells the listener when the status changes. */
	@Override
	public void setStatus(String fromUri, AudioStatus status)
	{
		CacheItem item = entry(fromUri);
		if (item.status != status)
		{
			item.status = status;
			// The listener is read once into a local, so a concurrent setListener(null) cannot
			// clear it between the check and the call.
			CacheListener current = listener;
			if (current != null)
			{
				current.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public void setPath(String fromUri, String toPath)
	{
		entry(fromUri).path = toPath;
	}

	@Override
	public void setCached(String fromUri, boolean isCached)
	{
		entry(fromUri).cached = isCached;
	}

	@Override
	public synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).cached;
	}

	@Override
	public int getProgress(String fromUri)
	{
		return getItem(fromUri).progress;
	}

	@Override
	public AudioStatus getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	@Override
	public String getPath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	/** The uri's last path segment, after a hash of the whole uri that keeps names apart. */
	@Override
	public String getFileNameFor(String fromUri)
	{
		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(fromUri.hashCode()) + "_" + name;
	}

	@Override
	public String generatePath(String fromUri)
	{
		return new File(getDirectory(), getFileNameFor(fromUri)).getPath();
	}

	/**
	 * Synchronized so that the map cannot change while it is walked. Each uri maps to an object
	 * holding path, cached, status and progress.
	 */
	synchronized String toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
					.put("status", item.status.name()).put("progress", item.progress));
		}
		return json.toString();
	}

	/**
	 * Each key must hold all four fields. A missing field throws JSONException, and an unknown
	 * status name throws IllegalArgumentException; AudioCacheLoader catches both as a load error.
	 */
	static AudioCacheMap fromJson(String text) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); )
		{
			String uri = uris.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.entry(uri);
			item.path = entry.getString("path");
			item.cached = entry.getBoolean("cached");
			item.status = AudioStatus.valueOf(entry.getString("status"));
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		try
		{
			// The JSON failure is rethrown unchecked because writeToParcel cannot throw checked
			// exceptions.
			out.writeString(toJson());
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				// The parcel holds only the single string that writeToParcel wrote, so reading it
				// mirrors that exactly.
				return fromJson(in.readString());
			}
			catch (JSONException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}

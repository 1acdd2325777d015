package com.lanvilia.fatihseferagic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It rides in intents and bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;
	private final String artist;
	private final String album;
	private final String year;
	private final String date;
	/** In seconds; 0 when unknown. */
	private final int duration;

	public AudioItem(String uri, String title, String description, TrackType trackType,
					 String artist, String album, String year, String date, int duration)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.date = date;
		this.duration = duration;
	}

	/**
	 * Two items are the same track when both are null or both have the same uri.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		// TextUtils.equals treats two null uris as equal, so two items with no uri count as the
		// same track.
		return a == b || (a != null && b != null && TextUtils.equals(a.uri, b.uri));
	}

	public String getUri() { return uri; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public TrackType getTrackType() { return trackType; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getYear() { return year; }
	public String getDate() { return date; }
	public int getDuration() { return duration; }

	/** A file bundled in the app's assets, under the playlist's folder. */
	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	public boolean isLocalFile()
	{
		return trackType == TrackType.LOCAL_FILE;
	}

	/** Reached over the network: a remote file, a live stream or a feed. */
	public boolean isRemote()
	{
		return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM
				|| trackType == TrackType.FEED;
	}

	/** Only remote files can be downloaded to the cache; a live stream never ends. */
	public boolean isDownloadable()
	{
		return trackType == TrackType.REMOTE_FILE;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The reads in createFromParcel must follow this exact order and these types.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// Written by name and read back with valueOf, so trackType must not be null and must name
		// a TrackType constant.
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(date);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readInt());
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

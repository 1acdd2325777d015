package com.lanvilia.fatihseferagic;

/**
 * The kind of a track, as named in the track_types arrays. A FEED entry is a podcast feed that
 * the playlist manager expands into its episodes.
 */
public enum TrackType
{
	/**
	 * Named in resource arrays and saved files, so renaming breaks both.
	 */
	ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, FEED;

	public boolean isLiveStream()
	{
		return this == LIVE_STREAM;
	}
}

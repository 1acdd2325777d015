package com.lanvilia.fatihseferagic;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and a repeat mode. Its name has
 * the form "folder/name"; the folder is where its bundled assets are.
 */
public class Playlist
{
	private final String id;
	private final String name;
	private final String title;
	private final String description;
	private final String category;
	private final String imageUrl;
	private final String detailActivityName;
	private final PlaylistLoadMode loadMode;
	private final List<AudioItem> tracks;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * -1 until a track is chosen. From -1, next() starts at the first track in play order.
	 */
	private int currentTrack = -1;
	/** The track indexes in shuffled order; made when shuffle is first used. */
	private int[] shuffleOrder;

	Playlist(String id, String name, String title, String description, String category,
			 String imageUrl, String detailActivityName, PlaylistLoadMode loadMode,
			 PlaylistMode playlistMode, RepeatMode repeatMode, List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		this.title = title;
		this.description = description;
		this.category = category;
		this.imageUrl = imageUrl;
		this.detailActivityName = detailActivityName;
		this.loadMode = loadMode;
		// Copied, so later changes to the caller's list do not reach the playlist.
		this.tracks = new ArrayList<>(tracks);
		this.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
		// Goes through the setter, so a playlist made in SHUFFLE gets its order at once.
		setPlaylistMode(playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL);
	}

	/**
	 * A memory barrier: playlists are built on the playlist managers' worker threads and read on
	 * the main thread, so callers sync before comparing them.
	 */
	static synchronized void sync()
	{
	}

	/**
	 * Whether the track types array names a feed to expand, with a file to fetch it from.
	 */
	static boolean isExpandable(Context ctx, int typesRes, int filesRes)
	{
		String[] types = ctx.getResources().getStringArray(typesRes);
		String[] files = ctx.getResources().getStringArray(filesRes);
		// The arrays are paired by index. Extra entries in the longer one are ignored.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TrackType.FEED.name().equals(types[i]) && files[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/** The same playlist object. */
	boolean sameAs(Playlist other)
	{
		return this == other;
	}

	/** The same playlist, possibly another copy of it: the ids are equal. */
	boolean matches(Playlist other)
	{
		// Two playlists with null ids match.
		return other != null && TextUtils.equals(id, other.id);
	}

	String getId() { return id; }
	String getName() { return name; }
	String getTitle() { return title; }
	String getDescription() { return description; }
	String getCategory() { return category; }
	String getImageUrl() { return imageUrl; }
	String getDetailActivityName() { return detailActivityName; }
	PlaylistLoadMode getLoadMode() { return loadMode; }

	/** The part of the name before its last '/', or "". */
	String getFolder()
	{
		int slash = name != null ? name.lastIndexOf('/') : -1;
		// "a/b/c" gives "a/b". "/x" and a name without a slash give "".
		return slash > 0 ? name.substring(0, slash) : "";
	}

	int size()
	{
		return tracks.size();
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < tracks.size();
	}

	/** Null for an index out of range. */
	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	String getTrackUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	int indexOf(AudioItem item)
	{
		return tracks.indexOf(item);
	}

	int indexOfUri(String uri)
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			// The first match wins. A null uri matches a track with a null uri.
			if (TextUtils.equals(uri, tracks.get(i).getUri()))
			{
				return i;
			}
		}
		return -1;
	}

	int getCurrentTrackIndex()
	{
		return currentTrack;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentTrack);
	}

	void setCurrentTrack(int index)
	{
		currentTrack = index;
	}

	boolean isCurrentTrack(int index)
	{
		// -1 is never current, even while no track is chosen.
		return index != -1 && index == currentTrack;
	}

	PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
	}

	PlaylistMode getPlaylistMode()
	{
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode mode)
	{
		playlistMode = mode;
		// Once made, the order is kept across mode changes. Only reshuffle() replaces it.
		if (mode == PlaylistMode.SHUFFLE && shuffleOrder == null)
		{
			reshuffle();
		}
	}

	RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode)
	{
		repeatMode = mode;
	}

	/** Makes a new shuffle order. */
	void reshuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < tracks.size(); i++)
		{
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++)
		{
			shuffleOrder[i] = order.get(i);
		}
	}

	boolean hasSameShuffleOrder(Playlist other)
	{
		// True also when neither has a shuffle order.
		return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
	}

	/**
	 * Moves to the next track in play order and returns it, or -1 when a track ends at the end of
	 * the list without repeat. At a track's end ONE_TRACK stays on it and ALL_TRACKS wraps; the
	 * user's own next always wraps.
	 */
	int next(AdvanceReason reason)
	{
		if (tracks.isEmpty())
		{
			return -1;
		}
		// ONE_TRACK holds only at a track's end. The user's next moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack))
		{
			return currentTrack;
		}
		// Example: with no current track the position is -1 + 1 = 0.
		int position = orderPosition(currentTrack) + 1;
		// Example: with 5 tracks, position 4 + 1 = 5 wraps to 0, or gives -1 under the rule below.
		if (position >= tracks.size())
		{
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
			{
				// Returns without moving the current track.
				return -1;
			}
			position = 0;
		}
		currentTrack = trackAt(position);
		return currentTrack;
	}

	/** Moves to the previous track in play order, wrapping to the last, and returns it. */
	int previous()
	{
		if (tracks.isEmpty())
		{
			return -1;
		}
		// From no current track, -1 - 1 = -2 wraps to the last position.
		int position = orderPosition(currentTrack) - 1;
		if (position < 0)
		{
			position = tracks.size() - 1;
		}
		currentTrack = trackAt(position);
		return currentTrack;
	}

	private int orderPosition(int track)
	{
		if (!isValidIndex(track))
		{
			return -1;
		}
		// Without a shuffle order, shuffle falls back to list order.
		if (playlistMode == PlaylistMode.SHUFFLE && shuffleOrder != null)
		{
			for (int i = 0; i < shuffleOrder.length; i++)
			{
				if (shuffleOrder[i] == track)
				{
					return i;
				}
			}
		}
		// A track missing from the shuffle order falls back to its own index.
		return track;
	}

	private int trackAt(int position)
	{
		return playlistMode == PlaylistMode.SHUFFLE && shuffleOrder != null ? shuffleOrder[position] : position;
	}
}

/*
 * Turns four parallel string arrays (files, titles, descriptions, types) and a set of playlist
 * settings into a Playlist. Each FEED entry becomes one REMOTE_FILE track for every RSS item that
 * has an enclosure. The setters are chained first, then build is called once. It walks the arrays
 * in order on the caller's thread and makes the network reads for feeds there. The running,
 * finished and cancelled flags and the connection field are volatile, so another thread can poll
 * the state or call cancel, and build then returns null instead of a playlist.
 */
package com.lanvilia.fatihseferagic;

import android.content.Context;
import android.content.res.Resources;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds a {@link Playlist}. The screens give it their track arrays by resource id; the playlist
 * managers give it the arrays themselves. Each FEED entry is fetched and read, and becomes one
 * track for each episode of the feed.
 */
public class PlaylistBuilder
{
	private String id;
	private String name;
	private String title;
	private String description;
	private String category;
	private String imageUrl;
	private String detailActivityName;
	private PlaylistLoadMode loadMode = PlaylistLoadMode.MANUAL;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Empty by default, so building without tracks gives a playlist with no items rather than
	 * failing.
	 */
	private String[] files = new String[0];
	private String[] titles = new String[0];
	private String[] descriptions = new String[0];
	private String[] types = new String[0];

	/**
	 * running is true only while build runs, and finished is set once build ends on any path; with
	 * cancelled they decide isPending.
	 */
	private volatile boolean running;
	private volatile boolean finished;
	private volatile boolean cancelled;
	/**
	 * The feed request in progress, or null between feeds; cancel reads it from another thread.
	 */
	private volatile HttpURLConnection connection;

	public PlaylistBuilder(Context ctx)
	{
	}

	public PlaylistBuilder(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/** Names the playlist; the name is its id as well. */
	PlaylistBuilder setName(String name)
	{
		this.id = name;
		this.name = name;
		return this;
	}

	PlaylistBuilder setTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
	{
		Resources resources = ctx.getResources();
		return withTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
	}

	PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode)
	{
		this.loadMode = loadMode;
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode)
	{
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistBuilder setDetailActivityName(String detailActivityName)
	{
		this.detailActivityName = detailActivityName;
		return this;
	}

	PlaylistBuilder withTitle(String title)
	{
		this.title = title;
		return this;
	}

	PlaylistBuilder withDescription(String description)
	{
		this.description = description;
		return this;
	}

	PlaylistBuilder withCategory(String category)
	{
		this.category = category;
		return this;
	}

	PlaylistBuilder withImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
		return this;
	}

	/**
	 * Kept as given. build reads types[i] for every index of files, while a shorter titles or
	 * descriptions array gives empty text.
	 */
	PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	boolean isPending()
	{
		return !running && !finished && !cancelled;
	}

	boolean isRunning()
	{
		return running;
	}

	boolean isCancelled()
	{
		return cancelled;
	}

	/** Stops a build in progress, closing the feed it is reading. */
	void cancel()
	{
		cancelled = true;
		// Read once into a local, so readFeed clearing the field between the null check and
		// disconnect cannot matter.
		HttpURLConnection open = connection;
		if (open != null)
		{
			open.disconnect();
		}
	}

	/**
	 * Returns the playlist, or null when it was cancelled or a feed could not be read.
	 */
	Playlist build()
	{
		running = true;
		try
		{
			List<AudioItem> tracks = new ArrayList<>();
			// Checked before each entry, so a cancel takes effect at the next entry at the latest.
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				// valueOf throws for a name that is not a TrackType constant, and the catch below
				// then makes the whole build return null.
				TrackType type = TrackType.valueOf(types[i]);
				if (type == TrackType.FEED)
				{
					// A feed adds as many tracks as it has episodes, so playlist positions stop
					// matching array indexes after the first feed.
					tracks.addAll(readFeed(files[i]));
				}
				else
				{
					tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type,
							null, null, null, null, 0));
				}
			}
			// A cancel during the last entry still gives null, not a partial playlist.
			if (cancelled)
			{
				return null;
			}
			return new Playlist(id, name, title, description, category, imageUrl, detailActivityName,
					loadMode, playlistMode, repeatMode, tracks);
		}
		catch (Exception e)
		{
			// One failing feed or bad type drops the whole playlist.
			e.printStackTrace();
			return null;
		}
		finally
		{
			running = false;
			finished = true;
		}
	}

	private static String entry(String[] values, int index)
	{
		// For example, titles of length 2 at index 3 gives "".
		return index < values.length ? values[index] : "";
	}

	/**
	 * Reads an RSS feed: each item with an enclosure is an episode.
	 */
	private List<AudioItem> readFeed(String feedUrl) throws Exception
	{
		HttpURLConnection open = (HttpURLConnection) new URL(feedUrl).openConnection();
		// Published before the request is sent, so cancel can disconnect it while it waits for a
		// reply.
		connection = open;
		try
		{
			if (open.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + open.getResponseCode() + " for " + feedUrl);
			}
			Document document;
			try (InputStream in = open.getInputStream())
			{
				// The default factory is not namespace aware, so "itunes:duration" below is
				// matched by its literal prefixed name.
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			List<AudioItem> episodes = new ArrayList<>();
			NodeList items = document.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++)
			{
				Element item = (Element) items.item(i);
				NodeList enclosures = item.getElementsByTagName("enclosure");
				// Items without an enclosure are skipped, and only the first enclosure is used.
				if (enclosures.getLength() > 0)
				{
					episodes.add(new AudioItem(((Element) enclosures.item(0)).getAttribute("url"),
							text(item, "title"), text(item, "description"), TrackType.REMOTE_FILE,
							null, null, null, text(item, "pubDate"),
							parseDuration(text(item, "itunes:duration"))));
				}
			}
			return episodes;
		}
		finally
		{
			// Cleared before disconnecting, so a later cancel finds no connection to close.
			connection = null;
			open.disconnect();
		}
	}

	private static String text(Element parent, String tag)
	{
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	/**
	 * "1:02:03", "2:03" or "123" in seconds; 0 when missing or unreadable.
	 */
	static int parseDuration(String text)
	{
		// Each part shifts the total by 60: "1:02:03" gives 1, then 62, then 3723; "2:03" gives
		// 123.
		int seconds = 0;
		if (text != null && text.length() > 0)
		{
			try
			{
				for (String part : text.split(":"))
				{
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			}
			catch (NumberFormatException e)
			{
				// Any unreadable part, such as the empty one in "1::2", makes the whole result 0.
				seconds = 0;
			}
		}
		return seconds;
	}
}

/*
 * Sends one GET to the stream URL with Icy-MetaData set to 1. On a 200 reply it builds TrackInfo
 * from the ICY reply headers only, and disconnects without reading the body.
 */
package com.lanvilia.fatihseferagic;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a live stream's station details from its reply headers.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
	public StreamInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	TrackInfo read(String uri) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setRequestProperty("Icy-MetaData", "1");
		try
		{
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			TrackInfo info = new TrackInfo();
			info.title = connection.getHeaderField("icy-name");
			List<String> details = new ArrayList<>();
			for (String header : new String[] { "icy-description", "icy-genre" })
			{
				String value = connection.getHeaderField(header);
				if (value != null && value.length() > 0)
				{
					details.add(value);
				}
			}
			String bitrate = connection.getHeaderField("icy-br");
			if (bitrate != null && bitrate.length() > 0)
			{
				details.add(bitrate + " kbps");
			}
			// For example, description "Talks and recitation", genre "Spoken" and bitrate "64"
			// give "Talks and recitation, Spoken, 64 kbps"; with no headers it is "".
			info.shoutcast = TextUtils.join(", ", details);
			return info;
		}
		finally
		{
			connection.disconnect();
		}
	}
}

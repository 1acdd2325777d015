package com.lanvilia.fatihseferagic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the details of a file, or of a remote file by its URL.
 */
public class FileInfoTask extends TrackInfoTask<String>
{
	public FileInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	TrackInfo read(String uri) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// http and https use the overload with a header map. Anything else is treated as a
			// local path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uri);
			}
			return fromRetriever(retriever);
		}
		finally
		{
			// Released even when reading throws.
			retriever.release();
		}
	}
}

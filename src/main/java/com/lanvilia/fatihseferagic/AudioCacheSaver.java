/*
 * Serializes the map to JSON as UTF-8 bytes, writes them into the named private file in place of
 * its old contents, and broadcasts an action ending in SAVED, ERROR or CANCELLED with the
 * filename. A missing map or a failed write leaves the result at ERROR.
 */
package com.lanvilia.fatihseferagic;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that comes in AUDIO_CACHE to FILENAME in the app's files.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST = "com.lanvilia.fatihseferagic.AudioCacheSaver.broadcast.";
	private static final String EXTRA = "com.lanvilia.fatihseferagic.extra.";

	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		String result = "ERROR";
		// Cancellation is checked only once, before writing, so a cancel that arrives during the
		// write neither stops it nor changes the result.
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		// Only the filename is sent back, not the map, so receivers match the result to their
		// request by filename.
		sendBroadcast(broadcast);
	}
}

/*
 * Runs on the IntentService worker thread: reads the named file fully into memory, parses it as
 * JSON into an AudioCacheMap, and broadcasts an action ending in LOADED, ERROR or CANCELLED,
 * always with the filename. The map is attached only when the result is LOADED. Destroying the
 * service sets the cancelled flag, which is checked once, after reading, to pick the result.
 */
package com.lanvilia.fatihseferagic;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map from FILENAME in the app's files and sends it back in AUDIO_CACHE. A file
 * not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST = "com.lanvilia.fatihseferagic.AudioCacheLoader.broadcast.";
	private static final String EXTRA = "com.lanvilia.fatihseferagic.extra.";

	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		AudioCacheMap map = null;
		try (InputStream in = openFileInput(filename))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
			// Decoding as UTF-8 matches the bytes AudioCacheSaver writes.
			map = AudioCacheMap.fromJson(bytes.toString(StandardCharsets.UTF_8.name()));
		}
		catch (FileNotFoundException e)
		{
			map = new AudioCacheMap();
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		// Cancellation wins even when the map parsed. A read or parse failure leaves map null,
		// which gives ERROR, while a missing file gives LOADED with an empty map.
		String result = cancelled ? "CANCELLED" : map != null ? "LOADED" : "ERROR";
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		if (map != null && !cancelled)
		{
			broadcast.putExtra(EXTRA + "AUDIO_CACHE", map);
		}
		sendBroadcast(broadcast);
	}
}

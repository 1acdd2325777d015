/*
 * Downloads one remote file per queued intent on the IntentService worker thread, writing to
 * TO_PATH plus ".part" and renaming on success, and reports each stage in a broadcast carrying
 * FROM_URI. A CANCEL intent is handled on the main thread in onStartCommand instead of being
 * queued; it adds its uri to a concurrent set that the copy loop checks between reads. That set is
 * the only state the two threads share. Each download goes through an existing-file check, the
 * HTTP status and MIME checks, then DOWNLOADING and throttled PROGRESS, and ends with CANCELLED,
 * DOWNLOADED or ERROR.
 */
package com.lanvilia.fatihseferagic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time, and tells AudioCacheService and the
 * screens how it goes. A CANCEL intent jumps the queue and stops the running download of its uri.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.lanvilia.fatihseferagic.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.lanvilia.fatihseferagic.FileDownloader.broadcast.";
	private static final String EXTRA = "com.lanvilia.fatihseferagic.extra.";
	/**
	 * At most one PROGRESS per 100 ms while copying, plus a final one.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 100;

	/**
	 * Written on the main thread and read on the worker thread, hence a concurrent set.
	 */
	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Not passed to super, so a cancel does not wait in the queue behind the download it is
		// meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null)
			{
				cancelledUris.add(fromUri);
			}
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		// Forgets any cancel that arrived before this intent's turn, so only a cancel during the
		// transfer stops it.
		cancelledUris.remove(fromUri);
		File target = new File(toPath);
		// Without OVERWRITE, an existing file is reported DOWNLOADED at once, with no network
		// request.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists())
		{
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}
		HttpURLConnection connection = null;
		// Bytes go to the part file so that the target only ever appears complete.
		File part = new File(toPath + ".part");
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 is reported as an error before the part file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				broadcastError(fromUri, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// E.g. "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing header becomes "",
			// which is compared too.
			type = type != null ? type.split(";")[0].trim() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type))
			{
				broadcastError(fromUri, getString(R.string.error_unacceptable_content_type, type));
				return;
			}

			Intent downloading = broadcast("DOWNLOADING", fromUri);
			downloading.putExtra(EXTRA + "TO_PATH", toPath);
			sendBroadcast(downloading);

			// -1 when the server sends no length; broadcastProgress reports that as 0.
			long total = connection.getContentLengthLong();
			long received = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Checked after each read, so a cancel takes effect at the next buffer, and
					// the chunk just read is not written.
					if (cancelledUris.contains(fromUri))
					{
						break;
					}
					out.write(buffer, 0, count);
					received += count;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always sends a PROGRESS.
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgress = now;
						broadcastProgress(fromUri, received, total);
					}
				}
			}
			// remove both tests and clears the flag; the partial file is deleted and CANCELLED is
			// sent instead of DOWNLOADED.
			if (cancelledUris.remove(fromUri))
			{
				part.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
				return;
			}
			// Sent whatever the throttle says, so receivers see the final byte count.
			broadcastProgress(fromUri, received, total);
			// A failed rename goes through the IOException path, which deletes the part file and
			// broadcasts ERROR.
			if (!part.renameTo(target))
			{
				throw new IOException("Could not write " + toPath);
			}
			broadcastDownloaded(fromUri, toPath, autoplay);
		}
		catch (IOException e)
		{
			part.delete();
			broadcastError(fromUri, e.getMessage());
		}
		finally
		{
			// Runs on every return path, including the early error returns.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private Intent broadcast(String name, String fromUri)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		return intent;
	}

	private void broadcastProgress(String fromUri, long received, long total)
	{
		Intent intent = broadcast("PROGRESS", fromUri);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", received);
		intent.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0L));
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		Intent intent = broadcast("DOWNLOADED", fromUri);
		intent.putExtra(EXTRA + "TO_PATH", toPath);
		intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message)
	{
		Intent intent = broadcast("ERROR", fromUri);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}

/*
 * Handles each intent on IntentService's worker thread. It reads an AudioItem, an optional asset
 * folder and a ringtone type from extras named with PREFIX. It then inserts a media store audio
 * row in the alarms, notifications or ringtones folder, copies the track's bytes into it, and
 * makes it the default for that type. Any IOException or RuntimeException becomes an ERROR
 * broadcast with its message; otherwise RINGTONE_SET is sent with the type.
 */
package com.lanvilia.fatihseferagic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Adds a track's audio to the media store, in the shared folder for its kind of sound, and makes
 * it the default sound of RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Both the extras and the broadcast actions use this prefix, so senders and receivers must
	 * match it exactly.
	 */
	private static final String PREFIX = "com.lanvilia.fatihseferagic.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the sound is set as the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			String uri = item.getUri();
			// Keeps the text after the last slash, for example "episodes/2.wav" gives "2.wav"; a
			// uri without a slash is kept whole.
			String name = uri.substring(uri.lastIndexOf('/') + 1);
			// Guessed from the extension; when none is known, audio/mpeg is used.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound == null)
			{
				// The message is the app's own string, and the catch below forwards it.
				throw new IOException(getString(R.string.error_media_store));
			}
			try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(sound))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			// Set only after the copy has completed and both streams are closed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = new Intent(PREFIX + "RINGTONE_SET");
			result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		}
		catch (IOException | RuntimeException e)
		{
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		// Intent filters must list CATEGORY_DEFAULT to receive these broadcasts.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// With folder "audio" and uri "chime.mp3" the asset opened is "audio/chime.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
		}
		// Any track that is neither an asset nor remote is read as a file path.
		return item.isRemote() ? new URL(item.getUri()).openStream() : new FileInputStream(item.getUri());
	}
}

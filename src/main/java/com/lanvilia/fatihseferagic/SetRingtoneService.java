package com.lanvilia.fatihseferagic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's audio to external storage, adds it to the media store and makes it the
 * default sound of RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService
{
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
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			String uri = item.getUri();
			File file = new File(dir, uri.substring(uri.lastIndexOf('/') + 1));
			try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = new Intent(PREFIX + "RINGTONE_SET");
			result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		}
		catch (IOException | RuntimeException e)
		{
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
		}
		return item.isRemote() ? new URL(item.getUri()).openStream() : new FileInputStream(item.getUri());
	}
}

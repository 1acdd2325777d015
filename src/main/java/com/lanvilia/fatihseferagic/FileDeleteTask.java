package com.lanvilia.fatihseferagic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then hands the result to its callback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. The result is false also when there was no file.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}

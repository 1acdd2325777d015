package com.lanvilia.fatihseferagic;

/**
 * Once a cached file is deleted, marks its entry not cached and broadcasts DELETED.
 */
public class DeleteCallback
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	public DeleteCallback(AudioCacheService service, String fromUri, String filePath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted)
	{
		// Runs on the main thread, from FileDeleteTask.onPostExecute.
		if (deleted)
		{
			service.setCached(fromUri, false);
			service.setStatus(fromUri, AudioStatus.READY);
			service.broadcastDeleted(fromUri, filePath);
		}
		else
		{
			// On failure the entry stays as it was.
			service.broadcastErrorMessage(fromUri, service.getString(R.string.error_could_not_delete, filePath));
		}
	}
}

package com.lanvilia.fatihseferagic;

import android.content.Context;

/**
 * The download and playback status of one entry of the audio cache.
 */
public enum AudioStatus
{
	/**
	 * Resource 0 marks "no label" for getLabel.
	 */
	NONE(0),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	READY(R.string.status_ready),
	CANCELLED(R.string.status_cancelled),
	ERROR(R.string.status_error),
	PLAYING(R.string.status_playing),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped),
	STREAMING(R.string.status_streaming);

	private final int labelRes;

	AudioStatus(int labelRes)
	{
		this.labelRes = labelRes;
	}

	/**
	 * The text shown for this status; NONE has none.
	 */
	public String getLabel(Context ctx)
	{
		// Resource 0 gives an empty label without a lookup.
		return labelRes == 0 ? "" : ctx.getString(labelRes);
	}
}

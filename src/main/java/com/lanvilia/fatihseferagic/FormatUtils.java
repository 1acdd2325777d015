package com.lanvilia.fatihseferagic;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and byte counts as the screens show them.
 */
public final class FormatUtils
{
	private FormatUtils()
	{
	}

	/** "m:ss", or "h:mm:ss" from an hour on. */
	static String formatTime(int millis)
	{
		// Negative values show as "0:00". Example: 3723000 ms is 3723 s, which shows as "1:02:03".
		return formatDuration(Math.max(millis, 0) / 1000);
	}

	static String formatDuration(int seconds)
	{
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** The format with the byte counts in short form, as "Downloading 1.2 MB of 3.4 MB". */
	static String formatDownloadProgress(Context ctx, long progressBytes, long totalBytes, String format)
	{
		// The format takes two string arguments: the progress, then the total.
		return String.format(format, Formatter.formatShortFileSize(ctx, progressBytes),
				Formatter.formatShortFileSize(ctx, totalBytes));
	}

	static String formatDownloadedBytes(Context ctx, long bytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(ctx, bytes));
	}

	/** Kilobytes, which an int progress bar can hold. */
	static int toProgressValue(long bytes)
	{
		// Example: 3500000 bytes gives 3417. An int holds about 2 TB this way.
		return (int) (bytes / 1024);
	}
}

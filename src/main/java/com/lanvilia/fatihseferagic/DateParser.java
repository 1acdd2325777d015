package com.lanvilia.fatihseferagic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds give: RFC 822 ("Mon, 02 Nov 2026 18:00:00 +0000"), with or without the
 * day name and seconds, or an ISO date. Returns null for anything else.
 */
public final class DateParser
{
	/**
	 * Tried in this order, and the first that parses wins. A format can match the start of longer
	 * text, so the longer patterns come first.
	 */
	private static final String[] FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z",
		"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"
	};

	private DateParser()
	{
	}

	static Date parse(String text)
	{
		if (text != null)
		{
			for (String format : FORMATS)
			{
				try
				{
					// A new formatter for each try, as SimpleDateFormat keeps state between calls.
					// Locale.US parses English day and month names whatever the device's language.
					return new SimpleDateFormat(format, Locale.US).parse(text.trim());
				}
				catch (ParseException e)
				{
					// try the next format
				}
			}
		}
		return null;
	}
}

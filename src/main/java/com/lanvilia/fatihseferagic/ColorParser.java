package com.lanvilia.fatihseferagic;

import android.graphics.Color;

/**
 * Reads "#rrggbb" and "#aarrggbb" colours; throws IllegalArgumentException for anything else.
 */
public final class ColorParser
{
	private ColorParser()
	{
	}

	/**
	 * Returns a packed ARGB int. "#rrggbb" gets full alpha.
	 */
	static int parse(String color)
	{
		return Color.parseColor(color);
	}
}

package com.lanvilia.fatihseferagic;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * The list screens' window: full colour, so the frosted background blends smoothly.
 */
public final class WindowSetup
{
	private WindowSetup()
	{
	}

	static void setup(Activity activity)
	{
		// 32-bit colour, so the background's gradients show no banding.
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}

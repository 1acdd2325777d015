package com.lanvilia.fatihseferagic;

import android.content.Context;

/**
 * Looks up the label a screen shows for a name, in the app's strings.
 */
public class LabelHelper
{
	/** The string resource of that name, or the name itself when there is none. */
	String getLabel(Context ctx, String name)
	{
		// getIdentifier returns 0 when there is no string of that name.
		int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
		return id != 0 ? ctx.getString(id) : name;
	}
}

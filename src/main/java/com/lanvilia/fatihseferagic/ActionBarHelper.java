package com.lanvilia.fatihseferagic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' shared action bar set-up and menu items.
 */
public final class ActionBarHelper
{
	/** The action bar's colour for each theme style. */
	private static final int[] BAR_COLORS = { 0xff263238 };

	/**
	 * Only static helpers; the class is never instantiated.
	 */
	private ActionBarHelper()
	{
	}

	/** The app has one theme style. */
	static int getThemeStyle(Context ctx)
	{
		return 0;
	}

	static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp)
	{
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void setTitle(ActionBar actionBar, String title)
	{
		actionBar.setTitle(title);
	}

	/** Shows the title, an up button when asked, and the label beneath the title. */
	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String label)
	{
		setDisplayOptions(actionBar, true, homeAsUp);
		actionBar.setSubtitle(label);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeStyle)
	{
		updateTheme(actionBar, themeStyle);
	}

	static void updateTheme(ActionBar actionBar, int themeStyle)
	{
		// A null bar or a style outside 0 to BAR_COLORS.length - 1 leaves the background as it
		// was; with one colour, only style 0 applies.
		if (actionBar != null && themeStyle >= 0 && themeStyle < BAR_COLORS.length)
		{
			actionBar.setBackgroundDrawable(new ColorDrawable(BAR_COLORS[themeStyle]));
		}
	}

	static String getAppTitle(Context ctx, int themeStyle)
	{
		return ctx.getString(R.string.app_name);
	}

	/** The label of the screen at the index of activity_000_classes. */
	static String getActivityTitle(Context ctx, int index)
	{
		String[] classes = ctx.getResources().getStringArray(R.array.activity_000_classes);
		try
		{
			PackageManager pm = ctx.getPackageManager();
			// Each array entry is a class name relative to the package, so an entry "Main" names
			// the activity <package>.Main.
			return pm.getActivityInfo(new ComponentName(ctx, ctx.getPackageName() + "." + classes[index]), 0)
					.loadLabel(pm).toString();
		}
		catch (PackageManager.NameNotFoundException | ArrayIndexOutOfBoundsException e)
		{
			// An index outside the array, or a class the package manager does not know, falls back
			// to the app name.
			return ctx.getString(R.string.app_name);
		}
	}

	/** Adds the preferences item where a screen offers it. */
	static void addOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences)
	{
		// The findItem check keeps repeated menu creation from adding the preferences item twice.
		if (showPreferences && menu.findItem(R.id.preferences) == null)
		{
			menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.preferences);
		}
	}

	/** The up button closes the screen. */
	static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			activity.finish();
			return true;
		}
		// Any other item returns false, so the caller still handles it.
		return false;
	}
}

/*
 * Presents the app's settings from the podcast_prefs resource under an action bar showing the app
 * title, and offers a static lookup of the stored default play mode. While the screen is resumed,
 * it listens for preference changes and rewrites each list preference's summary to its chosen
 * entry. onResume sets the play-mode summary first because no change event fires for the value
 * already stored. onPause removes the listener again, so it is active only in the foreground.
 */
package com.lanvilia.fatihseferagic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
							    implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference listPreference;

	public static PlayMode getDefaultPlayMode(Context ctx)
	{
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (null != prefs)
		{
			// Falls back to STREAM when the key is absent; a stored string that names no PlayMode
			// constant makes valueOf throw IllegalArgumentException.
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
														playMode.name()));
		}
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);

		// Set up the action bar with the app title
		final ActionBar actionBar = getSupportActionBar();
		if (null != actionBar)
		{
			ActionBarHelper.setDisplayOptions(actionBar, true, false);

			// Show the app title
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}

		listPreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Setup the initial values
		listPreference.setSummary(listPreference.getEntry().toString());

		// Set up a listener whenever a key changes             
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (null != prefs)
		{
			// Registered on every resume and unregistered on pause.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Keys not on this screen give null, which fails the instanceof test, so only list
		// preferences get their summary refreshed.
		Preference pref = findPreference(key);
	    if (pref instanceof ListPreference)
	    {
	    	ListPreference listPref = (ListPreference) pref;
	    	pref.setSummary(listPref.getEntry());
	    }
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		ActivityHelper.handleStop(this);
	}
}

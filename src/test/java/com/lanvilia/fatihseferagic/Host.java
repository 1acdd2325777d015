package com.lanvilia.fatihseferagic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The host's part that Robolectric leaves to tests: waiting for what services do on their own
 * threads.
 */
final class Host
{
	private Host()
	{
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static final Set<Intent> awaited = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Runs the main looper until a broadcast of the action that no earlier call returned has been
	 * sent, and returns it; fails after ten seconds.
	 */
	static Intent awaitBroadcast(String action)
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent sent : new ArrayList<>(shadowOf(app()).getBroadcastIntents()))
			{
				if (action.equals(sent.getAction()) && awaited.add(sent))
				{
					return sent;
				}
			}
			pause(20);
		}
		throw new AssertionError("no broadcast " + action);
	}

	static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}

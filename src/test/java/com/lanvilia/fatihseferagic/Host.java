package com.lanvilia.fatihseferagic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to tests: it hands started intents to the services,
 * connects bound clients to them, and waits for what the services do on their own threads.
 */
final class Host
{
	/** The actions the app binds its services with. */
	private static final String[] BIND_ACTIONS = {
		"com.lanvilia.fatihseferagic.AudioCache.action.START",
		"com.lanvilia.fatihseferagic.audio.action.START",
		"com.lanvilia.fatihseferagic.audio.action.PLAY",
	};
	/**
	 * Keyed by class name, and only valid for the application in servicesApp.
	 */
	private static final Map<String, Service> services = new HashMap<>();
	private static Application servicesApp;
	private static int startId;

	private Host()
	{
	}

	/** The one running instance of the service class, created on first use. */
	static synchronized <T extends Service> T service(Class<T> serviceClass)
	{
		// Each test gets a new application; dropping the old instances keeps one test's services
		// out of the next.
		if (servicesApp != app())
		{
			services.clear();
			servicesApp = app();
		}
		Service service = services.get(serviceClass.getName());
		if (service == null)
		{
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
			ComponentName component = new ComponentName(app(), serviceClass);
			// One binder, registered for every bind action, so any bindService the app makes
			// connects to this same instance.
			IBinder binder = service.onBind(new Intent(app(), serviceClass));
			for (String action : BIND_ACTIONS)
			{
				shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
						new Intent(action, null, app(), serviceClass), component, binder);
			}
		}
		return serviceClass.cast(service);
	}

	/** Hands each intent the app started to its service, as the system would. */
	@SuppressWarnings("unchecked")
	static void runServices()
	{
		Intent intent;
		// Loops until none are left, since a service may start others while handling an intent.
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
		{
			try
			{
				Class<? extends Service> serviceClass =
						(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Start ids rise across all tests, as the field is static.
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper and the started services once. */
	static void idle()
	{
		// Services run on both sides of the looper, because looper tasks can start services too.
		runServices();
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Compared by identity, so each sent broadcast is returned once even if another is equal to
	 * it.
	 */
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
			idle();
			// Iterates a copy, as service threads may send broadcasts while the loop runs.
			for (Intent sent : new ArrayList<>(shadowOf(app()).getBroadcastIntents()))
			{
				if (action.equals(sent.getAction()) && awaited.add(sent))
				{
					return sent;
				}
			}
			// A wall-clock sleep lets service threads progress; looper time is not advanced here.
			pause(20);
		}
		throw new AssertionError("no broadcast " + action);
	}

	/** The last broadcast of the action sent so far, whether or not it was awaited. */
	static Intent lastBroadcastFor(String action)
	{
		Intent last = null;
		for (Intent sent : new ArrayList<>(shadowOf(app()).getBroadcastIntents()))
		{
			if (action.equals(sent.getAction()))
			{
				last = sent;
				// Marked as awaited so a later awaitBroadcast skips this one and every earlier
				// one.
				awaited.add(sent);
			}
		}
		return last;
	}

	/** Runs the main looper and the services until the condition holds; fails after ten seconds. */
	static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		// Returns at once without idling if the condition already holds.
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			idle();
			pause(20);
		}
	}

	/** Builds the menu a long press on the list row shows, as the framework does. */
	static ContextMenu contextMenu(Activity activity, ListView list, int position)
	{
		ContextMenu menu = new ContextMenuBuilder(activity);
		// The position serves as both row position and id in the menu info.
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
		return menu;
	}

	/** The context menu's item of the group, or null. */
	static MenuItem item(ContextMenu menu, int group)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return menu.getItem(i);
			}
		}
		return null;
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

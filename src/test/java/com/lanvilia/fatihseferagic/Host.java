package com.lanvilia.fatihseferagic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The host's part that Robolectric leaves to tests: it hands started intents to the services,
 * connects bound clients to them, and waits for what the services do on their own threads.
 */
final class Host
{
	private static final Map<String, Service> services = new HashMap<>();
	private static Application servicesApp;
	private static int startId;

	private Host()
	{
	}

	/** The one running instance of the service class, created on first use. */
	static synchronized <T extends Service> T service(Class<T> serviceClass)
	{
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
			shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), serviceClass),
					service.onBind(new Intent(app(), serviceClass)));
		}
		return serviceClass.cast(service);
	}

	/** Hands each intent the app started to its service, as the system would. */
	@SuppressWarnings("unchecked")
	static void runServices()
	{
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
		{
			try
			{
				Class<? extends Service> serviceClass =
						(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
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
		runServices();
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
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
			idle();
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

	/** The last broadcast of the action sent so far, whether or not it was awaited. */
	static Intent lastBroadcastFor(String action)
	{
		Intent last = null;
		for (Intent sent : new ArrayList<>(shadowOf(app()).getBroadcastIntents()))
		{
			if (action.equals(sent.getAction()))
			{
				last = sent;
				awaited.add(sent);
			}
		}
		return last;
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

package com.lanvilia.fatihseferagic;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the device has a network to download over, and storage to download to.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/** True when a network interface other than loopback is up. */
	static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	static boolean isExternalStorageAvailable()
	{
		// Only MEDIA_MOUNTED counts, so a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

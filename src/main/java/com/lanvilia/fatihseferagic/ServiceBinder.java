package com.lanvilia.fatihseferagic;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder extends Binder
{
	private final Service service;

	public ServiceBinder(Service service)
	{
		this.service = service;
	}

	/**
	 * Typed as Service, so a caller casts it to the class it bound.
	 */
	Service getService()
	{
		return service;
	}
}

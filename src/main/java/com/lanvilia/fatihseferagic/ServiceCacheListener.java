package com.lanvilia.fatihseferagic;

/**
 * Passes each status change of the cache map on as AudioCacheService's STATUS_CHANGE broadcast.
 */
public class ServiceCacheListener implements CacheListener
{
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	/**
	 * Forwards every change with no filtering, so each change becomes one broadcast.
	 */
	@Override
	public void onStatusChanged(String fromUri, AudioStatus status)
	{
		service.broadcastStatusChange(fromUri, status);
	}
}

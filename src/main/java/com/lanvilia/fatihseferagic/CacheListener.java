package com.lanvilia.fatihseferagic;

/**
 * Told when the status of a cache entry changes.
 */
public interface CacheListener
{
	/**
	 * fromUri is the remote uri the entry is keyed by.
	 */
	void onStatusChanged(String fromUri, AudioStatus status);
}

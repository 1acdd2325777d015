package com.lanvilia.fatihseferagic;

/**
 * One entry of the download cache.
 */
public class CacheItem
{
	String path = "";
	boolean cached;
	AudioStatus status = AudioStatus.NONE;
	/** The saved playback position in milliseconds; -1 while none is saved. */
	int progress = -1;

	/** An entry for a uri the cache does not hold. */
	static CacheItem empty()
	{
		// The fields keep their defaults: not cached, NONE, progress -1.
		return new CacheItem();
	}
}

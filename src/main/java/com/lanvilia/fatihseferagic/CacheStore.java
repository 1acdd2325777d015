package com.lanvilia.fatihseferagic;

/**
 * The download cache: for each remote uri, where its file is, whether it is cached, its status
 * and the position playback was left at.
 */
public interface CacheStore
{
	/**
	 * Every entry is keyed by the remote uri it was downloaded from.
	 */
	CacheItem getItem(String fromUri);

	/** The folder the cached files are written to. */
	String getDirectory();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	/**
	 * Sets both in one call.
	 */
	void setProgressAndStatus(String fromUri, int progress, AudioStatus status);

	void setStatus(String fromUri, AudioStatus status);

	void setPath(String fromUri, String toPath);

	void setCached(String fromUri, boolean isCached);

	boolean contains(String fromUri);

	boolean isCached(String fromUri);

	/** The saved playback position in milliseconds, or -1 when none is saved. */
	int getProgress(String fromUri);

	AudioStatus getStatus(String fromUri);

	String getPath(String fromUri);

	/**
	 * Only the file's name, not its folder.
	 */
	String getFileNameFor(String fromUri);

	/** A path in the cache folder for the uri's file. */
	String generatePath(String fromUri);
}

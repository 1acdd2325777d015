package com.lanvilia.fatihseferagic;

import android.os.Handler;

/**
 * Calls its listener once a second, on the thread that made it, between start and stop.
 */
public class ProgressTicker
{
	interface Listener
	{
		void onTick();
	}

	private static final long INTERVAL_MILLIS = 1000;

	/**
	 * The no-argument Handler binds to the creating thread's looper, so that thread must have one.
	 */
	private final Handler handler = new Handler();
	private final Listener listener;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			listener.onTick();
			// Reposting keeps it ticking until stop() removes it.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public ProgressTicker(Listener listener)
	{
		this.listener = listener;
	}

	void start()
	{
		// Removed first so repeated start() never stacks ticks; the first tick comes a full second
		// later.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop()
	{
		handler.removeCallbacks(tick);
	}
}

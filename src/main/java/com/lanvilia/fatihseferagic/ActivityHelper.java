package com.lanvilia.fatihseferagic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the screens' ad service, which is not part of this build: the lifecycle, layout and
 * launch hooks where it sits. The hooks do nothing, and launch runs the task it is given at once,
 * as it would with no ad to show first.
 */
public final class ActivityHelper
{
	/**
	 * Only static hooks; the class is never instantiated.
	 */
	private ActivityHelper()
	{
	}

	static void handleCreate(Activity activity) { }
	static void handleStart(Activity activity) { }
	static void handleRestart() { }
	static void handleResume(Activity activity) { }
	static void handlePause(Activity activity) { }
	static void handleStop(Activity activity) { }
	static void handleDestroy(Activity activity) { }
	static void handleBackPressed(Activity activity) { }

	/** Where an ad banner would be added to the screen's layout. */
	static void setupLayout(Activity activity, LinearLayout layout) { }

	static void launch(Activity activity, Runnable task)
	{
		// The task runs on the caller's thread before launch returns, so anything after the launch
		// call sees its effects.
		task.run();
	}
}

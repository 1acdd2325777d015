package com.lanvilia.fatihseferagic;

/**
 * The state of the player, broadcast by name in STATE_CHANGED.
 */
public enum PlaybackState
{
	/**
	 * Sent by name() in STATE_CHANGED, so renaming a value changes what receivers get.
	 */
	Stopped, Preparing, Playing, Paused
}

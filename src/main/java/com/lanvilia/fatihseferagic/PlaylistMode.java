package com.lanvilia.fatihseferagic;

/**
 * The order a playlist is played in.
 */
public enum PlaylistMode
{
	/**
	 * Stored by name, so renaming a constant invalidates saved playlists.
	 */
	SEQUENTIAL, SHUFFLE
}

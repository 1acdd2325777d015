package com.lanvilia.fatihseferagic;

/**
 * Whether a playlist starts playing by itself once it is loaded.
 */
public enum PlaylistLoadMode
{
	/**
	 * MANUAL is the builder's default; saved playlists store it by name.
	 */
	MANUAL, AUTOMATIC
}

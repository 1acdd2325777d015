package com.lanvilia.fatihseferagic;

/**
 * What the player does at the end of a track.
 */
public enum RepeatMode
{
	OFF, ONE_TRACK, ALL_TRACKS
}

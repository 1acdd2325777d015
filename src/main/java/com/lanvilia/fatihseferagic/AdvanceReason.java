package com.lanvilia.fatihseferagic;

/**
 * Why a playlist moves to another track: the user asked, or the track came to its end, where the
 * repeat mode decides what follows.
 */
public enum AdvanceReason
{
	MANUAL, TRACK_ENDED
}

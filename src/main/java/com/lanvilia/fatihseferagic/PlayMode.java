package com.lanvilia.fatihseferagic;

/**
 * How a remote episode that is not cached is played: streamed, or downloaded and then played.
 */
public enum PlayMode
{
	STREAM, DOWNLOAD
}

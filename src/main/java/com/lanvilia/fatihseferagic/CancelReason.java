package com.lanvilia.fatihseferagic;

/**
 * Why a load or save was stopped before its end.
 */
public enum CancelReason
{
	/**
	 * Cancelling has a single reason.
	 */
	CANCELLED
}

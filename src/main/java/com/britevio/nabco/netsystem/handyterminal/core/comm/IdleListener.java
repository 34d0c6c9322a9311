package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * Idle status monitor switch
 */
public interface IdleListener {
	/**
	 * Single abstract method, so a lambda can implement it where the language level allows.
	 */
	public void onIdle();
}

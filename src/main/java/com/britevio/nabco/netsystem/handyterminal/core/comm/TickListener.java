/*
 * Declares a single argument-free onTick callback for implementers to supply.
 */
package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * heartbeat switch
 */
public interface TickListener {
	public void onTick();
}

/*
 * Declares a single argument-free onTrigger callback for implementers to supply.
 */
package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * Trigger switch
 */
public interface TriggerListener {
	public void onTrigger();
}

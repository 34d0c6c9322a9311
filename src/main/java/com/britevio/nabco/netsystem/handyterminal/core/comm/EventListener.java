/*
 * Declares four argument-free event callbacks that an implementer must supply.
 */
package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * Trigger event switch
 */
public interface EventListener {
	public void onReady();
	public void onError();
	public void onTimeout();
	public void onCancel();
}

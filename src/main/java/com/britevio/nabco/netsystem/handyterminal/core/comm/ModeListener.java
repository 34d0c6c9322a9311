/*
 * Declares open, close and update callbacks, each with a no-argument form and an int overload.
 */
package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * View display status monitor switch
 */
public interface ModeListener {
	public void onOpen();
	public void onOpen(int no);
	public void onClose();
	public void onClose(int no);
	public void onUpdate();
	public void onUpdate(int no);
}

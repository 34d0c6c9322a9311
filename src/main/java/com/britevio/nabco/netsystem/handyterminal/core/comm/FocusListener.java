/*
 * Declares six focus and visibility callback pairs, each as a no-argument form plus an int
 * overload, and an implementer must supply all of them.
 */
package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * View focus monitor switch
 */
public interface FocusListener {
	public void onFocus();
	public void onFocus(int no);
	public void onBlur();
	public void onBlur(int no);
	public void onShow();
	public void onShow(int no);
	public void onHide();
	public void onHide(int no);
	public void onEnable();
	public void onEnable(int no);
	public void onDisable();
	public void onDisable(int no);
}

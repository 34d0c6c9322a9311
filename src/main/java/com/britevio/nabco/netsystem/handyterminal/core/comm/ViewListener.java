/*
 * Declares view operation callbacks. Adjust, select and set-mode each come in no-argument, one-int
 * and two-int forms, move comes in no-argument and two-int forms, and resize, scroll, zoom and
 * rotate take only two ints.
 */
package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * View operative monitor switch
 */
public interface ViewListener {
	public void onAdjust();
	public void onAdjust(int no);
	public void onAdjust(int no1, int no2);
	public void onSelect();
	public void onSelect(int no);
	public void onSelect(int no1, int no2);
	public void onSetMode();
	public void onSetMode(int no);
	public void onSetMode(int no1, int no2);
	public void onMove();
	public void onMove(int no1, int no2);
	public void onResize(int no1, int no2);
	public void onScroll(int no1, int no2);
	public void onZoom(int no1, int no2);
	public void onRotate(int no1, int no2);
}

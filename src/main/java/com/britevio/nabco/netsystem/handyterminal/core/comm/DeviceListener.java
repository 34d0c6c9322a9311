/*
 * Declares device event callbacks, all of which an implementer must supply because none has a
 * default body. Events from onConnect through onRefresh each come as a no-argument form plus an
 * int overload, onConnect also has a boolean-and-int form, and the eight from onStatus to onFinish
 * take no arguments.
 */
package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * Device Status monitor switch
 */
public interface DeviceListener {
	public void onConnect();
	public void onConnect(int no);
	/**
	 * This is the only callback here that passes a boolean alongside the number; the other
	 * onConnect forms carry just the number or nothing.
	 */
	public void onConnect(boolean status, int no);
	public void onDisconnect();
	public void onDisconnect(int no);
	public void onReadCard();
	public void onReadCard(int no);
	public void onWriteCard();
	public void onWriteCard(int no);
	public void onPrint();
	public void onPrint(int no);
	public void onBeep();
	public void onBeep(int no);
	public void onLight();
	public void onLight(int no);
	public void onDisplay();
	public void onDisplay(int no);
	public void onKeyPress();
	public void onKeyPress(int no);
	public void onScan();
	public void onScan(int no);
	public void onSetTimer();
	public void onSetTimer(int no);
	public void onClearTimer();
	public void onClearTimer(int no);
	public void onSelectMenu();
	public void onSelectMenu(int no);
	public void onConfirm();
	public void onConfirm(int no);
	public void onCancelInput();
	public void onCancelInput(int no);
	public void onNext();
	public void onNext(int no);
	public void onPrevious();
	public void onPrevious(int no);
	public void onRefresh();
	public void onRefresh(int no);
	public void onStatus();
	public void onLock();
	public void onUnlock();
	public void onSave();
	public void onLoad();
	public void onReset();
	public void onSelectItem();
	public void onFinish();
}

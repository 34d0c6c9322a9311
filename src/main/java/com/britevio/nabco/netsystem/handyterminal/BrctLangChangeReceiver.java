/*
 * On a broadcast, logs the intent and its "locale" extra, resets Toaster and asks
 * MessageDispatcher to post a status message; the locale value is only logged.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

public class BrctLangChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		HtLogger.logMethod();
		String localeStr = intent.getStringExtra("locale");
		HtLogger.logData("intent : " + intent + ", localeStr " + localeStr);
		Toaster.reset();
		MessageDispatcher facade = MessageDispatcher.getInstance();
		facade.postStatusMessage();
	}
}

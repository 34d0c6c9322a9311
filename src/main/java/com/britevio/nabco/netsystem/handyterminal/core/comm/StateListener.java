package com.britevio.nabco.netsystem.handyterminal.core.comm;

/**
 * Application startup states switch
 */
public interface StateListener {
	/**
	 * Every implementer must define both methods, as neither has a default.
	 */
	public void onStart();
	public void onStop();
}

/*
 * Handles an uncaught exception by logging its message, writing the log file into the activity's
 * cache directory, starting the ActvException screen, finishing the given activity and then
 * killing the whole process.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// [ Member ]

	private Activity activity = null;

	// [ public ]
	/**
	 * コンストラクタ
	 * @param activity  例外発生時に終了するアクティビティ
	 */
	public CrashHandler(Activity activity) {
		this.activity = activity;
	}


	/**
	 * 例外発生時の処理
	 * @param thread     例外が発生したスレッド
	 * @param exception  発生した例外
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		HtLogger.logMethod();
		HtLogger.logError(exception.getMessage());
		// The log is written before the process is killed, because nothing runs after killProcess.
		HtLogger.exportLogToFile(activity.getCacheDir().getPath());
		Intent intent = new Intent(activity, ActvException.class);
		activity.startActivity(intent);
		activity.finish();
		Process.killProcess(Process.myPid());
	}
}

/*
 * Static logger that writes tagged lines to Android logcat and keeps a copy of each in a
 * 1000-entry ring buffer, which exportLogToFile writes out as a file. Each public log call checks
 * the enabled flag first. logEntry then prefixes the caller's class, method and line taken from
 * the stack, adds a level marker, logs the line and appends it to the buffer. The flag starts
 * false in the static initializer, and while it is false every log call does nothing and export
 * returns false. All state is static and shared by every caller.
 */
package com.britevio.nabco.netsystem.handyterminal.display;

import android.util.Log;

import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;

import java.util.Calendar;

public class HtLogger {
    private static final String TAG = "NET-HT-A";
    private static boolean enabled;
    private static int bufferIndex;
    private static String[] buffer;
    private static boolean bufferWrapped;

    public static void logMethod() {
        if (HtLogger.enabled) {
            logEntry(LogLevel.METHOD, null, true);
        }
    }

    /**
     * Builds the line as caller location plus an optional message, then adds a level prefix.
     * DATAINFO goes to logcat with one tab after its marker but is buffered with two, while the
     * other levels buffer exactly the string they log.
     */
    private static void logEntry(LogLevel pLevel, String pMessage, boolean pAppendToBuffer) {
        String logMessage = getCallerLocation();
        if (pMessage != null) {
            logMessage += pMessage;
        }

        switch (pLevel) {
            case METHOD:
                logMessage = "M\t:" + logMessage;
                Log.i(TAG, logMessage);
                break;
            case DATAINFO:
                Log.d(TAG, "I\t:" + logMessage);
                logMessage = "I\t\t:" + logMessage;
                break;
            case WARNING:
                logMessage = "W\t:" + logMessage;
                Log.w(TAG, logMessage);
                break;
            case ERROR:
                logMessage = "E\t:" + logMessage;
                Log.e(TAG, logMessage);
                break;
            case TIME:
                logMessage = "T\t:" + logMessage;
                Log.i(TAG, logMessage);
                break;
        }
        if (pAppendToBuffer) {
            appendToBuffer(logMessage);
        }
    }

    private static void appendToBuffer(String s) {
        // When the index reaches capacity it wraps to slot 0 and marks the buffer as wrapped, so
        // later writes overwrite the oldest entries.
        if (bufferIndex >= buffer.length) {
            bufferIndex = 0;
            bufferWrapped = true;
        }
        buffer[bufferIndex++] = s;
    }

    public static void logMethodWith(String pMessage) {
        if (HtLogger.enabled) {
            logEntry(LogLevel.METHOD, pMessage, true);
        }
    }

    private static String[] getBufferedLogs() {
        String[] target;
        // Once wrapped, the oldest entry sits at bufferIndex. After 1003 appends the index is 3,
        // so slots 3-999 are copied first and slots 0-2 last, giving 1000 lines in order.
        if (bufferWrapped) {
            target = new String[buffer.length];
            System.arraycopy(buffer, bufferIndex, target, 0, buffer.length - bufferIndex);
            System.arraycopy(buffer, 0, target, buffer.length - bufferIndex, bufferIndex);
        } else {
            target = new String[bufferIndex];
            System.arraycopy(buffer, 0, target, 0, bufferIndex);
        }
        return target;
    }


    private static String getCallerLocation() {
        StackTraceElement[] lStack = Thread.currentThread().getStackTrace();
        // Depth 5 assumes the call path public log method, then logEntry, then getCallerLocation,
        // above the getStackTrace frames. Reaching logEntry by any other route would report the
        // wrong frame.
        StackTraceElement caller = lStack[5]; // skip the logger's own frames
        // Keeps only the text after the last dot, so a.b.Foo becomes Foo and the result reads like
        // <Foo #bar :42> .
        int firstDotPos = caller.getClassName().lastIndexOf(".");
        String methodName = caller.getClassName().substring(firstDotPos + 1);
        return "<" + methodName + " #" + caller.getMethodName() + " :"
                + caller.getLineNumber() + "> ";
    }

    // ---- Data Operation Information --------------------------------------------------------------
    public static void logData(String pMessage) {
        if (HtLogger.enabled) {
            logEntry(LogLevel.DATAINFO, pMessage, true);
        }
    }

    // ---- Error Information -----------------------------------------------------------------------
    public static void logError(String pMessage) {
        if (HtLogger.enabled) {
            logEntry(LogLevel.ERROR, pMessage, true);
        }
    }

    // ---- Log export ------------------------------------------------------------------------------
    public static boolean exportLogToFile(String savePath) {
        if (HtLogger.enabled) {
            FileStore fs = FileStore.getInstance();
            Calendar calendar = Calendar.getInstance();
            // The name is year minus 2000, month, day, hour, minute and second joined without zero
            // padding, so its length varies with one-digit fields.
            String fileName = "" +
                    (((calendar.get(Calendar.YEAR)) - 2000) % 100) +
                    ((calendar.get(Calendar.MONTH) + 1) % 100) +
                    (calendar.get(Calendar.DAY_OF_MONTH) % 100) +
                    (calendar.get(Calendar.HOUR_OF_DAY) % 100) +
                    (calendar.get(Calendar.MINUTE) % 100) +
                    (calendar.get(Calendar.SECOND) % 100) +
                    "_htlog.csv";
            return fs.writeLines(savePath, fileName, getBufferedLogs());
        }
        return false;
    }

    public static void logWarning(String pMessage) {
        if (HtLogger.enabled) {
            logEntry(LogLevel.WARNING, pMessage, true);
        }
    }

    // Logcat lines are written at once and the ring buffer is kept until exportLogToFile, so
    // nothing is held back here.
    public static void flush() {
    }

    enum LogLevel {
        METHOD,
        DATAINFO,
        WARNING,
        ERROR,
        TIME,
    }

    static {
        HtLogger.enabled = false;
        HtLogger.buffer = new String[1000];
        HtLogger.bufferIndex = 0;
        HtLogger.bufferWrapped = false;
    }
}

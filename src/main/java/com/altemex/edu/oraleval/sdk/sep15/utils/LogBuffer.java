/*
 * Wraps android.util.Log so that each call also appends a "level/tag: message" line to a buffer
 * when buffering is on. ONE is the shared instance, and SETONE replaces it, so a caller still
 * holding an older instance keeps writing to that older buffer.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.util.Log;

/**
 * Every line goes to android.util.Log; with bufferLog on, the lines are also kept for getString.
 */
public class LogBuffer {
    /**
     * Buffering starts off, so getString returns an empty string until SETONE(true) installs a
     * buffering instance.
     */
    public static LogBuffer ONE = new LogBuffer(false);

    private final boolean bufferLog;
    private final StringBuffer lines = new StringBuffer();

    LogBuffer(boolean bufferLog) {
        this.bufferLog = bufferLog;
    }

    /**
     * Starts a new buffer, e.g. for a session.
     */
    public static void SETONE(boolean bufferLog) {
        ONE = new LogBuffer(bufferLog);
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
        keep("D", tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
        keep("I", tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
        keep("W", tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
        keep("E", tag, msg);
    }

    public void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        keep("E", tag, msg + " " + tr);
    }

    private void keep(String level, String tag, String msg) {
        if (bufferLog) {
            // For example, d("FSM", "go") keeps "D/FSM: go" followed by a newline.
            lines.append(level).append('/').append(tag).append(": ").append(msg).append('\n');
        }
    }

    public String getString() {
        return lines.toString();
    }
}

/*
 * Starts an audio-priority HandlerThread at construction; getLooper waits for its looper, so
 * Handlers can bind at once.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;
import android.os.Process;

public class NamedHandlerThread extends HandlerThread {
    public NamedHandlerThread(String name) {
        super(name, Process.THREAD_PRIORITY_AUDIO);
        this.start();
        getLooper();
    }
}

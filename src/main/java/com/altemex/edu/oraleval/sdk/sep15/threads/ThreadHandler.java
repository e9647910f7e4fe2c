/*
 * Binds a Handler to a started HandlerThread's looper and keeps the thread so that subclasses can
 * quit or join it.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadHandler extends Handler {

    public ThreadHandler(HandlerThread workerThread) {
        super(workerThread.getLooper());
        this.thread = workerThread;
    }

    public HandlerThread getThread() {
        return thread;
    }

    private HandlerThread thread;

}

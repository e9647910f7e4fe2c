package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;

public class NamedHandlerThread extends HandlerThread {
    public NamedHandlerThread(String name) {
        // Priority -16 is the audio priority.
        super(name, -16); //Process.THREAD_PRIORITY_AUDIO
        this.start();
        // getLooper() blocks until the looper exists, so a Handler can bind to it in the same
        // constructor chain.
        getLooper();
    }
}

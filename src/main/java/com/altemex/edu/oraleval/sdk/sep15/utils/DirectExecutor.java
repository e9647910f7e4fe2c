/*
 * Runs each submitted task immediately on the calling thread, so execute returns only after the
 * task finishes and its exceptions reach the caller.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.intf.SdkController;

import java.util.concurrent.Executor;

/**
 * 用来代替公共线程池(common pool)，所有任务都在当前线程执行。
 */
public class DirectExecutor implements Executor {

    private SdkController listener;

    public DirectExecutor(SdkController listener){
        this.listener = listener;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}

package com.altemex.edu.oraleval.sdk.sep15.intf;

import android.os.Handler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

/**
 * Adds session accessors and worker-handler creation to the public SDK interface.
 */
public interface SdkController extends IOralEvalSDK {

    Handler createHandler(String name, MessageListener listener);
    void start2();
    String getAppKey();
    String getUserId();
    String getSessionId();
    String getText();
    OralEvalSDKFactory.StartConfig getStartConfig();
    ICallback getCallback();
    int getState();
    void release();
    Handler getHandler();

}

/*
 * Extends the public SDK interface with its internal controls: named Handlers bound to a
 * MessageListener, quit and join for shutdown, and getters for the app key, server address and
 * port, user agent, start config and callback.
 */
package com.altemex.edu.oraleval.sdk.sep15.intf;

import android.os.Handler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

public interface SdkController extends IOralEvalSDK {

    Handler createHandler(String name, MessageListener listener);
    void quit();
    String getAppKey();
    String getMacAddress();
    String getServerIp();
    String getUserAgent();
    OralEvalSDKFactory.StartConfig getStartConfig();
    ICallback getCallback();
    int getServerPort();
    void join();
    Handler getHandler();

}

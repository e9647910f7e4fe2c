/*
 * Callback interface whose single method receives an Android Message.
 */
package com.altemex.edu.oraleval.sdk.sep15.intf;

import android.os.Message;

public interface MessageListener {
    void onMessage(Message message);
}

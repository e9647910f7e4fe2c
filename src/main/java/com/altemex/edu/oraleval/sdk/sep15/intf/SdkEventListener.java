/*
 * Listener receiving enum events with untyped parameter maps, plus a completion call.
 */
package com.altemex.edu.oraleval.sdk.sep15.intf;

import java.util.HashMap;

/**
 * 抽象SDK的事件监听器
 */
public interface SdkEventListener {
    void onEvent(Enum event, HashMap eventParams);
    void onComplete();
}

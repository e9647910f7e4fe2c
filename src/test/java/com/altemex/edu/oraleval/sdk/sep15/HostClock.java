package com.altemex.edu.oraleval.sdk.sep15;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The host's part under Robolectric: its clock stands still, and the SDK's loopers live on
 * delayed messages, so a daemon thread moves it on with real time.
 */
public class HostClock {
    private static Thread driver;

    public static synchronized void start() {
        if (driver != null) {
            return;
        }
        driver = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                }
            }
        }, "host-clock");
        driver.setDaemon(true);
        driver.start();
    }
}

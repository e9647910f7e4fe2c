/*
 * Runs one evaluation as an app would, taking the text and audio path from system properties. By
 * default a local PrivateProtocolServer stub serves it. With example.offline, the offline model is
 * unpacked instead, and the private-protocol address points at a closed local port. run starts the
 * SDK with a callback that prints what arrives, then blocks on a latch until onStop, onError or
 * onCancel releases it.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;

import com.altemex.edu.oraleval.sdk.sep15.utils.ServerConfig;
import com.altemex.edu.oraleval.stubs.PrivateProtocolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The README's example: evaluates an audio file (16 kHz mono 16-bit little-endian PCM) against a
 * text, as an app does, with Robolectric as its Android host.
 * mvn -q test -Dtest=Example -Dexample.text="..." -Dexample.audio=FILE [-Dexample.offline=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void evaluate() throws Exception {
        // Robolectric's clock stands still, so HostClock advances it to let the SDK's delayed
        // looper messages run while this thread waits.
        HostClock.start();
        Context app = RuntimeEnvironment.getApplication();
        // Without example.text the reference text is empty; without example.audio the path is
        // null.
        String text = System.getProperty("example.text", "");
        String audio = System.getProperty("example.audio");
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig(text, audio);
        if (Boolean.getBoolean("example.offline")) {
            File workDir = Files.createTempDirectory("offline-model").toFile();
            System.out.println("initOfflineSDK: " + OralEvalSDKFactory.initOfflineSDK(app, workDir.getPath()));
            // no server: the private-protocol address points at a closed port on this machine
            try (ServerSocket closed = new ServerSocket(0)) {
                ServerConfig.getAddress(false).host = "127.0.0.1";
                ServerConfig.getAddress(false).port = closed.getLocalPort();
            }
            config.set_useOfflineWhenFailedToConnectToServer(true);
            run(app, config);
            OralEvalSDKFactory.cleanupOfflineSDK(app);
        } else {
            try (PrivateProtocolServer server = new PrivateProtocolServer(0, 1)) {
                // The stub's port was chosen by the system, so it is read back and handed to the
                // SDK.
                OralEvalSDKFactory.initServerAndPort("127.0.0.1", server.getPort());
                run(app, config);
            }
        }
    }

    static void run(Context app, OralEvalSDKFactory.StartConfig config) throws InterruptedException {
        // Whichever of onStop, onError or onCancel comes first releases await; later countDowns
        // find the latch already at zero.
        final CountDownLatch done = new CountDownLatch(1);
        OralEvalSDKFactory.start(app, config, new IOralEvalSDK.ICallback() {
            int frames;
            int volume;

            @Override
            public void onStart(IOralEvalSDK instance, int sessionId) {
                System.out.println("onStart");
            }

            @Override
            public void onError(IOralEvalSDK instance, SDKError error, IOralEvalSDK.OfflineSDKError offlineError) {
                System.out.println("onError: " + error + " offline: " + offlineError);
                done.countDown();
            }

            @Override
            public void onStop(IOralEvalSDK instance, String result, boolean hasAsr, String url,
                               IOralEvalSDK.EndReason endReason) {
                System.out.println("audio frames: " + frames + ", last volume: " + volume);
                System.out.println("onStop: " + endReason + (hasAsr ? " (offline)" : "") + "\n  url: " + url
                        + "\n  result: " + result);
                done.countDown();
            }

            @Override
            public void onVolume(IOralEvalSDK instance, int volume) {
                this.volume = volume;
            }

            @Override
            public void onAudioData(IOralEvalSDK instance, byte[] data, int offset, int length) {
                // This counts callbacks, not bytes; onStop prints the count with the last volume
                // seen.
                frames++;
            }

            @Override
            public void onOpusData(IOralEvalSDK instance, byte[] data, int offset, int length) {
            }

            @Override
            public void onAsyncResult(IOralEvalSDK instance, String result) {
            }

            @Override
            public void onCancel() {
                done.countDown();
            }

            @Override
            public void onStartOralEval() {
            }
        });
        // There is no timeout, so the test hangs if no ending callback comes.
        done.await();
    }
}

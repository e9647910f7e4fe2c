/*
 * Implements ICallback for the tests, recording each callback's name, arguments and audio bytes. A
 * name is added only when it differs from the last one. onStart releases started. onStop, onError
 * and onCancel release ended, which await waits on for up to 30 s. The static helpers reset the
 * route state kept in Arbitrator and the factory's server address, build 16 kHz PCM tones, and
 * write them to temporary files.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import static org.junit.Assert.assertTrue;

import com.altemex.edu.oraleval.sdk.sep15.HostClock;
import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A test's app: records what an evaluation calls back, and sets the SDK's remembered route back.
 */
public class Session implements IOralEvalSDK.ICallback {
    final CountDownLatch ended = new CountDownLatch(1);
    final CountDownLatch started = new CountDownLatch(1);
    final List<String> calls = new ArrayList<String>();
    final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    final ByteArrayOutputStream opus = new ByteArrayOutputStream();
    /**
     * volatile because callbacks run on SDK threads while the test thread reads these fields after
     * await.
     */
    volatile String result, url, asyncResult;
    volatile boolean offline;
    volatile IOralEvalSDK.EndReason endReason;
    volatile SDKError error;
    volatile IOralEvalSDK.OfflineSDKError offlineError;

    /** Starts the host's clock and forgets the route an earlier session took. */
    public static void reset() {
        HostClock.start();
        // Restores the private-protocol route and zeroes lastSwitchNanos, so no earlier switch
        // counts as recent.
        Arbitrator.fsMode = Arbitrator.FsMode.fsPriv;
        Arbitrator.lastSwitchNanos = 0;
        Arbitrator.backupDns = null;
        // Passes null and 0 in place of any address that an online test set with
        // initServerAndPort.
        OralEvalSDKFactory.initServerAndPort(null, 0);
    }

    /** Remembers HTTP as the route, as a switch to it moments ago does. */
    public static void rememberHttp() {
        Arbitrator.fsMode = Arbitrator.FsMode.fsHttp;
        // Stamping the current time makes the switch to HTTP look recent.
        Arbitrator.lastSwitchNanos = System.nanoTime();
    }

    /** 16 kHz mono 16-bit little-endian PCM: a tone of the given level, then silence. */
    public static byte[] pcm(int toneMs, int amplitude, int silenceMs) {
        // 32 bytes per ms: 16 samples of 2 bytes each. pcm(1000, 8000, 200) gives 1200 * 32 =
        // 38400 bytes.
        byte[] data = new byte[(toneMs + silenceMs) * 32];
        for (int i = 0; i < toneMs * 16; i++) {
            // A 440 Hz sine; an amplitude above 32767 would wrap in the short cast.
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Low byte first, for little-endian order. The silence at the end stays at the array's
            // initial zeros.
            data[2 * i] = (byte) s;
            data[2 * i + 1] = (byte) (s >> 8);
        }
        return data;
    }

    public static String file(byte[] data) throws IOException {
        File f = File.createTempFile("audio", ".pcm");
        // The file is removed when the JVM exits.
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getPath();
    }

    public void await() throws InterruptedException {
        assertTrue("the session ended: " + calls, ended.await(30, TimeUnit.SECONDS));
    }

    synchronized void call(String name) {
        // Drops a name equal to the last one, so runs of onAudioData, onOpusData or onVolume count
        // once. The method is synchronized because callbacks can come from different threads.
        if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(name)) {
            calls.add(name);
        }
    }

    @Override
    public void onStart(IOralEvalSDK instance, int sessionId) {
        call("onStart");
        started.countDown();
    }

    @Override
    public void onError(IOralEvalSDK instance, SDKError error, IOralEvalSDK.OfflineSDKError offlineError) {
        this.error = error;
        this.offlineError = offlineError;
        call("onError");
        ended.countDown();
    }

    @Override
    public void onStop(IOralEvalSDK instance, String result, boolean hasAsr, String url, IOralEvalSDK.EndReason endReason) {
        this.result = result;
        // The tests read a true hasAsr as an offline result.
        this.offline = hasAsr;
        this.url = url;
        this.endReason = endReason;
        call("onStop");
        ended.countDown();
    }

    @Override
    public void onVolume(IOralEvalSDK instance, int volume) {
        call("onVolume");
    }

    @Override
    public synchronized void onAudioData(IOralEvalSDK instance, byte[] data, int offset, int length) {
        call("onAudioData");
        audio.write(data, offset, length);
    }

    @Override
    public synchronized void onOpusData(IOralEvalSDK instance, byte[] data, int offset, int length) {
        call("onOpusData");
        opus.write(data, offset, length);
    }

    @Override
    public void onAsyncResult(IOralEvalSDK instance, String result) {
        asyncResult = result;
        call("onAsyncResult");
    }

    @Override
    public void onCancel() {
        call("onCancel");
        ended.countDown();
    }

    @Override
    public void onStartOralEval() {
        call("onStartOralEval");
    }
}

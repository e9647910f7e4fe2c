/*
 * Checks the offline path of an evaluation: falling back to the offline engine when the server
 * refuses the connection, VAD ending a silent offline stream, and one OfflineThread running
 * sessions in turn. setUp clears the remembered route with Session.reset, sets up the offline SDK
 * with a model folder inside a temporary directory, and points the shared ServerConfig address at
 * a loopback port where nothing listens. tearDown writes the saved host and port back, because
 * that address object outlives the test. Each SDK test waits on Session.await, which returns once
 * onStop, onError or onCancel has fired.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.threads.OfflineThread;
import com.altemex.edu.oraleval.sdk.sep15.utils.ServerConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;

/**
 * Offline fallback: the server can't be had, and the offline engine's result is delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Context app = RuntimeEnvironment.getApplication();
    /**
     * The same object is changed in setUp and restored in tearDown, so host and port are copied
     * here, before any change.
     */
    ServerConfig.ServerAddress address = ServerConfig.getAddress(false);
    String host = address.host;
    int port = address.port;

    @Before
    public void setUp() throws Exception {
        Session.reset();
        assertSame(IOralEvalSDK.OfflineSDKError.NOERROR,
                OralEvalSDKFactory.initOfflineSDK(app, folder.newFolder("model").getPath()));
        // Port 0 lets the system pick a free port, and closing the socket at the end of the try
        // leaves nothing listening there, so the connection attempt fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            address.host = "127.0.0.1";
            address.port = closed.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        address.host = host;
        address.port = port;
    }

    OralEvalSDKFactory.StartConfig config(String text, byte[] audio) throws Exception {
        // Session.file writes the audio to a temporary file. The fallback flag is what lets the
        // failed connection end in an offline result.
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig(text, Session.file(audio));
        config.set_useOfflineWhenFailedToConnectToServer(true);
        return config;
    }

    @Test
    public void anUnreachableServerEndsWithTheOfflineResult() throws Exception {
        Session s = new Session();
        // 800 ms of tone at 32 bytes per ms, which is 25600 bytes of PCM.
        OralEvalSDKFactory.start(app, config("offline words", Session.pcm(800, 8000, 0)), s);
        s.await();
        assertEquals("onStop", s.calls.get(s.calls.size() - 1));
        assertTrue(s.offline);
        // The offline engine gives no play URL, and it reports hasAsr as true, which Session keeps
        // in offline.
        assertNull(s.url);
        assertEquals(IOralEvalSDK.EndReason.InputStreamEnd, s.endReason);
        JsonObject result = JsonParser.parseString(s.result).getAsJsonObject();
        assertEquals("offline", result.get("engine").getAsString());
        assertEquals("offline words", result.get("refText").getAsString());
        // 1.0 s is the 800 ms of tone plus one 200 ms frame; the five frames in 1000 ms below make
        // a frame 200 ms.
        assertEquals(1.0, result.get("duration").getAsDouble(), 0.01);
        assertEquals(100, result.get("score").getAsInt());
    }

    @Test
    public void vadEndsASilentStreamWithNoVoice() throws Exception {
        // 32 * 5000 bytes is 5000 ms of zeros, far longer than the 1000 ms VAD window, so the
        // session has to end by NoVoice and not by the stream running out.
        OralEvalSDKFactory.StartConfig config = config("silent", new byte[32 * 5000]);
        config.setVadEnable(true);
        config.setVadBeforeMs(1000);
        Session s = new Session();
        OralEvalSDKFactory.start(app, config, s);
        s.await();
        assertEquals(IOralEvalSDK.EndReason.NoVoice, s.endReason);
        JsonObject result = JsonParser.parseString(s.result).getAsJsonObject();
        assertEquals(0, result.get("score").getAsInt());
        // 1000 ms of silence: five frames, each fed whole to the VAD
        assertEquals(1.0, result.get("duration").getAsDouble(), 0.01);
    }

    @Test
    public void anOfflineWorkerRunsOneSessionAfterAnother() throws Exception {
        // The worker is driven without the SDK or any callback; its results are polled from the
        // map returned by getResults.
        OfflineThread worker = new OfflineThread();
        for (String text : new String[]{"first", "second"}) {
            worker.start("A", text);
            worker.sendVoice(Collections.singletonList(Session.pcm(200, 8000, 0)));
            worker.stop();
            String result = null;
            // Polls at most 100 times, 50 ms apart, which is about 5 s. Requiring the current text
            // keeps the second round from accepting the first session's result, which may still be
            // in the map.
            for (int i = 0; i < 100 && (result == null || !result.contains(text)); i++) {
                // Any error the worker posts fails the test at once, instead of after the whole
                // wait.
                assertNull(worker.getResults().get(OfflineThread.KEY_ERROR));
                Thread.sleep(50);
                result = (String) worker.getResults().get(OfflineThread.KEY_RESULT);
            }
            assertEquals(text, JsonParser.parseString(result).getAsJsonObject().get("refText").getAsString());
        }
        // Ends the worker once both sessions are done.
        worker.quit();
    }
}

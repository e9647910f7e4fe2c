/*
 * Tests the online routes against local stubs: HttpEvalServer answers HTTP evaluations and
 * PrivateProtocolServer plays the private-protocol server. Arbitrator's static route fields and
 * ServerConfig's addresses persist between sessions. For that reason setUp calls Session.reset,
 * and tests that change an address restore it in finally. Each session reports to a Session
 * callback whose await blocks until it ends. Buffered logging lets a test search sdk.getLog() for
 * the route taken.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.threads.HttpThread;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.ServerConfig;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.EvalUploader;
import com.altemex.edu.oraleval.stubs.HttpEvalServer;
import com.altemex.edu.oraleval.stubs.PrivateProtocolServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The default route's fallback chain, retry sessions and Chinese mode.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRouteTest {
    HttpEvalServer http;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Session.reset();
        http = new HttpEvalServer(0);
    }

    @After
    public void tearDown() {
        http.close();
    }

    OralEvalSDKFactory.StartConfig config(String text, byte[] audio) throws Exception {
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig(text, Session.file(audio));
        // The tests compare the result's refText against the text passed here.
        config.setOnline_ip("127.0.0.1:" + http.getPort());
        config.setBufferLog(true);
        return config;
    }

    @Test
    public void aBusyPrivateServerSwitchesToHttpAndTheRouteIsRemembered() throws Exception {
        ServerConfig.ServerAddress address = ServerConfig.getAddress(false);
        String host = address.host;
        int port = address.port;
        // This stub is expected to reject the session with ERR_BUSY. The session must then switch
        // to HTTP, end on InputStreamEnd with a play URL from the stub, and leave fsMode at
        // fsHttp.
        try (PrivateProtocolServer busy = new PrivateProtocolServer(0, 0)) {
            // getAddress(false) returns a shared object, so its host and port are saved above and
            // restored in finally for later tests.
            address.host = "127.0.0.1";
            address.port = busy.getPort();
            Session s = new Session();
            IOralEvalSDK sdk = OralEvalSDKFactory.start(app, config("switch route", Session.pcm(2000, 8000, 0)), s);
            s.await();
            assertTrue(sdk.getLog(), sdk.getLog().contains("switch to http from private protocol, caused by:Server:"
                    + PrivateProtocolServer.ERR_BUSY));
            assertEquals(IOralEvalSDK.EndReason.InputStreamEnd, s.endReason);
            assertEquals("switch route", JsonParser.parseString(s.result).getAsJsonObject().get("refText").getAsString());
            assertTrue(s.url, s.url.matches("http://.*/audio/play/stub/\\w+/h\\d+"));
            assertSame(Arbitrator.FsMode.fsHttp, Arbitrator.fsMode);

            // With fsMode still fsHttp, the next session is expected to go to the HTTP backup
            // directly.
            Session next = new Session();
            sdk = OralEvalSDKFactory.start(app, config("next one", Session.pcm(600, 8000, 0)), next);
            next.await();
            assertTrue(sdk.getLog().contains("using http backup"));
            assertEquals("next one", JsonParser.parseString(next.result).getAsJsonObject().get("refText").getAsString());
        } finally {
            address.host = host;
            address.port = port;
        }
    }

    @Test
    public void aRememberedBackupHostIsTriedOnTheBackupPort() throws Exception {
        try (PrivateProtocolServer backup = new PrivateProtocolServer(ServerConfig.getPort(true), 4)) {
            Arbitrator.fsMode = Arbitrator.FsMode.fsPriv2;
            Arbitrator.backupDns = "127.0.0.1";
            Arbitrator.lastSwitchNanos = System.nanoTime();
            OralEvalSDKFactory.StartConfig config = config("backup port", Session.pcm(600, 8000, 0));
            config.setOralEvalMode(OralEvalEnum.OnlineCH);
            Session s = new Session();
            IOralEvalSDK sdk = OralEvalSDKFactory.start(app, config, s);
            s.await();
            assertTrue(sdk.getLog(), sdk.getLog().contains("using ip and backup port 127.0.0.1:" + backup.getPort()));
            JsonObject result = JsonParser.parseString(s.result).getAsJsonObject();
            assertEquals("backup port", result.get("refText").getAsString());
            assertEquals("zh-CN", result.get("language").getAsString());
            assertSame(Arbitrator.FsMode.fsPriv2, Arbitrator.fsMode);
        }
    }

    @Test
    public void aBackupIsPickedOnceEveryMainAddressWasTaken() {
        try {
            // Calls rotateMainAddress until it returns false. pickBackup is then expected to give
            // the object getAddress(false) returns, and resetMainList undoes the rotation.
            while (ServerConfig.rotateMainAddress()) {
            }
            assertSame(ServerConfig.getAddress(false), ServerConfig.pickBackup(null, false));
        } finally {
            ServerConfig.resetMainList();
        }
    }

    @Test
    public void theHttpWorkerTakesVoiceAndARequestAfterAFailedConnect() throws Exception {
        HttpThread worker = new HttpThread("127.0.0.1:" + http.getPort());
        // Port 70000 is above 65535, so connecting fails. The countDown is posted after sendVoice
        // and sendRequest, so once it runs the worker has taken both, and its results hold error
        // -7.
        worker.setUploader(EvalUploader.create(1000, 1000, "device", "app", "text", "A", "session-id",
                "127.0.0.1:70000", OralEvalEnum.OnlineUS));
        worker.sendVoice(Collections.singletonList(new byte[10]));
        worker.sendRequest();
        CountDownLatch handled = new CountDownLatch(1);
        worker.post(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertFalse(worker.isConnected());
        assertEquals(-7, ((SDKError) worker.getResults().get(HttpThread.KEY_EXCEPTION)).errno);
        worker.release();
    }

    @Test
    public void aRetrySessionUploadsStoredOpusThroughTheProxy() throws Exception {
        Session.rememberHttp();
        Session first = new Session();
        OralEvalSDKFactory.start(app, config("first try", Session.pcm(1000, 8000, 0)), first);
        first.await();

        // The retry's audio is the Opus data collected from the first session. With reTry on and
        // only a host IP set, speech and score must match the first result, and onStart must never
        // be called.
        OralEvalSDKFactory.StartConfig retry = config("first try", first.opus.toByteArray());
        retry.setOnline_ip(null);
        retry.setHost_ip("127.0.0.1:" + http.getPort());
        retry.setReTry(true);
        Session s = new Session();
        OralEvalSDKFactory.start(app, retry, s);
        s.await();
        JsonObject result = JsonParser.parseString(s.result).getAsJsonObject();
        JsonObject original = JsonParser.parseString(first.result).getAsJsonObject();
        assertEquals(original.get("speech"), result.get("speech"));
        assertEquals(original.get("score"), result.get("score"));
        assertFalse(s.calls.contains("onStart"));
    }

    @Test
    public void chineseModeSendsTheModelJsonAndTheEngineType() throws Exception {
        Session.rememberHttp();
        OralEvalSDKFactory.StartConfig config = config("你好 世界", Session.pcm(1000, 8000, 0));
        config.setOralEvalMode(OralEvalEnum.OnlineCH);
        Session s = new Session();
        OralEvalSDKFactory.start(app, config, s);
        s.await();
        JsonObject result = JsonParser.parseString(s.result).getAsJsonObject();
        assertEquals("你好 世界", result.get("refText").getAsString());
        assertEquals("zh-CN", result.get("language").getAsString());
        assertEquals("oral.zh_CH", result.get("engineType").getAsString());
    }

    @Test
    public void serviceTypeCarriesTheScoreCoefficient() {
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig("text");
        // A bare type letter expands to the letter, 1, the output fields joined by # and the score
        // coefficient last. A string that already holds a full spec is kept as given.
        assertEquals("A", config.getServiceType());
        config.setServiceType("C");
        config.setScoreAdjuest(0.8f);
        String type = config.getServiceType();
        assertTrue(type, type.startsWith("C,1,OUT_SENT_REF_TEXT#"));
        assertTrue(type, type.endsWith("#OUT_TOTAL_SCORE#OUT_SCORE_COEFFICIENT=0.8"));
        String full = "B,1,OUT_SENT_REF_TEXT#OUT_SENT_SCORE#OUT_SCORE_COEFFICIENT=0.5";
        config.setServiceType(full);
        assertEquals(full, config.getServiceType());
    }
}

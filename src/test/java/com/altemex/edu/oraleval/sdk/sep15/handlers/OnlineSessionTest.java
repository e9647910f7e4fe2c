/*
 * Runs whole evaluations through OralEvalSDKFactory.start against a local PrivateProtocolServer
 * and asserts on what Session recorded: the order of callbacks, the end reason, the result JSON,
 * the URLs, the errors and the MP3 output. The microphone tests swap the audio source under
 * Robolectric's ShadowAudioRecord and stop the session by hand. The last test bypasses the SDK and
 * drives an OnlinePrivContext over a channel that accepts five bytes per write, to check how
 * partial writes are resumed. setUp resets global state and routes the SDK to the new server's
 * port; tearDown removes the audio source and closes the server.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioRecord;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.RequestPacket;
import com.altemex.edu.oraleval.sdk.sep15.utils.AudioStore;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.stubs.PrivateProtocolServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sessions over the private protocol, pointed at the stand-in server by initServerAndPort.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSessionTest {
    PrivateProtocolServer server;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Session.reset();
        // Port 0 picks a free port, read back with getPort. A server built with 0 as the second
        // argument refuses a start with ERR_BUSY, as aRefusalAtStartReachesOnError shows.
        server = new PrivateProtocolServer(0, 4);
        OralEvalSDKFactory.initServerAndPort("127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Without this, a tone source installed by one microphone test would feed the next test's
        // recording.
        ShadowAudioRecord.clearSource();
        server.close();
    }

    static JsonObject json(String result) {
        return JsonParser.parseString(result).getAsJsonObject();
    }

    /**
     * Compares only the last calls. The full list is the failure message, and subList throws if
     * fewer calls were recorded than expected.
     */
    static void assertEndsWith(List<String> calls, String... last) {
        assertEquals(calls.toString(), java.util.Arrays.asList(last),
                calls.subList(calls.size() - last.length, calls.size()));
    }

    @Test
    public void evaluatesAnAudioFileOverThePrivateProtocol() throws Exception {
        Session s = new Session();
        // 1000 ms of tone then 200 ms of silence, 38400 bytes in all.
        OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("good morning",
                Session.file(Session.pcm(1000, 8000, 200))), s);
        s.await();
        // Session.call merges consecutive repeats, so a run of onOpusData calls appears once and
        // the opening order can be checked as four names.
        assertEquals("[onStart, onOpusData, onAudioData, onVolume]", s.calls.subList(0, 4).toString());
        assertEndsWith(s.calls, "onStartOralEval", "onStop");
        assertEquals(IOralEvalSDK.EndReason.InputStreamEnd, s.endReason);
        // The play URL path ends in a host segment, an eight-digit field and a numeric id, taken
        // from the session attribute the server returns.
        assertTrue(s.url, s.url.matches("http://.*/audio/play/stub/\\d{8}/\\d+"));
        JsonObject result = json(s.result);
        assertEquals("good morning", result.get("refText").getAsString());
        assertEquals(100, result.get("score").getAsInt());
        // 1.2 s and the last read, a frame of padding
        assertEquals(1.4, result.get("duration").getAsDouble(), 0.05);
    }

    @Test
    public void asyncRecognitionReportsTheResultUrlBeforeOnStop() throws Exception {
        Session s = new Session();
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig("hello",
                Session.file(Session.pcm(600, 8000, 0)));
        // With async recognition the result arrives as a URL through onAsyncResult, before onStop.
        config.setAsyncRecognize(true);
        OralEvalSDKFactory.start(app, config, s);
        s.await();
        assertEndsWith(s.calls, "onStartOralEval", "onAsyncResult", "onStop");
        assertTrue(s.asyncResult, s.asyncResult.matches("http://.*/result/stub/\\d{8}/\\d+"));
        // onStop then carries an empty string, not null.
        assertEquals("", s.result);
    }

    /** Feeds the microphone a tone; the read numbered failingRead (from 1) fails instead. */
    Session microphone(final int failingRead) throws Exception {
        // 200 ms of tone is 6400 bytes; reads copy it cyclically, so a read of any size sees
        // unbroken tone.
        final byte[] tone = Session.pcm(200, 6000, 0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // The counter is incremented before the comparison, so the first read is number 1.
                // A failingRead of 0 never matches, and every read succeeds.
                if (++reads == failingRead) {
                    // A negative AudioRecord error code returned in place of a byte count.
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = tone[i % tone.length];
                }
                return size;
            }
        });
        Session s = new Session();
        IOralEvalSDK sdk = OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("microphone"), s);
        // Waiting for onStart first makes the 800 ms sleep count from the start of recording; the
        // stop call that follows gives UserAction as the end reason.
        s.started.await();
        Thread.sleep(800);
        sdk.stop();
        s.await();
        return s;
    }

    @Test
    public void stopOnTheMicrophoneEndsWithUserAction() throws Exception {
        Session s = microphone(0);
        assertEndsWith(s.calls, "onStartOralEval", "onStop");
        assertEquals(IOralEvalSDK.EndReason.UserAction, s.endReason);
        // The 800 ms of recording before stop is why speech must reach at least 0.8.
        assertTrue(json(s.result).get("speech").getAsDouble() >= 0.8);
    }

    @Test
    public void aFailedMicrophoneReadDoesNotEndTheSession() throws Exception {
        // Only the second read fails; the session still ends by stop with UserAction instead of
        // reaching onError.
        Session s = microphone(2);
        assertEndsWith(s.calls, "onStartOralEval", "onStop");
        assertEquals(IOralEvalSDK.EndReason.UserAction, s.endReason);
    }

    @Test
    public void cancelEndsWithOnCancelAndTheLogIsKept() throws Exception {
        Session s = new Session();
        // 5000 ms of audio keeps the session running after onStart, so cancel arrives mid-session.
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig("cancel me",
                Session.file(Session.pcm(5000, 8000, 0)));
        // Buffered logging is what lets getLog return the text searched below for the exCancel
        // event.
        config.setBufferLog(true);
        IOralEvalSDK sdk = OralEvalSDKFactory.start(app, config, s);
        s.started.await();
        sdk.cancel();
        s.await();
        assertEndsWith(s.calls, "onCancel");
        // A cancelled session gets no onStop, so result is never set.
        assertNull(s.result);
        assertTrue(sdk.getLog(), sdk.getLog().contains("to handle external event:exCancel"));
    }

    @Test
    public void mp3AudioDeliversMp3FramesFlushedAtTheEnd() throws Exception {
        Session s = new Session();
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig("mp3",
                Session.file(Session.pcm(1000, 8000, 0)));
        config.setMp3Audio(true);
        OralEvalSDKFactory.start(app, config, s);
        s.await();
        byte[] mp3 = s.audio.toByteArray();
        // A first byte of 0xFF with the top three bits of the second byte set is the MP3 frame
        // sync.
        assertEquals((byte) 0xFF, mp3[0]);
        assertEquals(0xE0, mp3[1] & 0xE0);
        // 1200 * 32 / 4 is 9600 bytes, a quarter of 1200 ms of 16 kHz 16-bit PCM, so the delivered
        // audio must be compressed rather than raw.
        assertTrue(mp3.length < 1200 * 32 / 4);
        // The onAudioData after onStartOralEval is the flush of frames the encoder still held at
        // the end.
        assertEndsWith(s.calls, "onStartOralEval", "onAudioData", "onStop");
    }

    @Test
    public void vadEndsSpeechFollowedBySilenceWithVoiceEnd() throws Exception {
        Session s = new Session();
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig("voice end",
                Session.file(Session.pcm(600, 8000, 4000)));
        config.setVadEnable(true);
        config.setVadAfterMs(500);
        OralEvalSDKFactory.start(app, config, s);
        s.await();
        assertEquals(IOralEvalSDK.EndReason.VoiceEnd, s.endReason);
        assertTrue(json(s.result).get("duration").getAsDouble() < 2);
    }

    @Test
    public void errorsReachOnError() throws Exception {
        Session empty = new Session();
        // Empty text fails with errno 65527 and no offline error.
        OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig(""), empty);
        empty.await();
        assertEquals(65527, empty.error.errno);
        assertSame(IOralEvalSDK.OfflineSDKError.NOERROR, empty.offlineError);

        Session noDisplayText = new Session();
        // Chinese mode with text that is only a JSON object carrying a language field; this also
        // fails with 65527.
        OralEvalSDKFactory.StartConfig chinese = new OralEvalSDKFactory.StartConfig("{\"language\":\"zh-CN\"}");
        chinese.setOralEvalMode(OralEvalEnum.OnlineCH);
        OralEvalSDKFactory.start(app, chinese, noDisplayText);
        noDisplayText.await();
        assertEquals(65527, noDisplayText.error.errno);

        Session silent = new Session();
        // 1000 ms of zeros; the server answers with ERR_NO_SPEECH, which reaches onError as a
        // Server category error.
        IOralEvalSDK first = OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("silence",
                Session.file(new byte[32 * 1000])), silent);
        silent.started.await();
        // A start while the first session is still running returns the running instance, and
        // isNewOralEvalObject reports false.
        IOralEvalSDK second = OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("again"), new Session());
        assertSame(first, second);
        assertFalse(second.isNewOralEvalObject());
        silent.await();
        assertEndsWith(silent.calls, "onStartOralEval", "onError");
        assertSame(SDKError.ErrorCategory.Server, silent.error.category);
        assertEquals(PrivateProtocolServer.ERR_NO_SPEECH, silent.error.errno);
    }

    @Test
    public void aRefusalAtStartReachesOnError() throws Exception {
        // The second argument 0 makes this server refuse the start with ERR_BUSY. The finally
        // block closes it even when an assertion fails; the server from setUp is closed in
        // tearDown.
        PrivateProtocolServer full = new PrivateProtocolServer(0, 0);
        try {
            OralEvalSDKFactory.initServerAndPort("127.0.0.1", full.getPort());
            Session s = new Session();
            OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("busy",
                    Session.file(Session.pcm(1000, 8000, 0))), s);
            s.await();
            assertEndsWith(s.calls, "onError");
            assertEquals(PrivateProtocolServer.ERR_BUSY, s.error.errno);
        } finally {
            full.close();
        }
    }

    @Test
    public void aGivenAddressBeatsOfflineFallback() throws Exception {
        Session s = new Session();
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig("good morning",
                Session.file(Session.pcm(600, 8000, 0)));
        // The fallback flag is set, but the server is reachable, so the online path is taken and
        // hasAsr stays false.
        config.set_useOfflineWhenFailedToConnectToServer(true);
        OralEvalSDKFactory.start(app, config, s);
        s.await();
        assertEndsWith(s.calls, "onStartOralEval", "onStop");
        assertFalse(s.offline);
        assertEquals("good morning", json(s.result).get("refText").getAsString());
    }

    /** A connected channel that takes at most five bytes a write, as a nearly full send buffer does. */
    static class TrickleChannel extends SocketChannel {
        /**
         * Holds every byte accepted, in order, so the test can split the stream into packets
         * afterward.
         */
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        TrickleChannel() {
            super(SelectorProvider.provider());
        }

        @Override
        public int write(ByteBuffer src) {
            // At most five bytes per call, so a packet of a few hundred bytes takes dozens of
            // writes, and any write may stop partway through a packet.
            int n = Math.min(5, src.remaining());
            for (int i = 0; i < n; i++) {
                sent.write(src.get());
            }
            return n;
        }

        /**
         * Gathering writes throw, so the code under test must pass through the single-buffer write
         * above.
         */
        @Override public long write(ByteBuffer[] srcs, int offset, int length) { throw new UnsupportedOperationException(); }
        /**
         * Returning 0 means nothing ever arrives from the server.
         */
        @Override public int read(ByteBuffer dst) { return 0; }
        @Override public long read(ByteBuffer[] dsts, int offset, int length) { return 0; }
        @Override public boolean connect(SocketAddress remote) { return true; }
        @Override public boolean finishConnect() { return true; }
        @Override public boolean isConnected() { return true; }
        @Override public boolean isConnectionPending() { return false; }
        @Override public SocketChannel bind(SocketAddress local) { return this; }
        @Override public <T> SocketChannel setOption(SocketOption<T> name, T value) { return this; }
        @Override public <T> T getOption(SocketOption<T> name) { return null; }
        @Override public Set<SocketOption<?>> supportedOptions() { return null; }
        @Override public SocketChannel shutdownInput() { return this; }
        @Override public SocketChannel shutdownOutput() { return this; }
        @Override public Socket socket() { return null; }
        @Override public SocketAddress getRemoteAddress() { return null; }
        @Override public SocketAddress getLocalAddress() { return null; }
        @Override protected void implCloseSelectableChannel() { }
        @Override protected void implConfigureBlocking(boolean block) { }
    }

    @Test
    public void partlyWrittenPacketsAreFinishedBeforeAndWithTheStopPacket() throws Exception {
        // Queues two 100-byte opus frames so that pumpVoiceChunks has voice to send.
        new AudioStore().opusStore.opusFrames.addAll(Arrays.asList(new byte[100], new byte[100]));
        // Port 1 is never contacted, because the socket is replaced on the next lines.
        OnlinePrivHandler.OnlinePrivContext context = new OnlinePrivHandler.OnlinePrivContext("127.0.0.1", 1);
        TrickleChannel channel = new TrickleChannel();
        context.socket = channel;
        // A null return means the pump went through even though the channel takes only five bytes
        // and the voice packet is left partly written.
        assertNull(context.pumpVoiceChunks());
        context.resetBuffers();
        // writeStopPacket returns false until everything is out; it must first finish the pending
        // voice packet, then send the stop packet. The 1000-call bound stops a loop that never
        // completes.
        for (int writes = 0; !context.writeStopPacket(); writes++) {
            assertTrue("the stop packet is written", writes < 1000);
        }
        byte[] sent = channel.sent.toByteArray();
        // A packet's length field at offset 8 counts the bytes after itself, so the voice packet
        // spans 12 bytes plus that value.
        int voice = 12 + ByteBuffer.wrap(sent).getInt(8);
        // A type-16 packet with no attributes; the bytes after the voice packet must equal it
        // exactly, with nothing lost or repeated.
        byte[] stop = new RequestPacket(16, new HashSet<Object>()).toBytes();
        assertEquals(voice + stop.length, sent.length);
        assertArrayEquals(stop, Arrays.copyOfRange(sent, voice, sent.length));
    }
}

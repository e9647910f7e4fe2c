/*
 * Feeds 16 kHz, 16-bit mono audio to the Arbitrator in 200 ms frames, read from a caller's
 * InputStream or from the microphone. A state machine drives the loop: entering endpoint opens the
 * source, initialized schedules a read tick, and reading pulls one frame, forwards it and queues
 * the next tick. The machine alternates between initialized and reading until a stop, a read
 * failure or end of input. An optional VAD stops the flow after too much silence before or after
 * speech. All messages run on a handler on the controller's shared thread.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import au.com.ds.ef.EventHolder;
import au.com.ds.ef.Flow;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateHolder;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;

import cn.gardario.vad.VAD;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageListener;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkController;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkEventListener;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class VoiceSourceHandler implements SdkEventListener {

    /**
     * Allowed silence in milliseconds: vadBeforeMs until speech is heard, then vadAfterMs.
     * silenceCount counts consecutive silent 10 ms VAD chunks against this limit.
     */
    private int silenceLimitMs = 2000;
    private int silenceCount = 0;

    static final String TAG = "VoiceSource";
    Flow stateMachine;
    boolean opusEnabled;
    AudioSource reader;
    VAD vad;
    boolean voiceStarted = false;
    Handler messageHandler;
    static final int MSG_READ_TICK = 1;
    static final int MSG_START = 2;
    /**
     * Set by the constructor; OralEvalSDKImpl refuses a new session while it is non-null.
     */
    public static VoiceSourceHandler instance;

    /**
     * Set on entering stopped or in onComplete. Once it is true, queued messages and handleEvent
     * calls are ignored.
     */
    boolean stopped = false;
    public static int FRAME_MS = 200;
    /**
     * 200 ms at 32000 bytes per second (16000 two-byte mono samples) gives 6400 bytes.
     */
    public static int FRAME_BYTES = FRAME_MS * 32000 / 1000/* = 6400 */;

    public enum VoiceSourceEvent implements EventHolder {
        initOk, initFail, readTick, readFail, stop
    }
    public enum VoiceSourceState implements StateHolder {
        endpoint, initialized, reading, stopped
    }

    /**
     * Releases the source and the VAD. close nulls what it frees, so a later close does nothing,
     * and stopped blocks any tick still queued.
     */
    @Override
    public void onComplete() {
        LogBuffer.ONE.i("VoiceSource", "quit VoiceSource");
        stopped = true;
        reader.close();
        if(null != vad) {
            vad.destroy();
            vad = null;
        }
    }

    /**
     * The message handler and all state hooks are registered before MSG_START is sent at the end,
     * so the machine starts on the SDK thread only after every hook exists.
     */
    public VoiceSourceHandler(final SdkController controller, final InputStream inputStream, boolean opusEncoding) {
        Log.i(TAG, "new "+getClass().getSimpleName()+"@ t"+Thread.currentThread().getId());
        instance = this;
        instance.opusEnabled = opusEncoding;
        messageHandler = controller.createHandler(getClass().getSimpleName(), new MessageListener() {
            @Override @SuppressWarnings("unchecked")
            public void onMessage(Message message) {
                // A MSG_READ_TICK queued by reading just before a stop arrives after the flow has
                // finished; this guard drops it.
                if (stopped) {
                    LogBuffer.ONE.w(TAG, "received message " + message.what + " after handler stopped");
                    return;
                }
                // Exceptions from a transition are logged and swallowed, so the shared looper
                // keeps running.
                try {
                    switch (message.what) {
                        case MSG_READ_TICK:
                            reader.trigger(VoiceSourceEvent.readTick);
                            break;
                        case MSG_START:
                            stateMachine.start(true, reader);
                            break;
                        default:
                            LogBuffer.ONE.e(TAG, "unknown msg " + message.what);
                    }
                } catch (Exception e) {
                    LogBuffer.ONE.e(TAG, "process message " + message.what, e);
                }
            }
        });
        reader = new AudioSource();
        // endpoint goes to initialized on initOk and ends on initFail or stop. initialized goes to
        // reading on readTick and ends on stop. reading goes back to initialized on readTick and
        // ends on stop or readFail.
        stateMachine = FlowBuilder.from(VoiceSourceState.endpoint)
                .transit(
                        FlowBuilder.on(VoiceSourceEvent.initOk).to(VoiceSourceState.initialized)
                                .transit(
                                        FlowBuilder.on(VoiceSourceEvent.readTick).to(VoiceSourceState.reading)
                                                .transit(FlowBuilder.on(VoiceSourceEvent.readTick).to(VoiceSourceState.initialized),
                                                        FlowBuilder.on(VoiceSourceEvent.stop).finish(VoiceSourceState.stopped),
                                                        FlowBuilder.on(VoiceSourceEvent.readFail).finish(VoiceSourceState.stopped)),
                                        FlowBuilder.on(VoiceSourceEvent.stop).finish(VoiceSourceState.stopped)),
                        FlowBuilder.on(VoiceSourceEvent.initFail).finish(VoiceSourceState.stopped),
                        FlowBuilder.on(VoiceSourceEvent.stop).finish(VoiceSourceState.stopped));
        stateMachine.whenEnter(VoiceSourceState.endpoint, new ContextHandler<AudioSource>() {
            @Override
            public void call(AudioSource c) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + VoiceSourceState.endpoint.toString());
                // open returns an SDKError instead of throwing. Storing it on the context lets
                // entering stopped report it.
                SDKError error = c.open(inputStream);
                if (error != null) {
                    c.error = error;
                    c.trigger(VoiceSourceEvent.initFail);
                } else {
                    c.trigger(VoiceSourceEvent.initOk);
                }
                // The limit before speech comes from vadBeforeMs and is raised to at least 1000
                // ms. For example, 500 becomes 1000, which takes 100 silent 10 ms chunks.
                if(controller.getStartConfig().isVadEnable()){
                    // 16 kHz audio in 10 ms frames, as fed below
                    vad = new VAD(16, 10);
                    silenceLimitMs = controller.getStartConfig().getVadBeforeMs();
                    if(silenceLimitMs < 1000){// 不允许低于1000ms
                        silenceLimitMs = 1000;
                    }
                    voiceStarted = false;
                    silenceCount = 0;
                }
            }
        });
        stateMachine.whenEnter(VoiceSourceState.initialized, new ContextHandler<AudioSource>() {
            @Override
            public void call(AudioSource c) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + VoiceSourceState.initialized.toString());
                // Paces ticks to the frame time. If the last read finished 30 ms ago, the next
                // tick waits 200 - 30 - 10 = 160 ms. Before any read, lastReadTime is 0, so the
                // first tick fires at once.
                messageHandler.sendEmptyMessageDelayed(MSG_READ_TICK, c.getRemainingMs());
            }
        });
        stateMachine.whenEnter(VoiceSourceState.stopped, new ContextHandler<AudioSource>() {
            @Override
            public void call(AudioSource c) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + VoiceSourceState.stopped.toString());
                // stopped is set before reporting, so messages still queued are ignored. An error
                // is reported as exVoiceSourceError; otherwise the endReason is reported, which
                // stays UserAction when the stop came through handleEvent.
                stopped = true;
                c.close();
                if (c.error != null) {
                    Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exVoiceSourceError,
                            ByteUtils.singletonMap(c.error, "error"));
                } else {
                    Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exVoiceSourceEnd,
                            ByteUtils.singletonMap(c.endReason, "reason"));
                }
            }
        });
        stateMachine.whenEnter(VoiceSourceState.reading, new ContextHandler<AudioSource>() {
            @Override
            public void call(AudioSource c) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + VoiceSourceState.reading.toString());
                try {
                    // A new buffer is made for each frame because the array is handed to the
                    // Arbitrator inside the event map.
                    byte[] voiceData = new byte[FRAME_BYTES];
                    boolean isEndOfStream = c.read(voiceData);
                    // The next tick is queued before the frame is sent. That tick moves the
                    // machine back to initialized, which schedules the following read.
                    messageHandler.sendEmptyMessage(MSG_READ_TICK);
                    // Both branches send the same map of voiceData and audioSessionId and differ
                    // only in the event. At end of input, the last frame, padded with silence, is
                    // still sent before the stop with InputStreamEnd.
                    if (instance.opusEnabled) {
                        HashMap map = ByteUtils.singletonMap(voiceData, "voiceData");
                        map.put("audioSessionId", reader.audioSessionId);
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOpusData, map);
                        if(isEndOfStream){
                            reader.setEndReason(IOralEvalSDK.EndReason.InputStreamEnd);
                            c.trigger(VoiceSourceEvent.stop);
                            return;
                        }
                    } else {
                        HashMap map = ByteUtils.singletonMap(voiceData, "voiceData");
                        map.put("audioSessionId", reader.audioSessionId);
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exVoiceData, map);
                        if(isEndOfStream){
                            reader.setEndReason(IOralEvalSDK.EndReason.InputStreamEnd);
                            c.trigger(VoiceSourceEvent.stop);
                            return;
                        }
                    }
                    // Each step feeds 10 ms to the VAD, so a limit of 2000 ms needs 200 silent
                    // steps in a row. With 6400-byte frames the loop runs i = 0..19, which is 20
                    // steps.
                    if(null != vad){
                        // each VAD frame is 320 bytes, i.e. 10 ms of 16 kHz 16-bit audio
                        for(int i = 0; ((i+1) * 320 <= voiceData.length); i++){
                            // silenceCount is a field, so a run of silence that spans several
                            // frames keeps counting. The frame is sent before this check, so the
                            // frame that reaches a limit is still delivered.
                            byte[] data = new byte[320];
                            System.arraycopy(voiceData, i*320, data, 0, 320);
                            if(data.length == 320){
                                int ret = vad.processFrame(data);
                                // Before speech, a silent run that reaches the limit ends with
                                // NoVoice. The first voiced chunk switches to vadAfterMs, kept
                                // within 20 to 3000 ms; for example, 500 ms means 50 silent chunks
                                // end with VoiceEnd.
                                if(!voiceStarted){
                                    if(ret == 0){
                                        silenceCount++;
                                        if(silenceCount * 10 >= silenceLimitMs){
                                            // timeout
                                            reader.setEndReason(IOralEvalSDK.EndReason.NoVoice);
                                            c.trigger(VoiceSourceEvent.stop);
                                            return;
                                        }
                                    }else{
                                        // start speaking
                                        voiceStarted = true;
                                        silenceCount = 0;
                                        silenceLimitMs = controller.getStartConfig().getVadAfterMs();
                                        if(silenceLimitMs > 3000){
                                            silenceLimitMs = 3000;// 语音时，指定不允许长于3秒
                                        }
                                        if(silenceLimitMs < 20){
                                            silenceLimitMs = 20;// 语音时，指定不允许少于20ms
                                        }
                                    }

                                }else{
                                    // After speech, any voiced chunk resets the run, so only
                                    // unbroken silence that reaches the limit ends the flow.
                                    if(ret == 0){
                                        silenceCount++;
                                        if(silenceCount * 10 >= silenceLimitMs){
                                            // timeout
                                            reader.setEndReason(IOralEvalSDK.EndReason.VoiceEnd);
                                            c.trigger(VoiceSourceEvent.stop);
                                            return;
                                        }
                                    }else{
                                        silenceCount = 0;
                                    }
                                }
                            }
                        }
                    }
                } catch (SDKException e) {
                    // The stored error makes entering stopped report exVoiceSourceError instead of
                    // an end reason.
                    c.error = e.getError();
                    c.trigger(VoiceSourceEvent.readFail);
                    LogBuffer.ONE.e(TAG, "reading", e.getError().exp);
                }
            }
        });
        messageHandler.sendEmptyMessage(MSG_START);
    }

    /**
     * Only stop is acted on, through safeTrigger, and nothing happens once the flow has stopped.
     */
    public void handleEvent(VoiceSourceEvent event, HashMap ctx){
        if(stopped)
            return;
        if(event.equals(VoiceSourceEvent.stop)){
            LogBuffer.ONE.i("LJ", "VoiceSource stop");
            reader.safeTrigger(VoiceSourceEvent.stop);
        }
    }

    @Override
    public void onEvent(Enum event, HashMap map) {
        // The cast requires a VoiceSourceEvent; any other enum throws ClassCastException.
        handleEvent((VoiceSourceEvent)event, map);
    }


    /**
     * Per-session context for the state machine. It holds the open input, the time of the last
     * read used for pacing, and the error or end reason reported on stop.
     */
    static class AudioSource extends StatefulContext {
        long lastReadTime;
        InputStream inputStream;
        int audioSessionId = -1;
        AudioRecord audioRecord;
        SDKError error;
        private IOralEvalSDK.EndReason endReason = IOralEvalSDK.EndReason.UserAction;

        public void setEndReason(IOralEvalSDK.EndReason endReason) {
            this.endReason = endReason;
        }

        AudioSource(){
            super("cVoiceSource");
        }

        SDKError open(InputStream is){
            // A caller's stream takes precedence; the microphone is opened only when is is null.
            if(is!=null){
                inputStream = is;
                return null;
            }
            try {
                // The 32000-byte buffer holds one second of 16 kHz, 16-bit mono audio.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 32 * 1000);
                // Waits through at most two 50 ms sleeps for initialization. startRecording is
                // tried either way, and a recorder that is not initialized throws
                // IllegalStateException, which is returned as a Device error.
                int waitTries = 2;
                while (audioRecord.getState()!= AudioRecord.STATE_INITIALIZED && waitTries>0) {
                    waitTries--;
                    Thread.sleep(50);
                }
                audioRecord.startRecording();
                audioSessionId = -1;
                try{
                    // The session id is fetched by reflection on API 16 and later. If that fails,
                    // the id stays -1 and the failure is only logged.
                    if(audioRecord!=null&&Build.VERSION.SDK_INT>=16)
                        audioSessionId = (Integer) audioRecord.getClass().getDeclaredMethod("getAudioSessionId").invoke(audioRecord);
                }catch (Exception e) {
                    LogBuffer.ONE.e(TAG, "getting audio session id", e);
                }
            } catch (IllegalStateException e) {
                return new SDKError(SDKError.ErrorCategory.Device, -1001, e);
            }catch (Exception e){
                return new SDKError(SDKError.ErrorCategory.Device, -1001, e);
            }
            return null;
        }

        static final byte[] silence = new byte[FRAME_BYTES];
        int zeroCheckLeft = 5;
        int retriesLeft = 3;
        /**
         * Fills data completely and returns false, or returns true at end of input after padding
         * the unread tail with silence. Each read starts at data.length - size, which equals
         * offset, and reading goes on until size reaches 0.
         */
        boolean read(byte[] data) throws SDKException {
            int offset = 0;
            int size = data.length;
            while (offset < data.length) {
                int bytesRead;
                if (inputStream != null) {
                    try {
                        bytesRead = inputStream.read(data, data.length - size, size);
                    } catch (IOException e) {
                        throw new SDKException(new SDKError(SDKError.ErrorCategory.Device, -1002, e));
                    }
                    // A return of 0 or -1 ends the stream. The rest of the frame is zero-filled
                    // and true is returned, so the caller still sends one full last frame.
                    if (bytesRead <= 0) {
                        LogBuffer.ONE.i(TAG, "input voice stream ended with read return "+bytesRead);
                        System.arraycopy(silence, 0, data, data.length - size, size);
                        return true;
                    }
                } else {
                    try {
                        bytesRead = audioRecord.read(data, data.length - size, size);
                        // Each failed read lowers retriesLeft, and successful reads do not raise
                        // it. Over the session, the first two failures are logged and padded, and
                        // the third throws.
                        if (bytesRead <= 0) {
                            if (retriesLeft > 0)
                                retriesLeft--;
                            if (retriesLeft <= 0)
                                throw new SDKException(new SDKError(SDKError.ErrorCategory.Device, -1001, new RuntimeException("read returns " + bytesRead)));
                            LogBuffer.ONE.w(TAG, "read returns " + bytesRead + " time -" + retriesLeft);
                            if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                                int state = audioRecord.getState();
                                LogBuffer.ONE.w(TAG, "audio record status:" + state);
                                state = audioRecord.getRecordingState();
                                LogBuffer.ONE.w(TAG, "is audio recording?" + (state == AudioRecord.RECORDSTATE_RECORDING));
                            }
                            // The rest of the frame is padded with silence and the frame is
                            // delivered, keeping what was already read.
                            System.arraycopy(silence, 0, data, data.length - size, size);
                            bytesRead = size;
                        }
                        // Until some chunk holds a non-zero byte, each all-zero chunk counts down
                        // from five, and the fifth such chunk throws. One non-zero byte sets the
                        // counter to -1 and ends the check. A chunk padded with silence after a
                        // failed read counts as all zero.
                        if (zeroCheckLeft > 0) {
                            boolean okVoice = false;
                            for (int i = data.length - size; i < data.length - size + bytesRead; i++) {
                                if (data[i] != 0) {
                                    okVoice = true;
                                    break;
                                }
                            }
                            if (okVoice)
                                zeroCheckLeft = -1;
                            else {
                                zeroCheckLeft--;
                                if (zeroCheckLeft == 0)
                                    throw new SDKException(new SDKError(SDKError.ErrorCategory.Device, -1001, new RuntimeException("all zero data from microphone")));
                            }
                        }
                    } catch (SDKException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new SDKException(new SDKError(SDKError.ErrorCategory.Device, -1001, e));
                    }
                }
                offset += bytesRead;
                size -= bytesRead;
            }
            // Stamped only after a complete frame, for use by getRemainingMs.
            lastReadTime = System.currentTimeMillis();
            return false;
        }

        /**
         * Returns 0 once more than one frame time has passed since the last read. Otherwise it
         * returns the frame time minus the elapsed time minus 10 ms.
         */
        int getRemainingMs() {
            long consummedTime = System.currentTimeMillis() - lastReadTime;
            if (consummedTime > FRAME_MS)
                return 0;
            return (int) (FRAME_MS - consummedTime - 10);
        }

        /**
         * Closes whichever source open set up. The AudioRecord is stopped and released in separate
         * tries, so a failing stop still releases it. Nulling the fields makes repeated calls
         * harmless.
         */
        void close() {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                }
                inputStream = null;
            } else if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignore) {
                }
                try {
                    audioRecord.release();
                } catch (Exception ignore) {
                }
                audioRecord = null;
            }
        }
    }
}

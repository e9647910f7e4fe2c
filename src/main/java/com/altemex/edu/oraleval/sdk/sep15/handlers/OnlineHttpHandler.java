/*
 * Runs one online evaluation over HTTP as a four-stage state machine driven by messages on a
 * controller-made handler. Connecting builds the uploader and worker, then checks the connection
 * every 100 ms until it succeeds, fails or the configured connect timeout passes. In sendingVoice,
 * Opus frames are forwarded every 350 ms while worker exceptions are watched. An external
 * get-result event sets a flag the next voice tick acts on. In gettingResult, remaining audio is
 * flushed, the request is sent and results are polled every 200 ms up to a wait limit based on
 * text length. Every path ends in stopped, which sets the shared stopped flag and reports an
 * error, or the response and play URL, to the Arbitrator.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import au.com.ds.ef.EventHolder;
import au.com.ds.ef.Flow;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateHolder;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageListener;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkController;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkEventListener;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.ServerResponse;
import com.altemex.edu.oraleval.sdk.sep15.threads.HttpThread;
import com.altemex.edu.oraleval.sdk.sep15.utils.AudioStore;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKException;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.EvalUploader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class OnlineHttpHandler implements SdkEventListener {

    static final String TAG = "OnlineHttp";
    /**
     * Codes carried by the SDKErrors this handler builds: connection setup or timeout, a failed or
     * timed-out result, and a failure reading stored audio.
     */
    public static final int ERR_CONNECT = -7;
    public static final int ERR_RESULT = -8;
    public static final int ERR_AUDIO_READ = -9;

    /**
     * The flag is set before triggering because getResult has no transition from connecting. In
     * that case the trigger does nothing, and the first voice tick after connectOK picks the flag
     * up.
     */
    public void dispatchEvent(OnlineHttpEvent event, HashMap<String, Object> eventData) {
        if (stopped) {
            return;
        }
        LogBuffer.ONE.i(TAG, "to handle external event:" + event);
        if (OnlineHttpEvent.eGetResult.equals(event)) {
            session.setResultReady(true);
            session.safeTrigger(OnlineHttpSignal.getResult);
        } else {
            LogBuffer.ONE.w(TAG, "unhandled event:" + event);
        }
    }

    @Override
    public void onComplete() {
        // Sets stopped before closing so queued messages are ignored rather than reaching a
        // session whose worker is now null.
        stopped = true;
        session.close();
    }

    /**
     * Context passed to every stage handler. It holds the HTTP worker, the audio send cursor, the
     * wait limit, the error, and the response with its play URL.
     */
    static class OnlineHttpSession extends StatefulContext {
        static Pattern IP_PATTERN = Pattern.compile("([0-9.]+){4}");
        /**
         * Set by start from the oral text length; it bounds how long result polling may run.
         */
        int maxWaitMs;
        HttpThread worker;

        private boolean resultReady;
        SDKError error;

        public SDKError getError() {
            return error;
        }

        public void setError(SDKError error) {
            this.error = error;
        }


        OnlineHttpSession() {
            super("c" + OnlineHttpHandler.TAG);
        }

        /**
         * The comparison is strict. With maxWaitMs 2000, a wait of 2000 ms has not timed out but
         * 2200 ms has.
         */
        boolean hasTimedOut(int waitingMs) {
            return waitingMs > maxWaitMs;
        }

        /**
         * Index of the next Opus frame not yet handed to the worker; it only grows.
         */
        int sentIndex;


        /**
         * Returns null on success. Frames from sentIndex up to the store's current count go out as
         * one batch, or an empty list if none are new. Any exception becomes a Network error with
         * ERR_AUDIO_READ instead of being thrown.
         */
        SDKError sendAudio() {
            try {
                ArrayList<byte[]> datas = new ArrayList<byte[]>(AudioStore.instance.opusStore.getFrameCount() - sentIndex);
                while (sentIndex < AudioStore.instance.opusStore.getFrameCount()) {
                    datas.add(AudioStore.instance.opusStore.getFrame(sentIndex, AudioStore.StorageType.onlineHttp));
                    sentIndex++;
                }
                worker.sendVoice(datas);
                return null;
            } catch (Exception e) {
                return new SDKError(SDKError.ErrorCategory.Network, ERR_AUDIO_READ, e);
            }
        }

        /**
         * Called only after the final audio flush in gettingResult; results are polled after it.
         */
        void finishWorker() throws SDKException {
            worker.sendRequest();
        }

        /**
         * Worked values: 25 characters gives (25 + 9) / 10 = 3, so 3000 ms, while 5 characters
         * gives 1000 ms, which is raised to 2000. A socketTimeout of 0 then becomes maxWaitMs +
         * 1000, for example 4000, and is passed as both timeout arguments. callId is used as the
         * identity when it is non-empty, otherwise userId. Any failure returns an ERR_CONNECT
         * error and leaves worker unset.
         */
        SDKError start(String url, String appKey, String userId, String callId, String sessionId, String businessTag, String oralText, String serviceType, String host_ip, int socketTimeout, OralEvalEnum evalMode) {
            // one second per started block of ten characters, at least two seconds
            maxWaitMs = (oralText.length() + 9) / 10 * 1000;
            if (maxWaitMs < 2000) {
                maxWaitMs = 2000;
            }
            if (socketTimeout == 0) {
                socketTimeout = maxWaitMs + 1000;
            }
            LogBuffer.ONE.d(TAG, "SM>>INFO : host-> " + url);
            try {
                EvalUploader ongoing = EvalUploader.create(socketTimeout, socketTimeout, TextUtils.isEmpty(callId) ? userId : callId, businessTag, oralText, serviceType, sessionId, host_ip, evalMode);
                worker = new HttpThread(url);
                worker.setUploader(ongoing);
            } catch (Exception e) {
                return (new SDKError(SDKError.ErrorCategory.Network, ERR_CONNECT, e));
            }
            return null;
        }

        boolean isConnected() throws IOException {
            return worker.isConnected();
        }


        public void setResultReady(boolean resultReady) {
            this.resultReady = resultReady;
        }


        public boolean isResultReady() {
            return resultReady;
        }

        /**
         * A null check guards it, and clearing worker makes a second call do nothing.
         */
        public void close() {
            if (worker != null) {
                worker.release();
                worker = null;
            }
        }



        /**
         * Returns true once the request has finished either way, with an error set or a response
         * stored, and false while still pending. A missing code reads as 0 and, like 200, is not
         * an error. For example, code 501 gives an Unknown_word error and 500 gives a Network
         * error, both with ERR_RESULT. With no error and empty result content, polling continues.
         */
        public boolean checkResponse() {
            SDKError error = (SDKError) worker.getResults().get("exception");
            String errorMsg = (String) worker.getResults().get("error");
            String resultContent = (String) worker.getResults().get("result");
            String zipUrl = (String) worker.getResults().get("url");
            Object codeObj = worker.getResults().get("code");
            int code = codeObj == null ? 0 : (int) codeObj;

            if (error != null) {
                setError(error);
                return true;
            }


            if (200 != code && 0 != code) {
                if (code == 501) {
                    setError(new SDKError(SDKError.ErrorCategory.Unknown_word, ERR_RESULT, new RuntimeException("http code:" + code + " message:" + errorMsg)));
                } else {
                    setError(new SDKError(SDKError.ErrorCategory.Network, ERR_RESULT, new RuntimeException("http code:" + code + " message:" + errorMsg)));

                }
                return true;
            }

            if (TextUtils.isEmpty(resultContent)) {
                return false;
            }

            setResponse(resultContent);
            // The play URL is derived from the worker's "url" entry only when a result is present.
            setUrl(ServerResponse.buildPlayUrl(zipUrl));
            return true;
        }

        private String url;

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }


        void setResponse(String response) {
            this.response = response;
        }

        String getResponse() {
            return response;
        }

        private String response;

        /**
         * Reads just the worker's exception entry, so the voice loop can stop early without
         * parsing a response.
         */
        public SDKError pollException() {
            return (SDKError) worker.getResults().get("exception");
        }
    }

    /**
     * Normal path: connecting, sendingVoice, gettingResult, stopped. A failure in any earlier
     * stage finishes directly in stopped.
     */
    public static enum OnlineHttpStage implements StateHolder {
        connecting, sendingVoice, gettingResult, stopped
    }

    public static enum OnlineHttpEvent {
        eGetResult
    }


    public static enum OnlineHttpSignal implements EventHolder {
        connectFailed, connectOK, sendVoiceFailed, getResult, gotResult, getResultFailed
    }

    static final int MSG_GET_RESULT = 1;

    static final int MSG_CHECK_CONNECT = 3;
    static final int MSG_CHECK_RESULT = 5;
    static final int MSG_SEND_VOICE = 6;
    private String lastText;
    private int lastIndex;

    /**
     * Poll counters live on the handler, not the session. Neither is reset, and each counts the
     * checks already made in its stage.
     */
    int connectPolls = 0;
    int resultPolls = 0;
    static final int CONNECT_POLL_MS = 100;
    static final int RESULT_POLL_MS = 200;
    static final int VOICE_POLL_MS = 350;
    static final int TIMEOUT_MS = 1000;

    Handler handler;

    OnlineHttpSession session;

    boolean stopped = false;

    Flow stateMachine;
    public static OnlineHttpHandler instance;

    public OnlineHttpHandler(final SdkController controller, final String url) {
        Log.i(TAG, "new " + getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        instance = this;
        handler = controller.createHandler(getClass().getSimpleName(), new MessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (stopped) {
                    LogBuffer.ONE.w(TAG, "received message " + msg.what + " after handler stopped");
                    return;
                }

                // Exceptions from a stage transition or the worker are logged here and not passed
                // to the handler thread.
                try {
                    switch (msg.what) {
                        case MSG_GET_RESULT:
                            session.trigger(OnlineHttpSignal.getResult);
                            break;

                        case MSG_CHECK_CONNECT:
                            boolean connected = false;

                            try {
                                connected = session.isConnected();
                            } catch (Exception e) {
                                session.setError(new SDKError(SDKError.ErrorCategory.Network, ERR_CONNECT, e));
                                session.trigger(OnlineHttpSignal.connectFailed);
                                break;
                            }

                            if (connected) {
                                session.trigger(OnlineHttpSignal.connectOK);
                                break;
                            }

                            // For example, with a 3000 ms connect timeout, the check made when
                            // connectPolls reaches 30 fails. That is the 31st check, about 3100 ms
                            // after connecting began, since the first runs 100 ms after entry.
                            if (connectPolls * CONNECT_POLL_MS >= controller.getStartConfig().getConnectTimeout()) {
                                session.setError(new SDKError(SDKError.ErrorCategory.Network, ERR_CONNECT, new RuntimeException("connect timeout " + connectPolls * CONNECT_POLL_MS)));
                                session.trigger(OnlineHttpSignal.connectFailed);
                                break;
                            }

                            connectPolls++;
                            handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, CONNECT_POLL_MS);
                            break;

                        case MSG_CHECK_RESULT:
                            // gotResult is triggered whenever checkResponse returns true,
                            // including when it stored an error. The stopped stage then reports
                            // that error, because an error takes precedence there.
                            if (session.checkResponse()) {
                                session.trigger(OnlineHttpSignal.gotResult);
                                break;
                            }

                            // For example, with maxWaitMs 2000 the limit is crossed at resultPolls
                            // 11 (2200 > 2000). That is the 12th check, about 2400 ms after the
                            // request was sent.
                            if (session.hasTimedOut(resultPolls * RESULT_POLL_MS)) {
                                session.setError(new SDKError(SDKError.ErrorCategory.Network, ERR_RESULT, new RuntimeException("stop timeout in " + resultPolls * RESULT_POLL_MS)));
                                session.trigger(OnlineHttpSignal.getResultFailed);
                                break;
                            }
                            resultPolls++;
                            handler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, RESULT_POLL_MS);
                            break;

                        case MSG_SEND_VOICE:
                            // A worker exception is checked before more audio is queued, so a
                            // broken upload stops the loop at once.
                            SDKError error = session.pollException();
                            if (error != null) {
                                session.setError(error);
                                session.trigger(OnlineHttpSignal.sendVoiceFailed);
                                break;
                            }
                            error = session.sendAudio();
                            if (error != null) {
                                session.setError(error);
                                session.trigger(OnlineHttpSignal.sendVoiceFailed);
                                break;
                            }
                            // The flag is checked after this tick's send, so audio captured up to
                            // now is already out before gettingResult flushes the rest.
                            if (session.isResultReady()) {
                                session.trigger(OnlineHttpSignal.getResult);
                                break;
                            }
                            handler.sendEmptyMessageDelayed(MSG_SEND_VOICE, VOICE_POLL_MS);
                            break;

                        default:
                            LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
                            break;
                    }
                } catch (Exception e) {
                    LogBuffer.ONE.e(TAG, "process message " + msg.what, e);
                }
            }
        });


        try {
            // If the session cannot be created, a Device error is reported and the constructor
            // returns before the state machine exists, so no stage ever runs.
            session = new OnlineHttpSession();
        } catch (Exception e) {
            SDKError error = new SDKError(SDKError.ErrorCategory.Device, -1003, e);
            Arbitrator.instance.onEvent(Arbitrator.ExternalEvent.exOnlineHttpError, ByteUtils.singletonMap(error, "error"));
            return;
        }

        // connectOK leads to sendingVoice, getResult leads to gettingResult, and gotResult or
        // getResultFailed finish. sendVoiceFailed and connectFailed finish from their own stages.
        stateMachine = FlowBuilder.from(OnlineHttpStage.connecting).transit(
                FlowBuilder.on(OnlineHttpSignal.connectOK).to(OnlineHttpStage.sendingVoice).transit(

                        FlowBuilder.on(OnlineHttpSignal.getResult).to(OnlineHttpStage.gettingResult).transit(
                                FlowBuilder.on(OnlineHttpSignal.gotResult).finish(OnlineHttpStage.stopped),
                                FlowBuilder.on(OnlineHttpSignal.getResultFailed).finish(OnlineHttpStage.stopped))

                , FlowBuilder.on(OnlineHttpSignal.sendVoiceFailed).finish(OnlineHttpStage.stopped))
                ,
                FlowBuilder.on(OnlineHttpSignal.connectFailed).finish(OnlineHttpStage.stopped)
        );


        stateMachine.whenEnter(OnlineHttpStage.connecting, new ContextHandler() {
            public void enter(OnlineHttpSession context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + OnlineHttpStage.connecting.toString());

                // Arguments by position: the config uid is callId, and controller.getUserAgent() is
                // businessTag. Each entry gets a fresh random UUID as sessionId.
                SDKError error = context.start(url, controller.getAppKey(), controller.getMacAddress(), controller.getStartConfig().getUid(), UUID.randomUUID().toString(), controller.getUserAgent(), controller.getStartConfig().getOralText(), controller.getStartConfig().getServiceType(), controller.getStartConfig().getHost_ip(), controller.getStartConfig().getSocket_timeout(), controller.getStartConfig().getOralEvalMode());
                // A setup failure triggers connectFailed from inside the entry handler, so no
                // connect polling is scheduled.
                if (error != null) {
                    context.setError(error);
                    context.trigger(OnlineHttpSignal.connectFailed);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, CONNECT_POLL_MS);
                }
            }

            @Override
            public void call(StatefulContext context) throws Exception {
                enter((OnlineHttpSession) context);
            }
        });

        stateMachine.whenEnter(OnlineHttpStage.sendingVoice, new ContextHandler() {
            public void enter(OnlineHttpSession context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + OnlineHttpStage.sendingVoice.toString());

                // The first voice tick is delayed a full interval, so any audio stored while
                // connecting is sent together then.
                handler.sendEmptyMessageDelayed(MSG_SEND_VOICE, VOICE_POLL_MS);
            }

            @Override
            public void call(StatefulContext context) throws Exception {
                enter((OnlineHttpSession) context);
            }
        });

        stateMachine.whenEnter(OnlineHttpStage.gettingResult, new ContextHandler() {
            public void enter(OnlineHttpSession context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + OnlineHttpStage.gettingResult.toString());
                // Pending voice ticks are removed first so none runs after the request is sent.
                // The order is: last audio flush, sendRequest, then result polling.
                handler.removeMessages(MSG_SEND_VOICE);
                SDKError error = context.sendAudio();
                if (error != null) {
                    context.setError(error);
                    context.trigger(OnlineHttpSignal.getResultFailed);
                    return;
                }
                context.finishWorker();
                handler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, RESULT_POLL_MS);
            }

            @Override
            public void call(StatefulContext context) throws Exception {
                enter((OnlineHttpSession) context);
            }
        });

        stateMachine.whenEnter(OnlineHttpStage.stopped, new ContextHandler() {
            public void enter(OnlineHttpSession context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + OnlineHttpStage.stopped.toString());
                stopped = true;
                // An error wins over the response here. The result map carries both the "result"
                // and "url" keys.
                if (context.getError() != null) {
                    LogBuffer.ONE.e(TAG, "error:" + context.getError(), context.getError().exp);
                    Arbitrator.instance.onEvent(Arbitrator.ExternalEvent.exOnlineHttpError, ByteUtils.singletonMap(context.getError(), "error"));
                } else {
                    if (context.getResponse() == null) {
                        LogBuffer.ONE.e(TAG, "nor error neither result");
                        Arbitrator.instance.onEvent(Arbitrator.ExternalEvent.exOnlineHttpError, ByteUtils.singletonMap(new SDKError(SDKError.ErrorCategory.Network, ERR_RESULT, new RuntimeException("nor error neither result")), "error"));
                    }
                    LogBuffer.ONE.i(TAG, "result:" + context.getResponse());


                    HashMap<String, Object> res = ByteUtils.singletonMap(context.getResponse(), "result");
                    res.put("url", context.getUrl());
                    Arbitrator.instance.onEvent(Arbitrator.ExternalEvent.exOnlineHttpResult, res);

                }
            }

            @Override
            public void call(StatefulContext context) throws Exception {
                enter((OnlineHttpSession) context);
            }
        });

        // Starting the flow enters connecting at once, so setup of the uploader and worker runs
        // inside the constructor.
        stateMachine.start(session);
    }

    @Override
    public void onEvent(Enum event, HashMap obj) {
        // The cast throws ClassCastException for any enum other than OnlineHttpEvent.
        dispatchEvent((OnlineHttpEvent) event, obj);
    }
}

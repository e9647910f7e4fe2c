/*
 * Runs one offline evaluation as a small state machine driven by messages on a controller-made
 * handler. Entering running starts a worker thread and then, every 200 ms, checks the worker for
 * an error and forwards newly stored PCM frames to it. An external get-result event moves to
 * waittingResult, which flushes the last frames, stops sending and polls the worker every 50 ms
 * until a result, an error or the poll budget ends. Entering stopped sets the shared stopped flag,
 * which makes later events and queued messages no-ops, and reports an error or a result to the
 * Arbitrator.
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

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageListener;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkController;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkEventListener;
import com.altemex.edu.oraleval.sdk.sep15.threads.OfflineThread;
import com.altemex.edu.oraleval.sdk.sep15.utils.AudioStore;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfflineEngineHandler implements SdkEventListener {

    static final String TAG = "OfflineEngine";

    static final int MSG_CHECK_RESULT = 5;
    static final int MSG_PUMP_AUDIO = 6;
    /**
     * Overwritten by each constructor call, so it refers to the most recently created handler.
     */
    public static OfflineEngineHandler instance;
    static final int TIMEOUT_MS = 1000;
    /**
     * Also paces the audio pump, which runs at four times this interval (200 ms).
     */
    static final int POLL_INTERVAL_MS = 50;

    /**
     * Only eGetResult is acted on, and only from running: no getResult transition is defined for
     * waittingResult or stopped, and once stopped the event is dropped before reaching the
     * machine.
     */
    public void dispatchEvent(OfflineEvent event, HashMap<String, Object> eventData) {
        if (stopped) {
            return;
        }
        LogBuffer.ONE.i(TAG, "to handle external event:" + event);
        if (OfflineEvent.eGetResult.equals(event)) {
            session.safeTrigger(OfflineSignal.getResult);
        } else {
            LogBuffer.ONE.w(TAG, "unhandled event:" + event);
        }
    }

    @Override
    public void onComplete() {
        // The flag is set before the worker is released, so messages still queued on the handler
        // return early instead of reaching a session whose worker is now null.
        stopped = true;
        session.release();
    }

    /**
     * Context passed to every stage handler. It owns the worker thread, the send cursor, the poll
     * budget and the worker's error or result.
     */
    static class OfflineSession extends StatefulContext {
        // number of result polls left before reporting a timeout
        int pollsLeft = TIMEOUT_MS / POLL_INTERVAL_MS;
        IOralEvalSDK.OfflineSDKError error;
        String result;

        OfflineThread worker;

        void start(SdkController c) {
            worker = new OfflineThread();
            worker.start(c.getStartConfig().getServiceType(), c.getStartConfig().getOralText());
        }

        /**
         * Index of the next frame in the PCM store that has not yet been handed to the worker; it
         * only grows.
         */
        private int sentCount;

        /**
         * Sends every frame from sentCount up to the store's current count as one batch. For
         * example, with 12 frames stored and 8 sent, frames 8 to 11 go out and sentCount becomes
         * 12. With no new frames an empty list is sent. If reading fails, the worker gets null.
         */
        void sendPendingAudio() {
            try {
                if (AudioStore.instance.pcmStore.getFrameCount() - sentCount >= 0) {
                    ArrayList<byte[]> datas = new ArrayList<byte[]>(AudioStore.instance.pcmStore.getFrameCount() - sentCount);
                    // The count is read again on each pass, so frames stored during the loop are
                    // also included; the list size given above is only its initial capacity.
                    while (sentCount < AudioStore.instance.pcmStore.getFrameCount()) {
                        datas.add(AudioStore.instance.pcmStore.getFrame(sentCount, AudioStore.StorageType.offline));
                        sentCount++;
                    }
                    worker.sendVoice(datas);
                } else {
                    worker.sendVoice(null);
                    LogBuffer.ONE.e(TAG, "some unknown problem: opus is empty");
                }
            } catch (Exception e) {
                worker.sendVoice(null);
                LogBuffer.ONE.e(TAG, "some unknown problem:", e);
            }
        }

        void stopSending() {
            worker.stop();
        }

        /**
         * Can run before start or more than once: a null worker is skipped, and nulling it makes a
         * second call do nothing.
         */
        void release() {
            if (worker != null) {
                worker.quit();
            }
            worker = null;
        }


        public IOralEvalSDK.OfflineSDKError getError() {
            return error;
        }

        public void setError(IOralEvalSDK.OfflineSDKError error) {
            this.error = error;
        }

        /**
         * Returns true only when the worker reports an error. A result is stored but false is
         * returned, so callers must check getResult separately.
         */
        boolean checkResponse() {
            Map<String, Object> outcome = worker.getResults();

            if (outcome.containsKey("error")) {
                setError((IOralEvalSDK.OfflineSDKError) outcome.get("error"));
                return true;
            }

            if (outcome.containsKey("result")) {
                setResult((String) outcome.get("result"));
            }

            return false;
        }


        void setResult(String result) {
            this.result = result;
        }

        String getResult() {
            return result;
        }
    }

    /**
     * Stages reached: running to waittingResult to stopped, or running straight to stopped on
     * error.
     */
    public static enum OfflineStage implements StateHolder {
        running, waittingResult, stopped
    }

    public static enum OfflineEvent {
        eGetResult
    }


    public static enum OfflineSignal implements EventHolder {
        error, getResult, gotResult
    }

    Handler handler;
    OfflineSession session;
    boolean stopped = false;
    Flow stateMachine;

    public OfflineEngineHandler(final SdkController controller) {
        Log.i(TAG, "new " + getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        instance = this;

        handler = controller.createHandler(getClass().getSimpleName(), new MessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (stopped) {
                    LogBuffer.ONE.w(TAG, "received message " + msg.what + " after handler stopped");
                    return;
                }

                switch (msg.what) {
                    case MSG_PUMP_AUDIO:
                        // The worker error is checked before sending, so a failing worker ends the
                        // pump. The message reschedules itself until waittingResult removes it.
                        if (session.checkResponse()) {
                            session.safeTrigger(OfflineSignal.error);
                            break;
                        }
                        session.sendPendingAudio();
                        handler.sendEmptyMessageDelayed(MSG_PUMP_AUDIO, POLL_INTERVAL_MS * 4);
                        break;

                    case MSG_CHECK_RESULT:
                        if (session.checkResponse()) {
                            session.safeTrigger(OfflineSignal.error);
                            break;
                        }
                        // An empty string counts as no result yet, so polling continues.
                        if (!TextUtils.isEmpty(session.getResult())) {
                            session.safeTrigger(OfflineSignal.gotResult);
                            break;
                        }
                        // 20 polls 50 ms apart mean the timeout fires about 21 × 50 ms = 1050 ms
                        // after waiting starts.
                        if (session.pollsLeft > 0) {
                            session.pollsLeft--;
                            handler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, POLL_INTERVAL_MS);
                        } else {
                            session.setError(IOralEvalSDK.OfflineSDKError.TIMEOUT);
                            session.safeTrigger(OfflineSignal.error);
                        }
                        break;
                    default:
                        LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
                        break;
                }
            }
        });

        session = new OfflineSession();

        // An error finishes the machine from running or from waittingResult; gotResult is accepted
        // only from waittingResult.
        stateMachine = FlowBuilder.from(OfflineStage.running).transit(
                FlowBuilder.on(OfflineSignal.error).finish(OfflineStage.stopped),

                FlowBuilder.on(OfflineSignal.getResult).to(OfflineStage.waittingResult)
                        .transit(
                                FlowBuilder.on(OfflineSignal.error).finish(OfflineStage.stopped),
                                FlowBuilder.on(OfflineSignal.gotResult).finish(OfflineStage.stopped)
                        )
        );


        stateMachine.whenEnter(OfflineStage.running, new ContextHandler() {
            public void enter(OfflineSession context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + OfflineStage.running.toString());
                // The worker is started before the first pump is queued, so sendPendingAudio
                // always has a worker to feed.
                context.start(controller);
                handler.sendEmptyMessageDelayed(MSG_PUMP_AUDIO, POLL_INTERVAL_MS * 4);
            }

            @Override
            public void call(StatefulContext context) throws Exception {
                enter((OfflineSession) context);
            }
        });


        stateMachine.whenEnter(OfflineStage.waittingResult, new ContextHandler() {
            public void enter(OfflineSession context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + OfflineStage.waittingResult.toString());
                // Pending pumps are removed first so that no send runs after stopSending. The
                // order is: flush the last frames, stop the worker's input, then start polling.
                handler.removeMessages(MSG_PUMP_AUDIO);
                context.sendPendingAudio();
                context.stopSending();
                handler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, POLL_INTERVAL_MS);
            }

            @Override
            public void call(StatefulContext context) throws Exception {
                enter((OfflineSession) context);
            }
        });


        stateMachine.whenEnter(OfflineStage.stopped, new ContextHandler() {
            public void enter(OfflineSession context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + OfflineStage.stopped.toString());
                stopped = true;
                // An error always wins over a result here, including the TIMEOUT set by the poll
                // loop.
                if (context.getError() != null) {
                    LogBuffer.ONE.e(TAG, "error:" + context.getError());
                    Arbitrator.instance.onEvent(Arbitrator.ExternalEvent.exOfflineError, ByteUtils.singletonMap(context.getError(), "error") );
                } else {
                    if (context.getResult() == null) {
                        LogBuffer.ONE.e(TAG, "nor error neither result");
                        Arbitrator.instance.onEvent(Arbitrator.ExternalEvent.exOfflineError, ByteUtils.singletonMap(new SDKError(SDKError.ErrorCategory.Network, -1, new RuntimeException("nor error neither result")), "error"));
                    }
                    LogBuffer.ONE.i(TAG, "result:" + context.getResult());
                    Arbitrator.instance.onEvent(Arbitrator.ExternalEvent.exOfflineResult, ByteUtils.singletonMap(context.getResult(), "result"));
                }
            }

            @Override
            public void call(StatefulContext context) throws Exception {
                enter((OfflineSession) context);
            }
        });

        // Starting the flow enters running at once, which launches the worker from inside the
        // constructor.
        stateMachine.start(session);
    }

    @Override
    public void onEvent(Enum event, HashMap obj) {
        // The cast throws ClassCastException for any enum other than OfflineEvent.
        dispatchEvent((OfflineEvent) event, obj);
    }
}

/*
 * Coordinates one oral-evaluation session. It takes events from the voice source, the online
 * private-protocol and HTTP handlers and the offline engine, and turns them into triggers on a
 * state machine built with FlowBuilder, whose shape is chosen in the constructor. Entering a state
 * starts or ends the matching handler. Entering stopped tears everything down and reports the
 * online result, the offline result or the errors to the session callback on a new thread. Audio
 * chunks pass through here on their way to the stores, the optional MP3 encoder and the callback,
 * while static fields remember which route last worked so later sessions in the process can start
 * on it for a limited time.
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
import au.com.ds.ef.Transition;
import au.com.ds.ef.call.ContextHandler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageListener;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkController;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkEventListener;
import com.altemex.edu.oraleval.sdk.sep15.utils.AudioStore;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.ServerConfig;

import java.util.HashMap;

import net.sourceforge.lame.Lame;

/**
 * Implements SdkEventListener so sub-handlers can post events through onEvent. One instance serves
 * one session, and the constructor publishes it in the static instance field.
 */
public class Arbitrator implements SdkEventListener {
    /**
     * The keys below name the entries that handleExternalEvent and its callers read and write in
     * the HashMap carried with each event.
     */
    public static final String ERROR_KEY = "error";
    public static final String REASON_KEY = "reason";
    public static final String RESULT_KEY = "result";
    public static final String URL_KEY = "url";
    public static final String DNS_KEY = "dns";
    public static final String PORT_KEY = "port";
    public static final String AUDIO_SESSION_ID_KEY = "audioSessionId";
    public static final String VOICE_DATA_KEY = "voiceData";
    public static final String ONLINE_RESULT_URL_KEY = "online_result_url";
    public static final String TAG = "Arbitrator";
    /**
     * Set to the newest Arbitrator in the constructor and never cleared here, so it points at the
     * latest session even after that session stops.
     */
    public static Arbitrator instance;
    /**
     * Posted to handler to fire HandlerEvent.stop again after a delay, once a replacement route
     * has had time to work.
     */
    static final int MSG_STOP = 1;
    /**
     * Posted from the waittingResult entry; the handler answers it with context.dispatchStop().
     */
    static final int MSG_GET_RESULT = 2;       // 获取结果
    /**
     * Time of the first switch to a backup route, taken from System.nanoTime(). Zero means no
     * switch is on record. It is set only while zero, so the backup window runs from the first
     * switch, not the latest one. Only the full-backup constructor branch resets it.
     */
    static long lastSwitchNanos;
    /**
     * Host that answered on the backup port, reused by later sessions in the fsPriv2 branch. It is
     * null when none is remembered.
     */
    static String backupDns;
    /**
     * Route remembered across sessions, because it is static. Results and HTTP errors in
     * handleExternalEvent update it, and the constructor reads it to pick a state machine.
     */
    static FsMode fsMode = FsMode.fsPriv;
    static int retryCount = 0;    // 重试次数
    /**
     * Fifteen minutes in nanoseconds: 15 × 60 × 1000 × 1000 × 1000 = 900,000,000,000. A remembered
     * backup route is only reused while System.nanoTime() - lastSwitchNanos is below this.
     */
    static final long HTTP_BACKUP_WINDOW_NS = 15L * 60L * 1000L * 1000L * 1000L;
    Flow stateMachine;   // 状态机
    ArbitratorContext context;
    SdkController session;  // 控制会话信息
    /**
     * Ensures callback.onStart fires only once, on the first exVoiceData chunk.
     */
    boolean startedNotified = false;
    Handler handler;
    /**
     * Set by exCancel or by entering stopped. After that, every external event and handler message
     * is logged and dropped.
     */
    boolean stopped = false;

    /**
     * Content errors are the Unknown_word category plus four specific Server errno values. Every
     * state machine built below finishes on contentError instead of falling back to another route.
     */
    private static boolean isContentError(SDKError e) {
        if (e.category.equals(SDKError.ErrorCategory.Unknown_word)) {
            return true;
        }
        if (e.category.equals(SDKError.ErrorCategory.Server) && e.errno == 57351) {
            return true;
        }
        if (e.category.equals(SDKError.ErrorCategory.Server) && e.errno == 65527) {
            return true;
        }
        if (e.category.equals(SDKError.ErrorCategory.Server) && e.errno == 8195) {
            return true;
        }
        if (e.category.equals(SDKError.ErrorCategory.Server) && e.errno == 57352) {
            return true;
        }
        return false;
    }

    /**
     * Routing runs in three stages. First comes offline-fallback handling when that option is on.
     * Then private-protocol errors not marked with PORT_KEY TRUE are routed. Finally the switch
     * runs, but only if neither stage set escape. Most outcomes become a safeTrigger on context,
     * and the state machine decides what each trigger does in its current state.
     */
    public void handleExternalEvent(ExternalEvent event, final HashMap data) {
        // Covers events that arrive after cancel or after stopped, such as late results from
        // handlers that are being shut down.
        if (stopped) {
            LogBuffer.ONE.i(TAG, "ignore external event:" + event);
            return;
        }
        LogBuffer.ONE.i(TAG, "to handle external event:" + event + "@" + context.getState());
        boolean escape = false;
        // In offline-fallback mode the private and offline engines run side by side. The first
        // usable outcome wins: an online result at once, or an offline result once an online error
        // is also known.
        if (session.getStartConfig().is_useOfflineWhenFailedToConnectToServer()) {
            // An online failure is recorded. If the offline engine has already answered, the
            // session finishes with that answer. Otherwise it waits, because escape keeps the
            // switch from treating this as an ordinary private error.
            if (event.equals(ExternalEvent.exOnlinePrivError_other) || event
                    .equals(ExternalEvent.exOnlinePrivError_dns) || event
                    .equals(ExternalEvent.exOnlinePrivError_conn)) {
                context.setError((SDKError) data.get(ERROR_KEY));
                if (context.getOfflineResult() != null) {
                    context.safeTrigger(HandlerEvent.gotResult);
                }
                escape = true;
            }

            if (event.equals(ExternalEvent.exOfflineError)) {
                context.setOfflineError((IOralEvalSDK.OfflineSDKError) data.get(ERROR_KEY));
                escape = true;
            }

            // The error check comes before the result checks, so once both engines have failed the
            // session ends on offlineAndOnlineAllError, whatever event arrived.
            if (context.getError() != null && context.getOfflineError() != null) {
                context.safeTrigger(HandlerEvent.offlineAndOnlineAllError);
                return;
            }
            // An online result ends the session with gotResult straight away, and the stopped
            // handler prefers the recognized text over any offline result.
            if (event.equals(ExternalEvent.exOnlinePrivResult)) {
                context.setRecognizedText((String) data.get(RESULT_KEY));
                context.setUrl((String) data.get(URL_KEY));
                context.safeTrigger(HandlerEvent.gotResult);
                return;
            }

            // The offline result is kept either way. It only finishes the session if the online
            // side has already failed; otherwise the session waits for a possible online result.
            if (event.equals(ExternalEvent.exOfflineResult)) {
                escape = true;
                context.setOfflineResult((String) data.get(RESULT_KEY));
                if (context.getError() != null) {
                    context.safeTrigger(HandlerEvent.gotResult);
                }
            }
        }

        // The code treats PORT_KEY TRUE as the primary port; it maps a TRUE result to fsPriv
        // below. Errors without that marker, including those with no PORT_KEY at all, count as
        // backup-port failures. They become privErr2, which moves to HTTP in the graphs that
        // accept it, or contentError. This stage runs even in offline-fallback mode.
        if ((event.equals(ExternalEvent.exOnlinePrivError_dns) || event
                .equals(ExternalEvent.exOnlinePrivError_conn) || event
                .equals(ExternalEvent.exOnlinePrivError_other)) && !Boolean.TRUE
                .equals(data.get(PORT_KEY))) {
            context.setError((SDKError) data.get(ERROR_KEY));
            if (isContentError(context.getError())) {
                context.safeTrigger(HandlerEvent.contentError);
            } else {
                context.safeTrigger(HandlerEvent.privErr2);
            }
            escape = true;
        }

        // Events already handled above must not reach the switch, or a private error would be
        // triggered twice under two different events.
        if (escape) {
            return;
        }

        switch (event) {
            // This and the next case fire offlineErr and gotOfflineResult, which no graph built in
            // the constructor lists.
            case exOfflineError:
                context.safeTrigger(HandlerEvent.offlineErr);
                break;
            case exOfflineResult:
                context.safeTrigger(HandlerEvent.gotOfflineResult);
                break;
            // An HTTP failure forgets any remembered backup, so the next session starts on fsPriv.
            // lastSwitchNanos is left untouched.
            case exOnlineHttpError:
                context.setError((SDKError) data.get(ERROR_KEY));
                context.safeTrigger(HandlerEvent.httpErr);
                fsMode = FsMode.fsPriv;
                backupDns = null;
                break;
            // A working HTTP route is remembered for later sessions, but not during retries, which
            // rotate hosts on their own. Example: a first success at time T starts on HTTP every
            // session until T plus fifteen minutes.
            case exOnlineHttpResult:
                if (!session.getStartConfig().isReTry()) {
                    fsMode = FsMode.fsHttp;
                    backupDns = null;
                    // Set only on the first switch; later switches keep the earlier timestamp.
                    if (lastSwitchNanos == 0) {
                        lastSwitchNanos = System.nanoTime();
                        LogBuffer.ONE.d(TAG, "switch 2 backup at " + lastSwitchNanos);
                    }
                }
                context.setRecognizedText((String) data.get(RESULT_KEY));
                context.setUrl((String) data.get(URL_KEY));
                context.safeTrigger(HandlerEvent.gotOnlineResult);
                break;
            // Only reached for primary-port errors outside offline mode. The graph decides whether
            // DNS failure moves to the backup port or stops.
            case exOnlinePrivError_dns:
                context.setError((SDKError) data.get(ERROR_KEY));
                context.safeTrigger(HandlerEvent.privDNSErr);
                break;
            // The failing host name is kept so the privRunning_ip_port2 entry can pass it to
            // ServerConfig.pickBackup.
            case exOnlinePrivError_conn:
                context.setDns((String) data.get(DNS_KEY));
                context.setError((SDKError) data.get(ERROR_KEY));
                context.safeTrigger(HandlerEvent.privConnErr);
                break;
            case exOnlinePrivError_other:
                context.setError((SDKError) data.get(ERROR_KEY));
                if (isContentError(context.getError())) {
                    context.safeTrigger(HandlerEvent.contentError);
                } else {
                    context.safeTrigger(HandlerEvent.privErr);
                }
                break;
            case exOnlinePrivResult:
                // A result from the primary port keeps fsPriv. A result from the backup port
                // remembers that host in backupDns, and stamps lastSwitchNanos if it is zero, so
                // the next session within the window starts on the backup port.
                fsMode = (Boolean.TRUE.equals(data.get(PORT_KEY))) ?
                        FsMode.fsPriv : FsMode.fsPriv2;
                if (fsMode.equals(FsMode.fsPriv2)) {
                    backupDns = (String) data.get(DNS_KEY);
                    if (lastSwitchNanos == 0) {
                        lastSwitchNanos = System.nanoTime();
                        LogBuffer.ONE.d(TAG, "switch 2 backup at " + lastSwitchNanos);
                    }
                }
                context.setRecognizedText((String) data.get(RESULT_KEY));
                context.setUrl((String) data.get(URL_KEY));
                // Only this private-protocol case stores ONLINE_RESULT_URL_KEY. The stopped
                // handler passes it to onAsyncResult in async mode.
                context.setOnlineResultUrl((String) data.get(ONLINE_RESULT_URL_KEY));
                context.safeTrigger(HandlerEvent.gotOnlineResult);
                break;
            // Ready-made opus frames go straight into the opus store without encoding.
            case exOpusData:
                byte[] opus = (byte[]) data.get(VOICE_DATA_KEY);
                AudioStore.instance.opusStore.opusFrames.add(opus);
                break;
            // Each PCM chunk feeds the stores, the audio callback and the volume callback, in that
            // order.
            case exVoiceData:
                byte[] voiceData = (byte[]) data.get(VOICE_DATA_KEY);
                // The audio session id is read from this first chunk's data, so onStart reports
                // the id of the source that produced it.
                if (!startedNotified) {
                    session.getCallback()
                            .onStart(session, (Integer) data.get(AUDIO_SESSION_ID_KEY));
                    startedNotified = true;
                }
                // Raw PCM is kept only when offline fallback is on; the opus store is always fed.
                if (session.getStartConfig().is_useOfflineWhenFailedToConnectToServer()) {
                    AudioStore.instance.pcmStore.storePcm(voiceData);
                }
                AudioStore.instance.opusStore.storeOpus(voiceData, session);

                // When the encoder is active, the callback gets MP3 bytes instead of PCM. A chunk
                // that yields null or zero bytes is skipped rather than sent as an empty array.
                if (context.mp3Enabled) {
                    byte[] mp3 = context.encodeMp3(voiceData);
                    if (mp3 != null && mp3.length > 0) {
                        session.getCallback().onAudioData(session, mp3, 0, mp3.length);
                    }
                } else {
                    session.getCallback().onAudioData(session, voiceData, 0, voiceData.length);
                }
                // The whole chunk is passed as len, so an odd final byte is ignored inside
                // computeVolume.
                if (session.getStartConfig().getVolumeReport()) {
                    session.getCallback().onVolume(session, computeVolume(voiceData, voiceData.length));
                }
                break;
            // After flushing, control falls through into exStop with no break. The end of the
            // voice source therefore also marks a stop as requested and fires HandlerEvent.stop.
            case exVoiceSourceEnd:
                session.getCallback().onStartOralEval();
                // The flush and closeEncoder run only for MP3 sessions that are not retries, and
                // they run at the end of the voice source.
                if (session.getStartConfig().isMp3Audio() && !session.getStartConfig().isReTry()) {
                    byte[] mp3 = context.flushMp3();
                    if (mp3 != null && mp3.length > 0) {
                        session.getCallback().onAudioData(session, mp3, 0, mp3.length);
                    }
                }
                // The end reason defaults to UserAction. An explicit reason here also changes the
                // result delay in waittingResult, where UserAction waits 600 ms and any other
                // reason waits 0.
                if (data != null && data.get("reason") != null) {
                    context.setEndReason((IOralEvalSDK.EndReason) data.get(REASON_KEY));
                }
            // The stop request flag lets the ip_port2 and httpRunning entries know that a route
            // switch happened after recording ended, so they schedule MSG_STOP themselves.
            case exStop:
                context.setStopRequested(true);
                context.safeTrigger(HandlerEvent.stop);
                break;
            // onStartOralEval is called here too, so the callback sees the same sequence whether
            // the voice source ends normally or fails.
            case exVoiceSourceError:
                session.getCallback().onStartOralEval();
                context.setError((SDKError) data.get(ERROR_KEY));
                context.safeTrigger(HandlerEvent.voiceError);
                break;
            // Cancel tears down the session directly instead of driving the state machine. The
            // stopped entry never runs, so no onStop or onError follows, only onCancel.
            case exCancel:
                // Set first so any event the handlers emit while completing is ignored.
                stopped = true;
                VoiceSourceHandler.instance.onComplete();
                VoiceSourceHandler.instance = null;

                if (OnlineHttpHandler.instance != null) {
                    OnlineHttpHandler.instance.onComplete();
                    OnlineHttpHandler.instance = null;
                }
                if (OnlinePrivHandler.instance != null) {
                    OnlinePrivHandler.instance.onComplete();
                    OnlinePrivHandler.instance = null;
                }
                if (OfflineEngineHandler.instance != null) {
                    OfflineEngineHandler.instance.onComplete();
                    OfflineEngineHandler.instance = null;
                }
                // The shared store is released and cleared, as in the stopped entry.
                AudioStore.instance.release();
                AudioStore.instance = null;
                // The callback is fetched before the thread starts, and onCancel runs on a new
                // thread instead of the calling one.
                final IOralEvalSDK.ICallback callback = session.getCallback();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancel();
                    }
                }).start();
                break;
            default:
                LogBuffer.ONE.e(TAG, "unhandled event:" + event);
        }
    }

    // volume level 0..100 from the variance of 16-bit little-endian samples
    private static int computeVolume(byte[] voiceData, int len) {
        // s holds the sum of samples and t the sum of their squares. Both are divided by len,
        // which is the byte count, not the sample count. An empty buffer gives NaN, which the int
        // cast turns into 0, so it reports 0.
        float s = 0;
        float t = 0;
        int ret = 0;
        for (int i = 0; i < len; i++) {
            // Stops on an odd trailing byte, which has no partner to form a 16-bit sample.
            if (i + 1 >= len) {
                break;
            }
            // Low byte first: bytes 0x34, 0x12 give 0x1234 (4660). Casting to short makes the
            // range -32768 to 32767.
            short tmp = (short) ((voiceData[i] & 255) + ((voiceData[i + 1] & 255) << 8));
            s += tmp;
            t += tmp * tmp;
            // Together with the loop's i++, this advances two bytes per sample.
            i++;
        }
        // The spread is raised to the power 0.2, doubled and truncated. Example: a spread of 10^10
        // gives 100, so 10^10 and above clamp to 100. All-zero audio gives 0.
        ret = (int) (Math.pow(t / len - s / len * (s / len), 0.2f) * 2);
        if (ret < 0) {
            ret = 0;
        }
        if (ret > 100) {
            ret = 100;
        }
        return ret;
    }

    @Override
    public void onComplete() {
    }

    /**
     * Sub-handlers deliver through this method; the cast assumes every event is an
     * Arbitrator.ExternalEvent.
     */
    @Override
    public void onEvent(Enum event, HashMap data) {
        handleExternalEvent((ExternalEvent) event, data);
    }

    /**
     * Set-up runs in a fixed order. It publishes the instance, then creates the shared AudioStore
     * and the voice source, then the message handler and the context, then picks and wires the
     * state machine and starts it last. The entry handlers need context, handler and
     * AudioStore.instance to exist before the first state is entered.
     */
    public Arbitrator(final SdkController session) {
        Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        instance = this;
        this.session = session;
        // The object is kept only through AudioStore.instance, which the code here reads and later
        // releases.
        new AudioStore();
        new VoiceSourceHandler(session, session.getStartConfig().getAudioStream(),
                session.getStartConfig().isReTry());
        // Messages are delivered through session.createHandler, and the listener checks stopped
        // first. Exceptions are caught and logged, so one bad trigger does not end the handler.
        handler = session.createHandler(getClass().getSimpleName(), new MessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (stopped) {
                    LogBuffer.ONE.w(TAG,
                            "received message " + msg.what + " after handler stopped");
                    return;
                }
                try {
                    switch (msg.what) {
                        // This uses trigger rather than safeTrigger; any exception it throws is
                        // caught and logged below.
                        case MSG_STOP:
                            context.trigger(HandlerEvent.stop);
                            break;
                        // The session graph reaches waittingResult before handlers are asked for
                        // their results. The delay set on that state's entry lets the last audio
                        // arrive first.
                        case MSG_GET_RESULT:
                            context.dispatchStop();
                            break;
                        default:
                            LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
                    }
                } catch (Exception e) {
                    LogBuffer.ONE.e(TAG, "process message " + msg.what, e);
                }
            }
        });

        // With MP3 requested, the context creates the LAME encoder. If set-up fails it falls back
        // to PCM, so context.mp3Enabled and not the config decides what exVoiceData sends.
        context = new ArbitratorContext(session.getStartConfig().isMp3Audio());
        LogBuffer.ONE.d(TAG, "current nanoTime:" + System.nanoTime());
        // Branches are tried in order, and the first match wins. Retry beats a user-supplied
        // address, which beats async recognition, then offline fallback, then a remembered backup
        // route still inside HTTP_BACKUP_WINDOW_NS. Anything else gets the full fallback chain.
        // The user-supplied address and async branches turn offline fallback off for the session.
        if (session.getStartConfig().isReTry()) {
            // Retry graph: HTTP only. Any HTTP error or voice error finishes, with no fallback.
            stateMachine = FlowBuilder.from(ProtocolState.httpRunning).transit(new Transition[]{FlowBuilder.on(HandlerEvent.stop)
                    .to(ProtocolState.waittingResult).transit(
                            new Transition[]{FlowBuilder.on(HandlerEvent.httpErr).finish(ProtocolState.stopped),
                                    FlowBuilder.on(HandlerEvent.gotOnlineResult).finish(ProtocolState.stopped),
                                    FlowBuilder.on(HandlerEvent.voiceError).finish(ProtocolState.stopped)}), FlowBuilder
                    .on(HandlerEvent.httpErr).finish(ProtocolState.stopped), FlowBuilder.on(HandlerEvent.voiceError)
                    .finish(ProtocolState.stopped)});
        } else if (!TextUtils.isEmpty(session.getServerIp()) && session.getServerPort() > 0) {
            LogBuffer.ONE.d(TAG, "using user specified addr " + session.getServerIp() + ":" + session
                    .getServerPort());
            // The config is changed in place, as in the async branch below.
            session.getStartConfig().set_useOfflineWhenFailedToConnectToServer(false);
            // Fixed-address graph: a private-protocol failure of any kind, before or after stop,
            // finishes the session. No backup port and no HTTP are tried.
            stateMachine = FlowBuilder.from(ProtocolState.privRunning).transit(new Transition[]{FlowBuilder.on(HandlerEvent.privDNSErr)
                            .finish(ProtocolState.stopped), FlowBuilder.on(HandlerEvent.privConnErr)
                            .finish(ProtocolState.stopped),
                    FlowBuilder.on(HandlerEvent.privErr).finish(ProtocolState.stopped),
                    FlowBuilder.on(HandlerEvent.contentError).finish(ProtocolState.stopped),
                    FlowBuilder.on(HandlerEvent.stop).to(ProtocolState.waittingResult).transit(
                            new Transition[]{FlowBuilder.on(HandlerEvent.privDNSErr).finish(ProtocolState.stopped),
                                    FlowBuilder.on(HandlerEvent.privConnErr).finish(ProtocolState.stopped), FlowBuilder
                                    .on(HandlerEvent.privErr).finish(ProtocolState.stopped), FlowBuilder
                                    .on(HandlerEvent.contentError).finish(ProtocolState.stopped), FlowBuilder
                                    .on(HandlerEvent.gotOnlineResult).finish(ProtocolState.stopped)}), FlowBuilder
                    .on(HandlerEvent.voiceError).finish(ProtocolState.stopped)});
        } else if (session.getStartConfig().isAsyncRecognize()) {
            // useOffline 和 isAsyncRecognize二者不能同时起作用
            if (session.getStartConfig().is_useOfflineWhenFailedToConnectToServer()) {
                // The config is changed in place, so later reads of this flag in
                // handleExternalEvent see false.
                session.getStartConfig().set_useOfflineWhenFailedToConnectToServer(false);
            }
            // Same graph as the fixed-address branch: the private protocol only, finishing on any
            // error.
            stateMachine = FlowBuilder.from(ProtocolState.privRunning).transit(new Transition[]{FlowBuilder.on(HandlerEvent.privDNSErr)
                            .finish(ProtocolState.stopped), FlowBuilder.on(HandlerEvent.privConnErr)
                            .finish(ProtocolState.stopped),
                    FlowBuilder.on(HandlerEvent.privErr).finish(ProtocolState.stopped),
                    FlowBuilder.on(HandlerEvent.contentError).finish(ProtocolState.stopped),
                    FlowBuilder.on(HandlerEvent.stop).to(ProtocolState.waittingResult).transit(
                            new Transition[]{FlowBuilder.on(HandlerEvent.privDNSErr).finish(ProtocolState.stopped),
                                    FlowBuilder.on(HandlerEvent.privConnErr).finish(ProtocolState.stopped), FlowBuilder
                                    .on(HandlerEvent.privErr).finish(ProtocolState.stopped), FlowBuilder
                                    .on(HandlerEvent.contentError).finish(ProtocolState.stopped), FlowBuilder
                                    .on(HandlerEvent.gotOnlineResult).finish(ProtocolState.stopped)}), FlowBuilder
                    .on(HandlerEvent.voiceError).finish(ProtocolState.stopped)});
        } else if (session.getStartConfig().is_useOfflineWhenFailedToConnectToServer()) {
            // Offline-fallback graph: the private protocol and the offline engine run together.
            // Only gotResult, offlineAndOnlineAllError and voiceError end it, whether or not stop
            // has come.
            stateMachine = FlowBuilder.from(ProtocolState.privAndOfflineRunning)
                    .transit(new Transition[]{FlowBuilder.on(HandlerEvent.stop)
                                       .to(ProtocolState.waittingResult)
                                       .transit(new Transition[]{FlowBuilder.on(HandlerEvent.gotResult)
                                                              .finish(ProtocolState.stopped), FlowBuilder
                                                          .on(HandlerEvent.offlineAndOnlineAllError)
                                                          .finish(ProtocolState.stopped), FlowBuilder
                                                          .on(HandlerEvent.voiceError).finish(ProtocolState
                                                          .stopped)}),
                            FlowBuilder.on(HandlerEvent.gotResult).finish(ProtocolState.stopped), FlowBuilder.on(HandlerEvent.offlineAndOnlineAllError)
                                    .finish(ProtocolState.stopped), FlowBuilder.on(HandlerEvent.voiceError).finish(ProtocolState.stopped)});
        } else if (fsMode.equals(FsMode.fsHttp)
                && System.nanoTime() - lastSwitchNanos < HTTP_BACKUP_WINDOW_NS) {
            LogBuffer.ONE.d(TAG, "using http backup");
            // The same HTTP-only graph as the retry branch, reused while a remembered HTTP success
            // is within the window.
            stateMachine = FlowBuilder.from(ProtocolState.httpRunning).transit(new Transition[]{FlowBuilder.on(HandlerEvent.stop)
                    .to(ProtocolState.waittingResult).transit(
                            new Transition[]{FlowBuilder.on(HandlerEvent.httpErr).finish(ProtocolState.stopped),
                                    FlowBuilder.on(HandlerEvent.gotOnlineResult).finish(ProtocolState.stopped),
                                    FlowBuilder.on(HandlerEvent.voiceError).finish(ProtocolState.stopped)}), FlowBuilder
                    .on(HandlerEvent.httpErr).finish(ProtocolState.stopped), FlowBuilder.on(HandlerEvent.voiceError)
                    .finish(ProtocolState.stopped)});
        } else if (fsMode.equals(FsMode.fsPriv2)
                && System.nanoTime() - lastSwitchNanos < HTTP_BACKUP_WINDOW_NS) {
            // Starts directly on the backup port with the remembered backupDns. privErr2 moves on
            // to HTTP. A stop before any error enters waittingResult, which lists no further
            // transitions.
            LogBuffer.ONE.d(TAG, "using ip and backup port " + backupDns + ":" + ServerConfig
                    .getPort(session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH));
            stateMachine = FlowBuilder.from(ProtocolState.privRunning_ip_port2).transit(new Transition[]{
                    FlowBuilder.on(HandlerEvent.contentError).finish(ProtocolState.stopped),
                    FlowBuilder.on(HandlerEvent.privErr2).to(ProtocolState.httpRunning).transit(new Transition[]{
                            FlowBuilder.on(HandlerEvent.stop).to(ProtocolState.waittingResult).transit(
                                    new Transition[]{FlowBuilder.on(HandlerEvent.contentError).finish(ProtocolState.stopped),
                                            FlowBuilder.on(HandlerEvent.privErr2)
                                                    .to(ProtocolState.httpRunning),
                                            FlowBuilder.on(HandlerEvent.httpErr).finish(ProtocolState.stopped), FlowBuilder
                                            .on(HandlerEvent.gotOnlineResult)
                                            .finish(ProtocolState.stopped), FlowBuilder.on(HandlerEvent.voiceError)
                                            .finish(ProtocolState.stopped)}),
                            FlowBuilder.on(HandlerEvent.httpErr).finish(ProtocolState.stopped), FlowBuilder
                            .on(HandlerEvent.voiceError).finish(ProtocolState.stopped)}), FlowBuilder
                    .on(HandlerEvent.stop).to(ProtocolState.waittingResult),
                    FlowBuilder.on(HandlerEvent.voiceError).finish(ProtocolState.stopped)});
        } else {
            // Outside any remembered window, the route memory is reset so a new switch starts a
            // fresh window.
            fsMode = FsMode.fsPriv;
            lastSwitchNanos = 0;
            backupDns = null;
            LogBuffer.ONE.d(TAG, "using full backup");
            // Full chain: primary port, then the backup port on DNS or connection errors, then
            // HTTP. Other private errors go straight to HTTP. After stop, private errors still
            // move to the backup port, and privErr2 to HTTP, so a late failure can still fall
            // back.
            stateMachine = FlowBuilder.from(ProtocolState.privRunning).transit(new Transition[]{
                    FlowBuilder.on(HandlerEvent.contentError).finish(ProtocolState.stopped),
                    FlowBuilder.on(HandlerEvent.privDNSErr).to(ProtocolState.privRunning_ip_port2).transit(new Transition[]{
                            FlowBuilder.on(HandlerEvent.contentError).finish(ProtocolState.stopped), FlowBuilder.on(HandlerEvent.privErr2)
                            .to(ProtocolState.httpRunning).transit(new Transition[]{FlowBuilder.on(HandlerEvent.stop)
                                                                            .to(ProtocolState
                                                                                    .waittingResult), FlowBuilder
                                                                            .on(HandlerEvent.httpErr)
                                                                            .finish(ProtocolState
                                                                                    .stopped), FlowBuilder
                                                                            .on(HandlerEvent
                                                                                    .voiceError)
                                                                            .finish(ProtocolState
                                                                                    .stopped), FlowBuilder
                                                                            .on(HandlerEvent
                                                                                    .gotOnlineResult)
                                                                            .finish(ProtocolState
                                                                                    .stopped)}),
                            FlowBuilder.on(HandlerEvent.stop).to(ProtocolState.waittingResult), FlowBuilder.on(HandlerEvent.privDNSErr)
                            .to(ProtocolState.httpRunning),
                            FlowBuilder.on(HandlerEvent.privConnErr).to(ProtocolState.httpRunning), FlowBuilder
                            .on(HandlerEvent.voiceError).finish(ProtocolState.stopped)
                    }),
                    FlowBuilder.on(HandlerEvent.privConnErr).to(ProtocolState.privRunning_ip_port2),
                    FlowBuilder.on(HandlerEvent.privErr).to(ProtocolState.httpRunning),
                    FlowBuilder.on(HandlerEvent.stop).to(ProtocolState.waittingResult).transit(
                            new Transition[]{FlowBuilder.on(HandlerEvent.contentError).finish(ProtocolState.stopped),
                                    FlowBuilder.on(HandlerEvent.privConnErr)
                                            .to(ProtocolState.privRunning_ip_port2),
                                    FlowBuilder.on(HandlerEvent.privDNSErr)
                                            .to(ProtocolState.privRunning_ip_port2),
                                    FlowBuilder.on(HandlerEvent.privErr)
                                            .to(ProtocolState.privRunning_ip_port2), FlowBuilder
                                    .on(HandlerEvent.privErr2).to(ProtocolState.httpRunning), FlowBuilder
                                    .on(HandlerEvent.httpErr).finish(ProtocolState.stopped), FlowBuilder
                                    .on(HandlerEvent.gotOnlineResult).finish(ProtocolState.stopped), FlowBuilder
                                    .on(HandlerEvent.voiceError).finish(ProtocolState.stopped)}), FlowBuilder
                    .on(HandlerEvent.voiceError).finish(ProtocolState.stopped)});
        }
        // Entry handlers are registered on the state machine before start, so entering the first
        // state already creates its handler.
        stateMachine.whenEnter(ProtocolState.privRunning, new ContextHandler() {
            public void execute(ArbitratorContext context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + ProtocolState.privRunning.toString());
                // A server IP with a port above 0, from initServerAndPort, is used in place of the
                // server config.
                if (!TextUtils.isEmpty(session.getServerIp()) && session.getServerPort() > 0) {
                    // The final argument true marks the primary port. This entry and
                    // privAndOfflineRunning's pass false for other routes.
                    new OnlinePrivHandler(session, session.getServerIp(), session.getServerPort(),
                            true);
                } else {
                    new OnlinePrivHandler(session, ServerConfig.getAddress(
                            session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH).host,
                            ServerConfig.getAddress(
                                    session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH).port,
                            true);
                }
            }

            @Override
            public void call(StatefulContext stateContext) throws Exception {
                execute((ArbitratorContext) stateContext);
            }
        });
        // On entering the backup-port state, the current private connection ends and a new one
        // opens on the backup port.
        stateMachine.whenEnter(ProtocolState.privRunning_ip_port2, new ContextHandler() {
            public void execute(ArbitratorContext context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + ProtocolState.privRunning_ip_port2.toString());
                LogBuffer.ONE.w(TAG, "switch to ip_port2 from private protocol, caused by:" + Arbitrator
                        .this.context.getError());
                // The old instance is finished and cleared first, so the new OnlinePrivHandler
                // becomes the only one that dispatchStop reaches.
                if (OnlinePrivHandler.instance != null) {
                    OnlinePrivHandler.instance.onComplete();
                    OnlinePrivHandler.instance = null;
                }
                // Without a remembered backup, ServerConfig.pickBackup gets the dns recorded by
                // the last connection error. It stays null if only a DNS error came.
                if (backupDns == null) {
                    new OnlinePrivHandler(session, ServerConfig.pickBackup(context.getDns(),
                            session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH).host,
                            ServerConfig.getPort(session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH),
                            false);
                } else {
                    new OnlinePrivHandler(session, backupDns,
                            ServerConfig.getPort(session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH),
                            false);
                }
                // If recording already ended, the new route needs time to receive the stored audio
                // before stop is re-triggered. The wait is total opus bytes divided by six, in
                // milliseconds: 30000 bytes wait 5000 ms.
                if (context.isStopRequested()) {
                    int delay = (AudioStore.instance.opusStore.getTotalBytes() / 6);
                    LogBuffer.ONE.e(TAG, "delay checking result " + delay);
                    handler.sendEmptyMessageDelayed(MSG_STOP, delay);
                }
            }

            @Override
            public void call(StatefulContext stateContext) throws Exception {
                execute((ArbitratorContext) stateContext);
            }
        });
        // Entering HTTP finishes the private connection and picks a host by mode: rotating on
        // retries, the configured online_ip if it is not blank, or a random host.
        stateMachine.whenEnter(ProtocolState.httpRunning, new ContextHandler() {
            public void execute(ArbitratorContext context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + ProtocolState.httpRunning.toString());
                LogBuffer.ONE.w(TAG, "switch to http from private protocol, caused by:" + Arbitrator
                        .this.context.getError());
                if (OnlinePrivHandler.instance != null) {
                    OnlinePrivHandler.instance.onComplete();
                }
                if (session.getStartConfig().isReTry()) {
                    // retryCount is static, so the rotation continues across sessions: hostAt gets
                    // 1, 2, 0, 1 and so on.
                    retryCount++;
                    new OnlineHttpHandler(session, ServerConfig.hostAt(retryCount % 3, session
                            .getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH));
                } else if (session.getStartConfig().getOnline_ip() != null && session
                        .getStartConfig().getOnline_ip().trim().length() > 0) {
                    new OnlineHttpHandler(session, session.getStartConfig().getOnline_ip());
                } else {
                    new OnlineHttpHandler(session, ServerConfig.randomHost(session
                            .getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH));
                }
                // Drops any MSG_STOP left by the backup-port entry, so only the delay set below
                // can fire.
                handler.removeMessages(MSG_STOP);
                // Uses the same bytes / 6 millisecond delay as the backup-port entry, for audio
                // recorded before stop was requested.
                if (context.isStopRequested()) {
                    int delay = (AudioStore.instance.opusStore.getTotalBytes() / 6);
                    LogBuffer.ONE.e(TAG, "delay checking result " + delay);
                    handler.sendEmptyMessageDelayed(MSG_STOP, delay);
                }
            }

            @Override
            public void call(StatefulContext stateContext) throws Exception {
                execute((ArbitratorContext) stateContext);
            }
        });
        stateMachine.whenEnter(ProtocolState.waittingResult, new ContextHandler() {
            public void execute(ArbitratorContext context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + ProtocolState.waittingResult.toString());
                // UserAction, the default end reason, waits 600 ms before results are requested;
                // any other reason asks at once.
                int delay = context.getEndReason().equals(IOralEvalSDK.EndReason.UserAction) ?
                        600 : 0;
                handler.sendEmptyMessageDelayed(MSG_GET_RESULT, delay);
            }

            @Override
            public void call(StatefulContext stateContext) throws Exception {
                execute((ArbitratorContext) stateContext);
            }
        });
        // Starts the online private connection (not marked as primary) and the offline engine
        // together, so both can report and the offline rules in handleExternalEvent pick the
        // outcome.
        stateMachine.whenEnter(ProtocolState.privAndOfflineRunning, new ContextHandler() {
            public void execute(ArbitratorContext context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + ProtocolState.privRunning.toString());
                new OnlinePrivHandler(session, ServerConfig.getAddress(
                        session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH).host,
                        ServerConfig.getAddress(
                                session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH).port,
                        false);
                new OfflineEngineHandler(session);
            }

            @Override
            public void call(StatefulContext stateContext) throws Exception {
                execute((ArbitratorContext) stateContext);
            }
        });
        // Final state for every graph. Teardown happens here, and the outcome is chosen once the
        // session has been joined.
        stateMachine.whenEnter(ProtocolState.stopped, new ContextHandler() {
            public void execute(ArbitratorContext context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + ProtocolState.stopped.toString());
                // Set before teardown so events the handlers emit while completing are ignored.
                Arbitrator.this.stopped = true;
                VoiceSourceHandler.instance.onComplete();
                VoiceSourceHandler.instance = null;

                // The outcome fields are copied into finals before handlers are completed and the
                // store is released, and the callback thread reads these copies.
                final SDKError error = Arbitrator.this.context.getError();
                final IOralEvalSDK.OfflineSDKError offlineError = Arbitrator.this.context.getOfflineError();
                final String recognizedText = Arbitrator.this.context.getRecognizedText();
                final String offlineResult = Arbitrator.this.context.getOfflineResult();
                final IOralEvalSDK.EndReason endReason = Arbitrator.this.context.getEndReason();
                final IOralEvalSDK.ICallback callback = session.getCallback();
                final String url = Arbitrator.this.context.getUrl();

                // Each handler that is still present is completed and cleared, matching what
                // exCancel does.
                if (OnlineHttpHandler.instance != null) {
                    OnlineHttpHandler.instance.onComplete();
                    OnlineHttpHandler.instance = null;
                }
                if (OnlinePrivHandler.instance != null) {
                    OnlinePrivHandler.instance.onComplete();
                    OnlinePrivHandler.instance = null;
                }
                if (OfflineEngineHandler.instance != null) {
                    OfflineEngineHandler.instance.onComplete();
                    OfflineEngineHandler.instance = null;
                }
                AudioStore.instance.release();
                AudioStore.instance = null;
                // The session is quit here, and the thread below waits on session.join before any
                // callback fires.
                session.quit();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        session.join();
                        // Online text wins over an offline result. With neither present, onError
                        // reports both the online and offline errors, either of which may be null.
                        if (!TextUtils.isEmpty(recognizedText)) {
                            // Async mode reports the result URL with onAsyncResult, then calls
                            // onStop with empty text.
                            if (session.getStartConfig().isAsyncRecognize()) {
                                String onlineResultUrl = Arbitrator.this.context.getOnlineResultUrl();
                                callback.onAsyncResult(session, onlineResultUrl);
                                callback.onStop(session, "", false, url, endReason);
                            } else {
                                callback.onStop(session, recognizedText, false, url, endReason);
                            }
                        } else if (!TextUtils.isEmpty(Arbitrator.this.context.getOfflineResult())) {
                            // true marks the result as offline; no URL goes with it.
                            callback.onStop(session, offlineResult, true, null, endReason);
                        } else {
                            callback.onError(session, error, offlineError);
                        }
                    }
                }).start();
            }

            @Override
            public void call(StatefulContext stateContext) throws Exception {
                execute((ArbitratorContext) stateContext);
            }
        });
        // Starts the state machine with this context and enters the initial state, which runs its
        // entry handler.
        stateMachine.start(true, context);
    }

    /**
     * Route remembered across sessions: fsPriv is the primary private port, fsPriv2 the backup
     * port with backupDns, fsHttp the HTTP route.
     */
    enum FsMode {
        fsPriv,
        fsPriv2,
        fsHttp;
    }

    /**
     * Per-session state passed to the state machine. It holds results, errors and stop flags set
     * by handleExternalEvent and read by the entry handlers, plus the MP3 encoder buffer.
     */
    static class ArbitratorContext extends StatefulContext {
        /**
         * Output buffer of 10240 bytes shared by encodeMp3 and flushMp3. Each call copies its
         * output into a new array of exact size, so the buffer can be reused.
         */
        private final byte[] mp3Buffer = new byte[10240];
        String recognizedText;
        SDKError error;
        String url;
        String onlineResultUrl;
        String dns;
        /**
         * True only when MP3 was requested and the encoder was set up without error.
         */
        boolean mp3Enabled;
        private IOralEvalSDK.OfflineSDKError offlineError;
        private String offlineResult;
        /**
         * Defaults to UserAction, so a stop without a reason still gets the 600 ms wait in
         * waittingResult.
         */
        private IOralEvalSDK.EndReason endReason = IOralEvalSDK.EndReason.UserAction;
        /**
         * Set by exStop and by the fall-through from exVoiceSourceEnd; read by the backup-port and
         * HTTP entries.
         */
        private boolean stopRequested;

        public ArbitratorContext(boolean mp3Audio) {
            super("cArbitrator");

            if (mp3Audio) {
                mp3Enabled = mp3Audio;
                // The encoder is set up for 16000 and 1, and any nonzero return means failure.
                int r = Lame.initializeEncoder(16000, 1);
                if (0 != r) {
                    LogBuffer.ONE.e(TAG, "can not initialize mp3 encoder. give up, use pcm instead");
                    mp3Enabled = false;
                }
            }
        }

        public byte[] encodeMp3(byte[] voiceData) {
            // The sample count is half the byte count, since samples are 16-bit: 3200 bytes give
            // 1600. voiceData is passed as both of the first two arguments.
            int s = Lame.encode(voiceData, voiceData, voiceData.length / 2, mp3Buffer, mp3Buffer.length);
            // A negative return is an encoder error, which gives null; the caller skips null and
            // empty arrays alike.
            if (s < 0) {
                LogBuffer.ONE.e(TAG, "mp3 encoder error:" + s);
                return null;
            }
            byte[] r = new byte[s];
            System.arraycopy(mp3Buffer, 0, r, 0, s);
            return r;
        }

        public byte[] flushMp3() {
            // Flushing closes the encoder, so encodeMp3 must not run after this. A negative flush
            // gives an empty array rather than null.
            int s = Lame.flushEncoder(mp3Buffer, mp3Buffer.length);
            Lame.closeEncoder();
            if (s < 0) {
                LogBuffer.ONE.e(TAG, "flush mp3 encoder error:" + s);
                return new byte[0];
            }
            byte[] r = new byte[s];
            System.arraycopy(mp3Buffer, 0, r, 0, s);
            return r;
        }

        public String getRecognizedText() {
            return recognizedText;
        }

        public void setRecognizedText(String recognizedText) {
            this.recognizedText = recognizedText;
        }

        public SDKError getError() {
            return error;
        }

        public void setError(SDKError error) {
            this.error = error;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getOnlineResultUrl() {
            return onlineResultUrl;
        }

        public void setOnlineResultUrl(String onlineResultUrl) {
            this.onlineResultUrl = onlineResultUrl;
        }

        public String getDns() {
            return dns;
        }

        public void setDns(String dns) {
            this.dns = dns;
        }

        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        public boolean isStopRequested() {
            return stopRequested;
        }

        public void setOfflineError(IOralEvalSDK.OfflineSDKError sdkError) {
            this.offlineError = sdkError;
        }

        public IOralEvalSDK.OfflineSDKError getOfflineError() {
            return offlineError;
        }

        public void setOfflineResult(String result) {
            this.offlineResult = result;
        }

        public String getOfflineResult() {
            return offlineResult;
        }

        public void setEndReason(IOralEvalSDK.EndReason endReason) {
            this.endReason = endReason;
        }

        public IOralEvalSDK.EndReason getEndReason() {
            return endReason;
        }

        /**
         * Sends stop to the voice source and eGetResult to each handler still present. The results
         * then come back as external events.
         */
        public void dispatchStop() {
            VoiceSourceHandler.instance.onEvent(VoiceSourceHandler.VoiceSourceEvent.stop, null);
            if (OnlineHttpHandler.instance != null) {
                OnlineHttpHandler.instance.onEvent(OnlineHttpHandler.OnlineHttpEvent.eGetResult, null);
            }
            if (OnlinePrivHandler.instance != null) {
                OnlinePrivHandler.instance.onEvent(OnlinePrivHandler.ExternalEvent.eGetResult, null);
            }
            if (OfflineEngineHandler.instance != null) {
                OfflineEngineHandler.instance.onEvent(OfflineEngineHandler.OfflineEvent.eGetResult, null);
            }
        }
    }

    /**
     * Events that sub-handlers and the session post to handleExternalEvent, which maps them to
     * HandlerEvent triggers.
     */
    public enum ExternalEvent {
        exOnlinePrivError_dns,
        exOnlinePrivError_conn,
        exOnlinePrivError_other,
        exVoiceSourceError,
        exVoiceSourceEnd,
        exOnlineHttpError,
        exOnlineHttpResult,
        exStop,
        exOnlinePrivResult,
        exVoiceData,
        exOfflineResult,
        exOfflineError,
        exCancel,
        exOpusData
    }

    /**
     * Triggers fired on the state machine. Each graph lists only some of them, so a trigger fires
     * a transition only if the current state's graph has one.
     */
    enum HandlerEvent implements EventHolder {
        stop,
        privDNSErr,
        privConnErr,
        privErr,
        contentError,
        privErr2,
        httpErr,
        gotOnlineResult,
        gotOfflineResult,
        gotResult,
        offlineErr,
        offlineAndOnlineAllError,
        voiceError
    }

    /**
     * States of the session graph: the three online routes, both engines at once, waiting for
     * results, and the final stopped state, where teardown and reporting happen.
     */
    public enum ProtocolState implements StateHolder {
        privRunning,
        privRunning_ip_port2,
        httpRunning,
        waittingResult,
        privAndOfflineRunning,
        stopped
    }
}

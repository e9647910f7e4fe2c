/*
 * Runs a single EvalUploader on its own handler thread, handling messages in the order they are
 * queued. setUploader queues a connect that opens the uploader at serverUrl and gives it a fresh
 * QueueInputStream. sendVoice then queues lists of byte arrays that are appended to that stream,
 * and sendRequest marks the stream's end, sends the body and reads the result. Outcomes go into
 * the concurrent results map, which other threads read through getResults and isConnected. Nothing
 * in the class removes entries, so values from an earlier request stay until they are overwritten.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;
import android.os.Message;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.handlers.OnlineHttpHandler;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.QueueInputStream;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.EvalUploader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP 线程
 *
 * 接收的消息类型：
 * MSG_CONNECT
 * MSG_REQUEST
 * MSG_SEND_VOICE
 * MSG_QUIT
 *
 * 回复的消息类型: 无
 * 提供 getXXX 方法用来得到操作结果
 *
 * 每次请求开始后，在最新的结果出来后调用 getXXX() 方法获取结果
 *
 */
public class HttpThread extends ThreadHandler {
    public static final String TAG = "HTTP-Thread";

    private final String serverUrl;


    public HttpThread(String url) {
        super(new NamedHandlerThread("http"));
        serverUrl = url;
        // Kept so that release and MSG_QUIT can stop the looper.
        workerThread = getThread();
    }

    @Override
    public void handleMessage(Message msg) {
        LogBuffer.ONE.i(TAG, "to handle " + msg.what);
        switch (msg.what) {
            // Each connect makes a new QueueInputStream, so voice written before a reconnect stays
            // in the old stream and is not sent.
            case MSG_CONNECT:
                try {
                    httpClient.open(serverUrl);
                    results.put(KEY_IS_CONNECTED, true);
                    audioBuffer = new QueueInputStream();
                    httpClient.setVoiceStream(audioBuffer);
                } catch (Exception e) {
                    // The failure is recorded for readers of results and the uploader is closed;
                    // KEY_IS_CONNECTED set to false makes isConnected report it.
                    SDKError sdkError = new SDKError(
                            SDKError.ErrorCategory.Network, OnlineHttpHandler.ERR_CONNECT, e);
                    results.put(KEY_EXCEPTION, sdkError);
                    results.put(KEY_IS_CONNECTED, false);
                    disconnect();
                }
                break;
            case MSG_REQUEST:
                // Marks the voice stream's end before the upload, so any MSG_SEND_VOICE handled
                // afterwards is dropped by its isEof check.
                audioBuffer.markEof();
                try {
                    // Each failing stage records its own code (ERR_CONNECT, -9 for the send,
                    // ERR_RESULT) under KEY_EXCEPTION and abandons the request.
                    httpClient.connect();
                } catch (Exception e) {
                    results.put(KEY_EXCEPTION, new SDKError(
                            SDKError.ErrorCategory.Network, OnlineHttpHandler.ERR_CONNECT, e));
                    return;
                }
                try {
                    httpClient.sendBody();
                    httpClient.closeOutput();
                } catch (Exception e) {
                    results.put(KEY_EXCEPTION, new SDKError(
                        SDKError.ErrorCategory.Network, -9, e));
                    return;
                }
                try {
                    // Each value is null-checked before put, because ConcurrentHashMap rejects
                    // null values with a NullPointerException.
                    Map localResult = httpClient.getResult();
                    if (localResult.get(EvalUploader.KEY_SESSION_ID) != null) {
                        LogBuffer.ONE.i(TAG, "url:" + localResult.get(EvalUploader.KEY_SESSION_ID));
                        results.put(KEY_URL, localResult.get(EvalUploader.KEY_SESSION_ID));
                    }
                    if (localResult.get(EvalUploader.KEY_RESPONSE_CODE) != null) {
                        LogBuffer.ONE.i(TAG, "http status code:" + localResult.get(EvalUploader.KEY_RESPONSE_CODE));
                        results.put(KEY_CODE, localResult.get(EvalUploader.KEY_RESPONSE_CODE));
                    }
                    if (localResult.get(EvalUploader.KEY_TEXT) != null) {
                        LogBuffer.ONE.i(TAG, "error msg:" + localResult.get(EvalUploader.KEY_TEXT));
                        results.put(KEY_ERROR, localResult.get(EvalUploader.KEY_TEXT));
                    }
                    if (localResult.get(EvalUploader.KEY_JSON) != null) {
                        LogBuffer.ONE.i(TAG, "result:" + localResult.get(EvalUploader.KEY_JSON));
                        results.put(KEY_RESULT, localResult.get(EvalUploader.KEY_JSON));
                    }
                } catch (Exception e) {
                    results.put(KEY_EXCEPTION, new SDKError(
                            SDKError.ErrorCategory.Network, OnlineHttpHandler.ERR_RESULT, e));
                }
                break;
            case MSG_SEND_VOICE:
                // Voice that arrives after a request has marked the stream's end is discarded;
                // otherwise each array in the list is appended whole.
                if (audioBuffer.isEof()) return;
                List packs = (List) msg.obj;
                int sent = 0;
                for (Object obj : packs) {
                    byte[] buffer = (byte[]) obj;
                    audioBuffer.write(buffer, 0, buffer.length);
                    sent += buffer.length;
                }
                LogBuffer.ONE.i(TAG, "send " + sent + " bytes voices to buffer");
                break;
            // Closes the uploader before stopping the looper; messages queued after this one are
            // not handled.
            case MSG_QUIT:
                disconnect();
                workerThread.quit();
                break;
            default:
                LogBuffer.ONE.w(TAG, "unhandled message:" + msg.what);
        }
    }

    private void disconnect() {
        try {
            httpClient.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Must be called before sendRequest or sendVoice, because it queues the connect that opens the
     * uploader.
     */
    public void setUploader(EvalUploader uploader) {
        httpClient = uploader;
        sendEmptyMessage(MSG_CONNECT);
    }

    /**
     * Goes through the same connect path as setUploader, which replaces the voice stream.
     */
    public void reconnect() { sendEmptyMessage(MSG_CONNECT); }

    public void sendRequest() {
        sendEmptyMessage(MSG_REQUEST);
    }

    /**
     * False until a connect has succeeded, and false again after a failed one.
     */
    public boolean isConnected() {
        return Boolean.TRUE.equals(results.get(KEY_IS_CONNECTED));
    }

    public void sendVoice(List pack) {
        obtainMessage(MSG_SEND_VOICE, pack).sendToTarget();
    }

    /**
     * Unlike MSG_QUIT, this quits the looper directly and closes the uploader on the calling
     * thread, so messages still in the queue are not handled.
     */
    public void release() {
        workerThread.quit();
        disconnect();
    }

    public Map getResults() {
        return results;
    }

    private HandlerThread workerThread;
    private EvalUploader httpClient;
    /**
     * Replaced on each connect whose open succeeds.
     */
    QueueInputStream audioBuffer = new QueueInputStream();
    /**
     * Shared with caller threads; holds a Boolean, an SDKError or values from the uploader's
     * result under the KEY_ constants below.
     */
    ConcurrentHashMap results = new ConcurrentHashMap(3);

    static final int MSG_CONNECT = 1;
    static final int MSG_REQUEST = 2;
    static final int MSG_SEND_VOICE = 3;
    static final int MSG_QUIT = 4;
    public static final String KEY_CODE = "code";
    public static final String KEY_RESULT = "result";
    public static final String KEY_IS_CONNECTED = "isconnected"; //Boolean
    public static final String KEY_ERROR = "error";
    public static final String KEY_EXCEPTION = "exception"; //SDKError
    public static final String KEY_URL = "url";
}

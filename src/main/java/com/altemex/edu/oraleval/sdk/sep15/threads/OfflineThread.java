/*
 * Drives the oralEdu offline engine from one handler thread, so its calls made through this class
 * run one at a time. start, sendVoice and stop queue messages, and the idle flag tracks whether an
 * engine session is open. Every engine return code passes through checkError, which stores any
 * error under KEY_ERROR. Nothing removes that key, so an error blocks stop and result collection
 * for the life of the instance. Callers read KEY_RESULT or KEY_ERROR through getResults after a
 * stop.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.gardario.oralEdu;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 离线线程
 *
 * 接收的消息类型：
 * MSG_START
 * MSG_STOP
 * MSG_SEND_VOICE
 * MSG_QUIT
 *
 * 回复的消息类型: 无
 * 提供 getXXX 方法用来得到操作结果
 *
 * 每次请求开始后，在最新的结果出来后调用 getXXX() 方法获取结果
 */
public class OfflineThread extends ThreadHandler {
    public static final String TAG = "Offline-Thread";

    private HandlerThread workerThread;
    private boolean idle = true;

    public OfflineThread() {
        super(new NamedHandlerThread("offline"));
        workerThread = getThread();
    }

    /**
     * Mode and text travel to the worker thread in a map and are read back there under the same
     * keys.
     */
    public void start(String mode, String text) {
        HashMap data = new HashMap();
        data.put("mode", mode);
        data.put("text", text);
        obtainMessage(MSG_START, data).sendToTarget();
    }

    public void sendVoice(List pack) {
        obtainMessage(MSG_SEND_VOICE, pack).sendToTarget();
    }

    public void stop() {
        sendEmptyMessage(MSG_STOP);
    }

    /**
     * Blocks until the worker thread ends, which happens only after the messages queued before
     * MSG_QUIT are handled; calling it from the worker thread itself would wait forever in join.
     */
    public void quit() {
        sendEmptyMessage(MSG_QUIT);
        try {
            workerThread.join();
        } catch (Exception ex) {
        }
        workerThread = null;
    }

    public Map getResults() {
        return results;
    }

    @Override
    public void handleMessage(Message msg) {
        LogBuffer.ONE.i(TAG, "to handle " + msg.what);
        switch(msg.what){
            case MSG_START:
                // A start while a session is open is ignored. After an error idle is true again,
                // so start still reaches the engine, but with KEY_ERROR still set idle stays true.
                if (idle) {
                    Map data = (Map) msg.obj;
                    checkError(oralEdu.start((String) data.get("mode"),
                        (String) data.get("text"),
                        OralEvalSDKFactory.OFFLINE_SDK_WORKING_DIR));
                    if (!hasError()) idle = false;
                }
                break;
            case MSG_STOP:
                // KEY_ERROR is never removed, so after any error, stop and result collection are
                // skipped for this instance. A stop ends the session, so a new start is taken.
                if (!hasError()) {
                    checkError(oralEdu.stop());
                    idle = true;
                    if (!hasError()) results.put(KEY_RESULT, oralEdu.getResult());
                }
                break;
            // Chunks go to the engine in list order, and feeding stops at the first chunk that
            // returns an error code; a null list is recorded as error code -4. Exceptions are only
            // logged.
            case MSG_SEND_VOICE:
                List pack = (List) msg.obj;
                try {
                    if (pack != null) {
                        for (Object obj : pack) {
                            byte[] data = (byte[]) obj;
                            int r = oralEdu.recognize(data, data.length);
                            Log.i(TAG,"Store.THIS.pcm.packCount():r:"+r);
                            checkError(r);
                            if (hasError()) break;
                        }
                    } else{
                        checkError(-4);
                    }
                } catch (Exception e) {
                    LogBuffer.ONE.e(TAG, "MSG_SEND_VOICE:", e);
                }
                break;
            // Ends an open session without storing its result, then stops the looper so that the
            // join in quit can return.
            case MSG_QUIT:
                stopIfRunning();
                workerThread.quit();
                break;
            default:
                LogBuffer.ONE.w(TAG, "unhandled message:" + msg.what);
        }
    }

    private boolean hasError() {
        return results.containsKey(KEY_ERROR);
    }

    /**
     * getError maps the raw return code to an OfflineSDKError; anything other than NOERROR
     * replaces any earlier stored error and marks the engine idle.
     */
    private void checkError(int error) {
        IOralEvalSDK.OfflineSDKError errorEnum = oralEdu.getError(error);
        if (IOralEvalSDK.OfflineSDKError.NOERROR != errorEnum) {
            LogBuffer.ONE.e(TAG, "offline error :" + errorEnum);
            results.put(KEY_ERROR, errorEnum);
            idle = true;
        }
    }

    private void stopIfRunning() {
        if (!idle) oralEdu.stop();
    }

    ConcurrentHashMap results = new ConcurrentHashMap(3);

    static final int MSG_START = 1;
    static final int MSG_STOP = 2;
    static final int MSG_SEND_VOICE = 3;
    static final int MSG_QUIT = 4;
    public static final String KEY_RESULT = "result";
    public static final String KEY_ERROR = "error"; //OfflineSDKError
}

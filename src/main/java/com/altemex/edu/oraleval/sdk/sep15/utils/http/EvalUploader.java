/*
 * Uploads one voice recording as a multipart HTTP request and turns the reply into a result map.
 * create copies the settings and derives the multipart boundary. setVoiceStream wraps the audio,
 * text and mode into a MultipartBodyStream, and open builds the connection and its headers,
 * optionally through an HTTP proxy. The body is then written through the connection's output
 * stream, which sendBody obtains and the chunk methods reuse. getResult reads the status, the
 * session header and the reply text, and close releases the output stream, body and connection and
 * clears all three.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import android.text.TextUtils;

import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

public class EvalUploader {
    /**
     * _HOST_TBR_ is a placeholder that open replaces with its host argument; the same host is also
     * sent in the X-Attr header.
     */
    static final String EVAL_URL = "http://_HOST_TBR_/eval/opus";
    /**
     * Integer keys of the map getResult returns; KEY_RESPONSE_CODE is in every returned map, and
     * the others appear only when the reply allows them.
     */
    public static final Integer KEY_JSON = 2;
    public static final Integer KEY_RESPONSE_CODE = 4;
    public static final Integer KEY_SESSION_ID = 1;
    public static final Integer KEY_TEXT = 3;
    private String appKey;
    private String boundary;
    private MultipartBodyStream body;
    private int connectTimeout;
    private HttpURLConnection connection;
    private String deviceId;
    private OralEvalEnum engineType = OralEvalEnum.OnlineUS;
    private String mode;
    private OutputStream outputStream;
    private String proxy;
    private int readTimeout;
    private String sessionId;
    private String text;

    public static EvalUploader create(int connectTimeout, int readTimeout, String deviceId, String appKey, String text, String mode, String sessionId, String proxy, OralEvalEnum oet) throws IOException {
        EvalUploader uploader = new EvalUploader();
        // Hyphens are removed from the session id to form the multipart boundary, so ab-12-cd
        // gives ab12cd; a null sessionId throws NullPointerException here.
        uploader.boundary = sessionId.replaceAll("-", "");
        uploader.text = text;
        uploader.mode = mode;
        uploader.connectTimeout = connectTimeout;
        uploader.readTimeout = readTimeout;
        uploader.deviceId = deviceId;
        uploader.appKey = appKey;
        uploader.sessionId = sessionId;
        uploader.proxy = proxy;
        uploader.engineType = oet;
        return uploader;
    }

    public void setVoiceStream(InputStream voiceStream) {
        // Must run after create, because the body is built from the boundary, text and mode that
        // create stores.
        this.body = new MultipartBodyStream(this.boundary, this.text, this.mode, voiceStream);
    }

    public void open(String host) throws IOException {
        // A null or blank proxy means a direct connection. Otherwise the value is split on colons:
        // a two-piece value uses the second piece as the port, and any other shape uses the first
        // piece as host with port 80. A non-numeric port makes parseInt throw
        // NumberFormatException.
        if (this.proxy == null || this.proxy.trim().equals("")) {
            this.connection = (HttpURLConnection) new URL(EVAL_URL.replace("_HOST_TBR_", host)).openConnection();
        } else {
            String[] adr = this.proxy.split(":");
            if (adr.length == 2) {
                this.connection = (HttpURLConnection) new URL(EVAL_URL.replace("_HOST_TBR_", host)).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(adr[0], Integer.parseInt(adr[1]))));
            } else {
                this.connection = (HttpURLConnection) new URL(EVAL_URL.replace("_HOST_TBR_", host)).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(adr[0], 80)));
            }
        }
        if (this.engineType == OralEvalEnum.OnlineCH) {
            // Only the OnlineCH engine gets this header; every other engine type sends none.
            this.connection.setRequestProperty("X-EngineType", "oral.zh_CH");
        }
        this.connection.setConnectTimeout(this.connectTimeout);
        this.connection.setReadTimeout(this.readTimeout);
        this.connection.setDoOutput(true);
        // Chunked streaming lets the body go out without a Content-Length, since the voice part's
        // total size is not computed here.
        this.connection.setChunkedStreamingMode(1);
        this.connection.setRequestProperty("X-Attr", host);
        this.connection.setRequestProperty("session-id", this.sessionId);
        this.connection.setRequestProperty("device-id", this.deviceId);
        this.connection.setRequestProperty("appkey", this.appKey);
        // This boundary matches the one inside the body because both come from the same field set
        // in create.
        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
    }

    public MultipartBodyStream getBody() {
        return this.body;
    }

    public int transferBytes(int byteCount) throws IOException {
        // A fresh buffer of byteCount bytes is allocated on each call; the result is the bytes
        // sent, or -1 once the body is used up.
        return transferChunk(new byte[byteCount]);
    }

    public int transferChunk(byte[] chunk) throws IOException {
        // Writes to the output stream fetched by sendBody; nothing is written when the body
        // returns 0 or -1.
        int c = this.body.read(chunk);
        if (c > 0) {
            this.outputStream.write(chunk, 0, c);
        }
        return c;
    }

    public HashMap getResult() throws IOException {
        int len;
        HashMap result = new HashMap(4);

        // getResponseCode blocks until the server's status line arrives, so this is where the
        // request is completed.
        result.put(KEY_RESPONSE_CODE, Integer.valueOf(this.connection.getResponseCode()));
        if (200 == this.connection.getResponseCode()) {
            String sessionId = this.connection.getHeaderField("session-id");
            // The server's session id is recorded only for a 200 reply and only when it is
            // non-empty.
            if (!TextUtils.isEmpty(sessionId)) {
                result.put(KEY_SESSION_ID, sessionId);
            }
        }
        InputStream responseStream;
        try {
            // For error status codes getInputStream throws, so the map then holds only the
            // response code.
            responseStream = this.connection.getInputStream();
            if (responseStream == null) {
                return result;
            }
        } catch (Exception e) {
            return result;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
        byte[] buffer = new byte[1024];
        // Reads in 1 KB pieces until read returns -1, collecting the whole reply in memory.
        do {
            len = responseStream.read(buffer);
            if (len > 0) {
                os.write(buffer, 0, len);
            }
        } while (len > 0);
        // Decoded with the platform default charset. A reply starting with an opening brace goes
        // under KEY_JSON; anything else, including an empty reply, goes under KEY_TEXT.
        String resp = new String(os.toByteArray());
        if (!resp.startsWith("{")) {
            result.put(KEY_TEXT, resp);
        } else {
            result.put(KEY_JSON, resp);
        }
        try {
            responseStream.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Each release has its own guard, so a failure or a null field in one step does not skip the
     * others. After the fields are cleared, the uploader needs open, setVoiceStream and sendBody
     * again before reuse.
     */
    public void close() throws IOException {
        try {
            this.outputStream.close();
        } catch (Exception e) {
        }
        try {
            this.body.close();
        } catch (Exception e) {
        }
        try {
            this.connection.disconnect();
        } catch (Exception e) {
        }
        this.outputStream = null;
        this.body = null;
        this.connection = null;
    }

    public void connect() throws Exception {
        this.connection.connect();
    }

    public void sendBody() throws Exception {
        // The output stream is kept in a field so that transferChunk and closeOutput can use the
        // same stream.
        this.outputStream = this.connection.getOutputStream();
        while (true) {
            byte[] buf = new byte[1024];
            int read = this.body.read(buf);
            if (read > 0) {
                this.outputStream.write(buf, 0, read);
            }
            // Sending stops at the first read returning 0 or less, which the body returns after
            // its closing boundary.
            if (read <= 0) {
                return;
            }
        }
    }

    public void closeOutput() throws Exception {
        // Closing the output ends the request body before the reply is read.
        this.outputStream.close();
    }
}

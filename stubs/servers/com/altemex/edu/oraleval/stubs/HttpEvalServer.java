/*
 * Stand-in for the HTTP evaluation server, listening on 127.0.0.1: POST /eval/opus with the
 * multipart body that MultipartBodyStream writes (parts text, mode, voice), also as a proxy's
 * absolute URL. It answers 200 with a session-id header and the result that Evaluation computes,
 * or STATUS_NO_SPEECH when the audio holds no speech.
 */
package com.altemex.edu.oraleval.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpEvalServer implements Closeable {
    public static final int STATUS_NO_SPEECH = 422;

    private final HttpServer server;
    private final AtomicInteger sessionNumbers = new AtomicInteger();

    public HttpEvalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/eval/opus", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    evaluate(exchange);
                } catch (Exception e) {
                    answer(exchange, 400, e.toString());
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void evaluate(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, byte[]> parts = parts(body, boundary);
        byte[] voice = parts.get("voice");
        Evaluation evaluation = new Evaluation();
        evaluation.feed(voice, 0, voice.length);
        if (!evaluation.hasSpeech()) {
            answer(exchange, STATUS_NO_SPEECH, "no speech");
            return;
        }
        String result = evaluation.result(new String(parts.get("text"), StandardCharsets.UTF_8),
                new String(parts.get("mode"), StandardCharsets.UTF_8),
                exchange.getRequestHeaders().getFirst("X-EngineType"));
        exchange.getResponseHeaders().add("session-id", "h" + sessionNumbers.incrementAndGet() + ":"
                + exchange.getRequestHeaders().getFirst("session-id").replace("-", "") + ":stub");
        answer(exchange, 200, result);
    }

    /** the parts between "\r\n--boundary" delimiters, by their form-data name */
    static Map<String, byte[]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headers);
            if (next < 0) {
                break;
            }
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headers);
            String head = new String(body, headers, blank - headers, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"") + "name=\"".length();
            byte[] content = new byte[next - blank - 4];
            System.arraycopy(body, blank + 4, content, 0, content.length);
            parts.put(head.substring(name, head.indexOf('"', name)), content);
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

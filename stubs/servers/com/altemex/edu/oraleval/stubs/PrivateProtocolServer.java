/*
 * Stand-in for the private-protocol evaluation server, listening on 127.0.0.1. It reads the
 * request packets that RequestPacket writes and answers as ServerResponse reads: type 1 starts a
 * session, type 0x11 carries Opus frames, type 16 (224 when async) ends it with the result that
 * Evaluation computes from the text and the audio.
 */
package com.altemex.edu.oraleval.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PrivateProtocolServer implements Closeable {
    public static final int ERR_TEXT_EMPTY = 65527;
    /** the session limit is reached */
    public static final int ERR_BUSY = 57349;
    /** the audio holds no speech */
    public static final int ERR_NO_SPEECH = 57348;

    static final int TYPE_START = 1;
    static final int TYPE_VOICE = 0x11;
    static final int TYPE_STOP = 16;
    static final int TYPE_STOP_ASYNC = 224;
    static final int ATTR_TEXT = 24;
    static final int ATTR_MODE = 25;
    static final int ATTR_SESSION = 28;

    private final ServerSocket socket;
    private final int sessionLimit;
    private final AtomicInteger sessions = new AtomicInteger();
    private final AtomicInteger sessionNumbers = new AtomicInteger();

    /**
     * Listens on 127.0.0.1:port (0 picks a free port) and holds at most sessionLimit sessions.
     */
    public PrivateProtocolServer(int port, int sessionLimit) throws IOException {
        this.sessionLimit = sessionLimit;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "private-protocol-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "private-protocol-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        boolean counted = false;
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            Evaluation evaluation = null;
            String text = null;
            String mode = null;
            while (true) {
                byte[] header = new byte[8];
                try {
                    in.readFully(header);
                } catch (EOFException end) {
                    return;
                }
                if (header[0] != 'M' || header[1] != '@') {
                    throw new IOException("not a request packet");
                }
                int type = header[4] & 0xff;
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                ByteBuffer packet = ByteBuffer.wrap(body);
                Map<Integer, String> attributes = readAttributes(packet);
                int payloadLength = packet.remaining() - 2;
                if (payloadLength < 0 || body[body.length - 2] != '!' || body[body.length - 1] != '@') {
                    throw new IOException("packet without tail");
                }
                if (type == TYPE_START) {
                    text = attributes.get(ATTR_TEXT);
                    mode = attributes.get(ATTR_MODE);
                    if (text == null || text.isEmpty()) {
                        respond(out, ERR_TEXT_EMPTY, null, null);
                        return;
                    }
                    if (sessions.incrementAndGet() > sessionLimit) {
                        sessions.decrementAndGet();
                        respond(out, ERR_BUSY, null, null);
                        return;
                    }
                    counted = true;
                    evaluation = new Evaluation();
                    String sessionId = sessionNumbers.incrementAndGet() + ":"
                            + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ":stub";
                    respond(out, 0, sessionId, null);
                } else if (evaluation == null) {
                    throw new IOException("packet of type " + type + " before start");
                } else if (type == TYPE_VOICE) {
                    evaluation.feed(body, packet.position(), payloadLength);
                } else if (type == TYPE_STOP || type == TYPE_STOP_ASYNC) {
                    if (evaluation.hasSpeech()) {
                        respond(out, 0, null, evaluation.result(text, mode, null));
                    } else {
                        respond(out, ERR_NO_SPEECH, null, null);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            System.err.println("private protocol server: " + e);
        } finally {
            if (counted) {
                sessions.decrementAndGet();
            }
        }
    }

    /** attribute count, 8-byte descriptors (type, 3 reserved, length), values XORed with 0x40 */
    private static Map<Integer, String> readAttributes(ByteBuffer packet) {
        int count = packet.getInt();
        int[] types = new int[count];
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            types[i] = packet.get();
            packet.position(packet.position() + 3);
            lengths[i] = packet.getInt();
        }
        Map<Integer, String> attributes = new HashMap<Integer, String>();
        for (int i = 0; i < count; i++) {
            byte[] value = new byte[lengths[i]];
            packet.get(value);
            attributes.put(types[i], new String(xor(value, 0x40), StandardCharsets.UTF_8));
        }
        return attributes;
    }

    /** result code and length, then the attribute count, the session attribute and the text XORed with 1 */
    private static void respond(DataOutputStream out, int code, String sessionId, String text) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        if (sessionId == null) {
            b.writeInt(0);
        } else {
            byte[] value = xor(sessionId.getBytes(StandardCharsets.UTF_8), 0x40);
            b.writeInt(1);
            b.write(new byte[]{ATTR_SESSION, 0, 0, 0});
            b.writeInt(value.length);
            b.write(value);
        }
        if (text != null) {
            b.write(xor(text.getBytes(StandardCharsets.UTF_8), 1));
        }
        out.writeInt(code);
        out.writeInt(body.size());
        body.writeTo(out);
        out.flush();
    }

    static byte[] xor(byte[] data, int key) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key;
        }
        return data;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

/*
 * Converts ints to and from four big-endian bytes across streams, ByteBuffers and arrays, plus a
 * helper that builds a one-entry map.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class ByteUtils {

    /**
     * Note the argument order: value comes before key.
     */
    public static HashMap singletonMap(Object value, String key){
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /**
     * Writes the most significant byte first; OutputStream.write keeps only the low eight bits, so
     * the sign-extended shift of the top byte still writes the right byte.
     */
    public static void writeInt(final int value, final OutputStream os) throws IOException {
        os.write((value&0xff000000) >> 24);
        os.write((value&0x00ff0000) >> 16);
        os.write((value&0x0000ff00) >> 8);
        os.write((value&0x000000ff) >> 0);
    }
    public static void putInt(int value, ByteBuffer buffer){
        buffer.put((byte) ((value&0xff000000) >> 24));
        buffer.put((byte) ((value&0x00ff0000) >> 16));
        buffer.put((byte) ((value&0x0000ff00) >> 8));
        buffer.put((byte) ((value&0x000000ff) >> 0));
    }

    public static int readInt(final InputStream is) throws IOException {
        byte[] buffer = new byte[4];
        // Makes a single read call, so a stream that delivers fewer than four bytes at once, or
        // returns -1 at its end, causes the exception.
        final int count = is.read(buffer, 0, 4);
        if (count < 4){
            throw new IllegalArgumentException("stream return "+count+" at trying read 4 bytes");
        }
        return bytesToInt(buffer, 0);
    }
    public static int getInt(ByteBuffer buffer){
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++){
            byte b = buffer.get();
            bytes[i] = b;
        }
        return bytesToInt(bytes, 0);
    }

    /**
     * Example: bytes 00 00 01 2C give 300.
     */
    public static int bytesToInt(byte[] bin, int start) {
        return (bin[start+0] & 0xff) << 24 |
               (bin[start+1] & 0xff) << 16 |
               (bin[start+2] & 0xff) << 8 |
               (bin[start+3] & 0xff) << 0;
    }
}

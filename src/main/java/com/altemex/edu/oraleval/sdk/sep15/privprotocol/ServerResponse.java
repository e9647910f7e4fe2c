/*
 * Decodes a server reply of the private protocol into a result code, a list of ProtocolAttribute
 * items and an optional text. An instance is filled in one of two ways: parseHeader then parseBody
 * on arrays the caller has read, or the channel constructor, which reads both parts itself. Both
 * use the same layout after the 8-byte header of result code and body length: a 4-byte attribute
 * count, 8-byte descriptors, attribute data XORed with 0x40, then any remaining bytes as text
 * XORed with 1. getPlayUrl and getResultUrl turn the session id in a type-28 attribute into URLs.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class ServerResponse {
    /**
     * Carries the value that failed validation; toString appends it right after the message text.
     */
    public static class UnexpectedLengthException extends IOException {
        private long length;

        public UnexpectedLengthException(long length){
            this.length = length;
        }

        @Override
        public String toString(){
            return super.toString() + "-unexpected length" + length;
        }
    };

    private static final String TAG = "Server Response";
    public int resultCode;
    public int length;
    public String text;//received text

    public boolean complete = false;

    List items = new ArrayList();

    public ProtocolAttribute[] getItems(){
        return (ProtocolAttribute[])items.toArray(new ProtocolAttribute[0]);
    }

    /**
     * Splits the id on ':' and puts the first three fields into the path in reverse order, so
     * "a:b:c" ends in "/c/b/a". A null id or fewer than three fields throws inside the try, giving
     * null.
     */
    public static String buildPlayUrl(String sessionId)
    {
        try {
            String[] sessions = sessionId.split(":");
            return "http://audio-server.example:9088/WebAudio-1.0-SNAPSHOT/audio/play/"
                    + sessions[2] + "/" + sessions[1] + "/" + sessions[0];
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same field order as buildPlayUrl, under a different path.
     */
    public static String buildResultUrl(String sessionId)
    {
        try {
            String[] sessions = sessionId.split(":");
            return "http://audio-server.example:9088/WebAudio-1.0-SNAPSHOT/result/"
            + sessions[2] + "/" + sessions[1] + "/" + sessions[0];
        }
        catch (Exception ex) {
            return null;
        }
    }

    public String getPlayUrl() {
        if (items != null) {
            for (Object o : items) {
                ProtocolAttribute i = (ProtocolAttribute) o;
                // only the first attribute of type 28 is used
                if (i.type == 28) {
                    if (i.value != null) {
                        return buildPlayUrl(i.value);
                    }
                    break;
                }
            }
        }
        return null;
    }

    public String getResultUrl(){
        if (items != null) {
            for (Object o : items) {
                ProtocolAttribute i = (ProtocolAttribute) o;
                // only the first attribute of type 28 is used
                if (i.type == 28) {
                    if (i.value != null) {
                        return buildResultUrl(i.value);
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Accepts a length from 1 up to just under 10 MiB. Otherwise the exception reports all header
     * bytes packed little-endian into a long (byte i shifted by 8*i), not the parsed length;
     * resultCode and length are already set when it throws.
     */
    public void parseHeader(byte[] header) throws UnexpectedLengthException {
        this.resultCode = ByteUtils.bytesToInt(header, 0);
        this.length = ByteUtils.bytesToInt(header, 4);

        if(this.length != 0 && this.length < 10 * 1048576){
            return;
        }
        long temp = 0;
        for(int i = 0;i<header.length;i++){
            temp += (header[i] & 0xFFL) << (i*8);
        }
        throw new UnexpectedLengthException(temp);
    }

    /**
     * Uses length from parseHeader, not body.length, to find where the attributes end and the text
     * begins, so parseHeader must run first.
     */
    public void parseBody(byte[] body){
        byte[] buf = body;
        int all = length;
        ByteBuffer bb = ByteBuffer.wrap(buf);

        LogBuffer.ONE.i(TAG, "to read " + all + " bytes for result");

        // all tracks the bytes left for the text: starting from length, it drops 4 for the count,
        // 8 per descriptor and each attribute's data. With length 30 and one 10-byte attribute, 30
        // - 4 - 8 - 10 leaves 8 text bytes.
        int attrCount = ByteUtils.getInt(bb);
        all -= 4;

        // The count must be non-negative and its 8-byte descriptors must fit in what remains,
        // which also bounds the list capacity by the body size.
        if (attrCount < 0 || attrCount > bb.remaining() / 8) {
            throw new BufferUnderflowException();
        }
        // available is the room left for attribute data; each length is checked against it and
        // then subtracted, so all the data together must fit after the descriptors.
        int available = bb.remaining() - 8 * attrCount;

        items = new ArrayList(attrCount);
        for(int i = 0; i < attrCount; i++) {
            byte dataType = bb.get();
            bb.get(); // reserved
            bb.get(); // reserved
            bb.get(); // reserved
            int len = ByteUtils.getInt(bb);
            all -= 8;

            if (len < 0 || len > available) {
                throw new BufferUnderflowException();
            }
            available -= len;

            ProtocolAttribute attribute = new ProtocolAttribute(len);
            attribute.type = dataType;
            items.add(attribute);
        }

        for(Object o: items){
            ProtocolAttribute attribute = (ProtocolAttribute)o;

            buf = new byte[attribute.getLength()];
            bb.get(buf, 0, attribute.getLength());
            all -= attribute.getLength();


            // Bytes are XORed with 0x40 before the String is built with the platform default
            // charset.
            for(int i=0; i<attribute.getLength(); i++){
                buf[i] = (byte) (buf[i] ^ 0x40);
            }

            attribute.value = new String(buf);
        }

        //read 'text'
        if(all>0){
            if (all > bb.remaining()) {
                throw new BufferUnderflowException();
            }
            buf = new byte[all];
            bb.get(buf, 0, all);
            int size = 0;
            // The test runs on the raw byte before the XOR, so a raw 0x00 or 0x01 ends the text
            // and everything after it is dropped.
            for(int i=0; i<all; i++){
                //quit condition
                if(buf[i]==0x00 || buf[i]==0x01){
                    break;
                }
                buf[i] = (byte) (buf[i] ^ 1);
                size ++;
            }
            text = new String(buf,0,size);
        }

        complete = true;
    }


    public ServerResponse() {
    }

    /**
     * Parses like parseHeader plus parseBody, but a zero length returns early, a length of 10 MiB
     * or more raises RuntimeException, and bad counts or lengths raise UnexpectedLengthException
     * instead of BufferUnderflowException.
     */
    public ServerResponse(ReadableByteChannel channel) throws IOException {
        byte[] buf = new byte[8];
        ByteBuffer bb = ByteBuffer.wrap(buf);

        channel.read(bb);

        byte[] header = bb.array();
        this.resultCode = ByteUtils.bytesToInt(header, 0);
        int all = ByteUtils.bytesToInt(header, 4);

        // items stays empty, and complete is not set by this constructor.
        if(all==0){
            LogBuffer.ONE.i(TAG, "response length 0. return");
            return;
        }

        // refuse absurdly large lengths
        if(all >= 10 * 1048576){
            throw new RuntimeException("can not alloc too much bytes:" + all);
        }

        bb = ByteBuffer.wrap(new byte[all]);
        LogBuffer.ONE.i(TAG, "to read " + all + " bytes for result");

        // Loops because a channel read may return fewer bytes than requested; a negative count
        // means the stream ended before the body was complete.
        int read = 0;
        do {
            int once = channel.read(bb);
            if (once < 0) {
                throw new IOException("unexpected end of stream");
            }
            read += once;
        } while (read < all); /* 如果一次没读完，再读一次 */

        // The reads left the position at the end, so it is moved back to the body's first byte
        // before parsing.
        bb.rewind();

        int attrCount = ByteUtils.getInt(bb);
        all -= 4;

        if (attrCount < 0 || attrCount > bb.remaining() / 8) {
            throw new UnexpectedLengthException(attrCount);
        }
        int available = bb.remaining() - 8 * attrCount;

        items = new ArrayList(attrCount);
        for(int i = 0; i < attrCount; i++) {
            byte dataType = bb.get();
            bb.get(); // reserved
            bb.get(); // reserved
            bb.get(); // reserved
            int len = ByteUtils.getInt(bb);
            all -= 8;

            if (len < 0 || len > available) {
                throw new UnexpectedLengthException(len);
            }
            available -= len;

            ProtocolAttribute attribute = new ProtocolAttribute(len);
            attribute.type = dataType;
            items.add(attribute);
        }

        for(Object o: items){
            ProtocolAttribute attribute = (ProtocolAttribute)o;

            buf = new byte[attribute.getLength()];
            bb.get(buf, 0, attribute.getLength());
            all -= attribute.getLength();


            for(int i=0; i<attribute.getLength(); i++){
                buf[i] = (byte) (buf[i] ^ 0x40);
            }

            attribute.value = new String(buf);
        }

        //read 'text'
        if(all>0){
            buf = new byte[all];
            bb.get(buf, 0, all);
            int size = 0;
            for(int i=0; i<all; i++){
                //quit condition
                if(buf[i]==0x00 || buf[i]==0x01){
                    break;
                }
                buf[i] = (byte) (buf[i] ^ 1);
                size ++;
            }
            text = new String(buf,0,size);
        }
    }
}

/*
 * Serializes requests for the private binary protocol. toBytes writes the packet type, a set of
 * ProtocolAttribute items and a payload as an 8-byte prefix, a length int, an attribute count,
 * 8-byte descriptors, the attribute data, the payload and a '!','@' tail. The static helpers build
 * the same frame inside a ByteBuffer, called in the order writeHeader, writeBytes, writeTail and
 * then writeLength, which patches in the length.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RequestPacket{
    public static final int VERSION = 0x01;
    public static final int TYPE_REQUEST = 0x11;
    public static final int TYPE_RESPONSE = 0x10;
    public static final int FLAG_ENCODED = 0xe0;
    public static final int RESULT_HEADER_SIZE = 18;
    public static final int HEADER_SIZE = 18;
    public static final int TAIL_SIZE = 19;
    public int type;
    byte[] payload;
    Set items;

    public RequestPacket(int type, Set items) {
        this(type, items, new byte[0], 0, 0);
    }

    /**
     * Copies size bytes from offset, so the caller may reuse other afterwards; the attributes
     * themselves are shared with the given set, not cloned.
     */
    public RequestPacket(int type, Set items, byte[] other, int offset, int size) {
        this.type = type;
        payload = new byte[size];
        System.arraycopy(other, offset, payload, 0, size);
        this.items = new HashSet(items);
    }

    /**
     * Each attribute is cloned, so changes to the returned set leave this packet's attributes
     * alone.
     */
    public Set copyItems() {
        Set items = new HashSet(this.items.size());
        for(Object o: this.items){
            items.add(((ProtocolAttribute)o).clone());
        }
        return items;
    }

    public void setItems(Set items) {
        this.items.clear();
        for(Object o: items){
            this.items.add(((ProtocolAttribute)o).clone());
        }
    }

    /**
     * The two zero ints complete a 16-byte header. The first of them sits at absolute offset 8 and
     * is patched by writeLength, so the header must start at buffer position 0.
     */
    public static void writeHeader(ByteBuffer buf)
    {
        // 'M', '@' magic
        buf.put((byte)'M');
        buf.put((byte)'@');
        buf.put((byte)2);
        buf.put((byte)1);
        buf.put((byte)TYPE_REQUEST);
        buf.put((byte)1);
        buf.put((byte)0);
        buf.put((byte)0);
        buf.putInt(0);
        buf.putInt(0);
    }

    public static void writeBytes(ByteBuffer buf,byte[] payload)
    {
        buf.put(payload);
    }

    public static void writeTail(ByteBuffer buf)
    {
        buf.put((byte)'!');
        buf.put((byte)'@');
    }

    /**
     * Call this after writeTail, because the current position is taken as the frame end. The value
     * is end - 12, the bytes after the length int: a 16-byte header, 100 payload bytes and the
     * 2-byte tail give 118 - 12 = 106.
     */
    public static void writeLength(ByteBuffer buf)
    {
        int end = buf.position();
        //the int at position 8 holds the total length in bytes
        int length = end - RESULT_HEADER_SIZE + 4 + 2;
        buf.position(8);
        ByteUtils.putInt(length,buf);
        buf.position(end);
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(1500);
            // 'M', '@' magic
            output.write('M');
            output.write('@');
            output.write(2);
            output.write(1);
            output.write(type);
            output.write(1);
            output.write(0);
            output.write(0);

            // length counts what follows the length int: one 5-byte attribute and a 10-byte
            // payload give 10 + 4 + 8 + 5 + 2 = 29, for 8 + 4 + 29 = 41 bytes in all.
            int length = 0;
            length += payload.length;
            length += 4; // attribute count

            // Data and types are gathered in one pass, so the descriptors and the data written
            // below keep the same order.
            List attributeBuffers = new ArrayList(items.size());
            byte[] dataTypes = new byte[items.size()];
            int i = 0;
            length += 8 * items.size();
            for(Object o: items){
                ProtocolAttribute attr = (ProtocolAttribute)o;
                byte[] data = attr.getBytes();
                attributeBuffers.add(data);
                dataTypes[i] = (byte)attr.type;
                length += data.length;
                i++;
            }
            length += 2; //tail

            ByteUtils.writeInt(length, output);
            ByteUtils.writeInt(items.size(), output);

            for(i = 0; i < attributeBuffers.size(); i++) {
                byte[] buf = (byte[])attributeBuffers.get(i);
                output.write(dataTypes[i]);
                output.write(0);
                output.write(0);
                output.write(0);
                ByteUtils.writeInt(buf.length, output);
            }
            for(Iterator it = attributeBuffers.iterator(); it.hasNext();) {
                byte[] buf = (byte[])it.next();
                output.write(buf, 0, buf.length);
            }

            output.write(payload, 0, payload.length);

            //tail
            output.write('!');
            output.write('@');

            output.flush();

            return output.toByteArray();
        }
        catch(IOException ex) {
            return null;
        }
    }
}

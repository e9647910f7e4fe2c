/*
 * Checks the byte layout of the private protocol. One test checks a full RequestPacket; one checks
 * a voice packet assembled from the static header, tail and length writers; two check
 * ServerResponse decoding of a well-formed reply and its rejection of bad lengths. Expected
 * attribute values and reply text are built with xor, applying the same one-byte keys the codec
 * uses.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    /**
     * XORs every byte with the low byte of key and leaves the input unchanged; the same call both
     * encodes and decodes.
     */
    static byte[] xor(byte[] data, int key) {
        byte[] out = data.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= key;
        }
        return out;
    }

    @Test
    public void requestPacketFollowsTheLayoutItsCommentsGive() {
        byte[] payload = {9, 8, 7};
        RequestPacket packet = new RequestPacket(1,
                new HashSet<Object>(Collections.singleton(new ProtocolAttribute(24, "hi"))), payload, 0, 3);
        ByteBuffer bytes = ByteBuffer.wrap(packet.toBytes());

        byte[] header = new byte[8];
        bytes.get(header);
        // An eight-byte fixed header; byte 4 holds the packet type, here 1.
        assertArrayEquals(new byte[]{'M', '@', 2, 1, 1, 1, 0, 0}, header);
        int length = bytes.getInt();
        // The length field counts exactly the bytes that follow it.
        assertEquals(bytes.remaining(), length);
        assertEquals(1, bytes.getInt());
        // Each attribute is a one-byte id, three zero bytes and a four-byte big-endian value
        // length; the integer read just before this is the attribute count.
        assertEquals(24, bytes.get());
        assertEquals(0, bytes.get() | bytes.get() | bytes.get());
        assertEquals(2, bytes.getInt());
        byte[] value = new byte[2];
        bytes.get(value);
        // Attribute values go on the wire XORed with 0x40.
        assertArrayEquals(xor("hi".getBytes(StandardCharsets.UTF_8), 0x40), value);
        byte[] rest = new byte[5];
        bytes.get(rest);
        // The payload comes after the attributes, followed by the two-byte tail.
        assertArrayEquals(new byte[]{9, 8, 7, '!', '@'}, rest);
    }

    @Test
    public void voicePacketLengthCountsTheBytesAfterTheLengthField() {
        ByteBuffer buf = ByteBuffer.allocate(100);
        RequestPacket.writeHeader(buf);
        buf.put(new byte[]{1, 2, 3, 4, 5});
        RequestPacket.writeTail(buf);
        RequestPacket.writeLength(buf);
        // 23 bytes: the five payload bytes plus 18 written by writeHeader and writeTail, with the
        // last byte '@'.
        assertEquals(23, buf.position());
        assertEquals(RequestPacket.TYPE_REQUEST, buf.get(4));
        // writeLength fills offset 8 after the fact: 23 - 12 = 11 bytes follow the field.
        assertEquals(23 - 12, buf.getInt(8));
        assertEquals('@', buf.get(22));
    }

    @Test
    public void serverResponseDecodesAttributesAndText() throws Exception {
        // The session attribute uses key 0x40, while the reply text uses key 1.
        byte[] session = xor("s1:20260101:host".getBytes(StandardCharsets.UTF_8), 0x40);
        byte[] text = xor("{\"score\":90}".getBytes(StandardCharsets.UTF_8), 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Body: attribute count, id 28 with three zero bytes, value length, value, then the text
        // and one trailing byte.
        out.writeInt(1);
        out.write(new byte[]{28, 0, 0, 0});
        out.writeInt(session.length);
        out.write(session);
        out.write(text);
        out.write(1);

        // The second header int is the body length that parseBody expects.
        ByteBuffer header = ByteBuffer.allocate(8).putInt(0).putInt(body.size());
        ServerResponse response = new ServerResponse();
        response.parseHeader(header.array());
        response.parseBody(body.toByteArray());

        assertTrue(response.complete);
        assertEquals(0, response.resultCode);
        assertEquals("{\"score\":90}", response.text);
        // The attribute holds a colon-separated id, eight-digit field and host; both URLs reorder
        // them as host, field, id.
        assertEquals("s1:20260101:host", response.getItems()[0].value);
        assertTrue(response.getPlayUrl().endsWith("/audio/play/host/20260101/s1"));
        assertTrue(response.getResultUrl().endsWith("/result/host/20260101/s1"));
    }

    @Test
    public void serverResponseRefusesAnEmptyLengthAndAnOverlongAttribute() throws Exception {
        ServerResponse empty = new ServerResponse();
        try {
            // A body length of 0 is rejected, and getItems stays empty instead of null.
            empty.parseHeader(new byte[]{0, 0, 0, 1, 0, 0, 0, 0});
            fail("length 0");
        } catch (ServerResponse.UnexpectedLengthException expected) {
        }
        assertEquals(0, empty.getItems().length);
        ServerResponse response = new ServerResponse();
        response.parseHeader(new byte[]{0, 0, 0, 0, 0, 0, 0, 12});
        try {
            // The attribute claims 50 bytes, but the 12-byte body ends after the length, so
            // reading it underflows and complete stays false.
            response.parseBody(ByteBuffer.allocate(12).putInt(1).put(new byte[]{28, 0, 0, 0}).putInt(50).array());
            fail("attribute longer than the body");
        } catch (java.nio.BufferUnderflowException expected) {
        }
        assertTrue(!response.complete);
    }
}

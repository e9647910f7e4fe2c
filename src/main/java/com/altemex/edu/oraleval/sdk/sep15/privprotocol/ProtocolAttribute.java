package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import java.nio.charset.StandardCharsets;

/**
 * One attribute of a packet: its type and its value. On the wire the value's bytes are XORed
 * with 0x40.
 */
public class ProtocolAttribute implements Cloneable {
    public int type;
    public String value;
    private int length;

    public ProtocolAttribute(int type, String value) {
        this.type = type;
        this.value = value;
        this.length = getBytes().length;
    }

    /**
     * An attribute read from a response, whose value is still to come.
     */
    public ProtocolAttribute(int length) {
        this.length = length;
    }

    /**
     * The value as sent.
     */
    public byte[] getBytes() {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ 0x40);
        }
        return bytes;
    }

    public int getLength() {
        return length;
    }

    @Override
    public ProtocolAttribute clone() {
        try {
            return (ProtocolAttribute) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

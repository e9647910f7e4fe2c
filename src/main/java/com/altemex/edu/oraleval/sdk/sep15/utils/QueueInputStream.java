package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * An InputStream backed by a queue of byte arrays, which can be appended to
 * while it is being read.
 */
public class QueueInputStream extends InputStream {

    /**
     * A queue of byte[] chunks. After a partial read, the head chunk is replaced by its unread
     * tail.
     */
    private LinkedList buffers;
    /**
     * Only a flag for the producer: read does not consult it and returns -1 whenever the queue is
     * empty.
     */
    boolean eof;

    public QueueInputStream() {
        buffers = new LinkedList();
        eof = false;
    }

    public void markEof() {
        eof = true;
    }

    public boolean isEof() {
        return eof;
    }

    /**
     * When the slice covers the whole array, the caller's array is queued without a copy, so the
     * caller must not reuse it.
     */
    public void write(byte[] buf, int start, int count) {
        //we better make sure that the byte[] stored in queue have the same length as write.
        // + in order to simplify the set(i) operation.
        if (start != 0 || count < buf.length) {
            byte[] temp = new byte[count];
            System.arraycopy(buf, start, temp, 0, count);
            buf = temp;
        }
        buffers.add(buf);
    }

    public boolean hasData() {
        return buffers.size() > 0;
    }

    @Override
    public int available() {
        int total = 0;
        for (byte[] bin : (LinkedList<byte[]>) buffers) {
            total += bin.length;
        }
        return total;
    }

    @Override
    public int read() throws IOException {
        int count;
        byte[] buf = new byte[1];
        count = read(buf, 0, 1);
        if (count == 1) {
            return buf[0] & 0xff;
        } else {
            //as ByteArrayInputStream does. return -1 means no data
            return count;
        }
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Returns -1 only when the queue is empty on entry. Otherwise it copies across chunks until
     * count is met or the queue drains. Example: chunks of 3 and 5 bytes with count 4 returns 4
     * and leaves one 4-byte chunk.
     */
    @Override
    public int read(byte[] buf, int offset, int count) throws IOException {
        if (buffers.size() <= 0) {
            return -1;
        }
        int total = 0;
        while (count > 0 && buffers.size() > 0) {
            byte[] data = (byte[]) buffers.get(0);
            if (data.length <= count) {
                //data can copy totally
                System.arraycopy(data, 0, buf, offset, data.length);
                buffers.remove(0);
                count -= data.length;
                offset += data.length;
                total += data.length;
            } else {
                //only one first data can be copied, copy count of data
                System.arraycopy(data, 0, buf, offset, count);
                //move left byte to first position
                byte[] temp = new byte[data.length - count];
                System.arraycopy(data, count, temp, 0, data.length - count);
                buffers.set(0, temp);
                total += count;
                count -= count; //set count to 0 though we altered it before.
            }
        }
        return total;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        throw new IOException("not supported skip");
    }

    @Override
    public synchronized void mark(int readLimit) {
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("not supported reset");
    }

    /**
     * Only drops queued data. eof is unchanged, and later writes still work.
     */
    @Override
    public void close() throws IOException {
        buffers.clear();
    }
}

/*
 * Presents a multipart/form-data request body as one InputStream that is read in three phases.
 * First comes a prebuilt header holding the text and mode fields and the voice part's headers,
 * then the bytes of the wrapped voice stream, then a trailer with the closing boundary. totalRead
 * counts the bytes handed out and decides when the header phase ends. The voice phase ends when
 * the voice stream reports no more data; it is then closed and set to null, so later reads go to
 * the trailer. The stream can only be read forward once: mark does nothing, while reset and skip
 * throw.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultipartBodyStream extends InputStream {
    /**
     * Carriage return plus line feed, the line break that multipart headers use.
     */
    static final String CRLF;
    static final String TAG = "HttpBody";
    private final String boundary;
    /**
     * Length in bytes rather than characters, because totalRead counts bytes.
     */
    private final long headerLength;
    private final ByteArrayInputStream headerStream;
    private final String partDelimiter;
    private long totalRead;
    private InputStream voiceStream;
    private final ByteArrayInputStream trailerStream;
    private final long trailerLength;
    /**
     * Counts only voice bytes; available uses it to bound the trailer phase.
     */
    private long voiceBytesRead = 0;

    static {
        byte[] crlf = new byte[]{13, 10};
        CRLF = new String(crlf);
    }

    public MultipartBodyStream(String boundary, String text, String mode, InputStream voice) {
        this.voiceStream = voice;
        this.boundary = boundary;
        // Each part starts with a line break, two dashes and the boundary; with a 32-character
        // boundary this delimiter is 38 bytes.
        this.partDelimiter = CRLF + "--" + this.boundary + CRLF;
        StringBuilder headerBuilder = new StringBuilder();
        // Text comes before mode, and each value has no trailing line break because the next
        // delimiter begins with one.
        this.appendTextPart(headerBuilder, "text", text);
        this.appendTextPart(headerBuilder, "mode", mode);
        headerBuilder.append(this.partDelimiter);
        headerBuilder.append("Content-Disposition: form-data; name=\"voice\"; filename=\"opus.bin\"");
        headerBuilder.append(CRLF);
        headerBuilder.append("Content-Type: application/octet-stream");
        headerBuilder.append(CRLF);
        // The blank line ends the voice part's headers, and the raw voice bytes follow right after
        // it.
        headerBuilder.append(CRLF);
        // getBytes uses the platform default charset, so non-ASCII text or mode values make
        // headerLength larger than the string's length.
        byte[] headertext = headerBuilder.toString().getBytes();
        this.headerLength = headertext.length;
        this.headerStream = new ByteArrayInputStream(headertext);
        StringBuilder trailerBuilder = new StringBuilder();
        // The trailer is the boundary with two dashes on each side between line breaks, so it is 8
        // bytes longer than the boundary, for example 40 bytes for a 32-character boundary.
        trailerBuilder.append(CRLF);
        trailerBuilder.append("--");
        trailerBuilder.append(this.boundary);
        trailerBuilder.append("--");
        trailerBuilder.append(CRLF);
        byte[] trailertext = trailerBuilder.toString().getBytes();
        this.trailerStream = new ByteArrayInputStream(trailertext);
        this.trailerLength = trailertext.length;
        this.totalRead = 0;
    }

    private void appendTextPart(StringBuilder builder, String key, String value) {
        builder.append(this.partDelimiter);
        builder.append("Content-Disposition: form-data; name=\"");
        builder.append(key);
        builder.append("\"");
        builder.append(CRLF);
        builder.append(CRLF);
        builder.append(value);
    }

    public int available() throws IOException {
        // Reports only the current phase's count, not the total bytes left in the body.
        if (this.totalRead < this.headerLength) {
            return this.headerStream.available();
        }
        if (this.voiceStream != null) {
            return this.voiceStream.available();
        }
        if (this.totalRead <= this.headerLength + this.voiceBytesRead + this.trailerLength) {
            return this.trailerStream.available();
        }
        return 0;
    }

    /**
     * Only the voice stream needs closing, because the header and trailer are in-memory arrays.
     */
    public void close() throws IOException {
        if (this.voiceStream != null) {
            this.voiceStream.close();
            this.voiceStream = null;
        }
    }

    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        byte[] single = new byte[1];
        int c = this.read(single, 0, 1);
        if (c == 1) {
            // Masking yields 0 to 255, so a 0xFF byte is not mistaken for end of stream (-1).
            return single[0] & 0xFF;
        }
        return c;
    }

    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int c = 0;
        // The phase is chosen by byte count, so one read never mixes header and voice bytes: a
        // 1024-byte read with 300 header bytes left returns just those 300.
        if (this.totalRead < this.headerLength) {
            c = this.headerStream.read(buffer, offset, length);
            LogBuffer.ONE.i(TAG, "read " + c + "@" + length + " before voice");
        } else if (this.voiceStream != null) {
            c = this.voiceStream.read(buffer, offset, length);
            // The end of the voice is handled inside the same call: the voice stream is closed and
            // dropped, and the trailer is read at once, so the caller gets trailer bytes rather
            // than an early end of stream.
            if (c <= 0) {
                this.voiceStream.close();
                this.voiceStream = null;
                c = this.trailerStream.read(buffer, offset, length);
                LogBuffer.ONE.i(TAG, "read " + c + "@" + length + " after voice");
            } else {
                LogBuffer.ONE.i(TAG, "read " + c + "@" + length + " in voice");
                this.voiceBytesRead += c;
            }
        } else {
            // Once the trailer is used up, ByteArrayInputStream returns -1, which ends the whole
            // body.
            c = this.trailerStream.read(buffer, offset, length);
            LogBuffer.ONE.i(TAG, "read " + c + "@" + length + " after voice");
        }
        // Results of -1 are not added, so totalRead stays equal to the bytes actually delivered.
        if (c > 0) {
            this.totalRead += c;
        }
        return c;
    }

    public synchronized void mark(int readlimit) {
    }

    public synchronized void reset() throws IOException {
        // Rewinding is refused because the voice bytes come from a stream that is not buffered
        // here.
        throw new IOException("not supported reset");
    }

    public long skip(long byteCount) throws IOException {
        throw new IOException("not supported skip");
    }
}

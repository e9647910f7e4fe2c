/*
 * Stand-in for the outside native MP3 encoder net.sourceforge.lame.Lame (a LAME binding) that
 * Arbitrator calls statically. It hands the work on to de.sciss:jump3r, a Java port of LAME.
 */
package net.sourceforge.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Lame {
    private static LameEncoder encoder;

    /**
     * Starts an encoder for 16-bit little-endian PCM; returns 0 on success.
     */
    public static synchronized int initializeEncoder(int sampleRate, int channels) {
        try {
            AudioFormat pcm = new AudioFormat(sampleRate, 16, channels, true, false);
            encoder = new LameEncoder(pcm, LameEncoder.BITRATE_AUTO,
                    LameEncoder.CHANNEL_MODE_AUTO,
                    LameEncoder.QUALITY_MIDDLE, false);
            return 0;
        } catch (RuntimeException e) {
            encoder = null;
            return -1;
        }
    }

    /**
     * Encodes samples of 16-bit little-endian PCM from left (one channel, as the SDK sets up;
     * right is the same array). Returns the MP3 bytes written, negative on error.
     */
    public static synchronized int encode(byte[] left, byte[] right, int samples, byte[] mp3buf, int size) {
        if (encoder == null) {
            return -1;
        }
        try {
            return encoder.encodeBuffer(left, 0, samples * 2, mp3buf);
        } catch (RuntimeException e) {
            return -2;
        }
    }

    /**
     * Writes what the encoder still holds; returns the bytes written.
     */
    public static synchronized int flushEncoder(byte[] mp3buf, int size) {
        if (encoder == null) {
            return -1;
        }
        return encoder.encodeFinish(mp3buf);
    }

    public static synchronized void closeEncoder() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}

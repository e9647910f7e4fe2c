package cn.gardario.oraleval.sdk;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Encodes 20 ms of 16 kHz mono 16-bit little-endian PCM (640 bytes) into one Opus packet.
 */
public class OpusEncoder {
    static final int SAMPLE_RATE = 16000;
    static final int FRAME_SAMPLES = 320;

    private io.github.jaredmdobson.concentus.OpusEncoder encoder;

    public OpusEncoder() {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the packet's length in out, or a negative Opus error code
     */
    public int encode(byte[] pcm, byte[] out) {
        try {
            return encoder.encode(pcm, 0, FRAME_SAMPLES, out, 0, out.length);
        } catch (OpusException e) {
            return -1;
        }
    }

    public void destory() {
        encoder = null;
    }
}

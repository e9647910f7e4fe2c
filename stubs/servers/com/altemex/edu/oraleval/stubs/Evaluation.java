/*
 * Part of the evaluation server stand-ins (PrivateProtocolServer, HttpEvalServer): a plain
 * evaluation computed from what a server received, the reference text and the Opus audio
 * (decoded with Concentus: its length, loudness and share of voiced frames). No speech recognizer.
 */
package com.altemex.edu.oraleval.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

public class Evaluation {
    static final int SAMPLE_RATE = 16000;
    static final double VOICED_RMS = 500;
    /** about 0.4 s of speech a word counts as fully read */
    static final double SECONDS_PER_WORD = 0.4;

    private final OpusDecoder decoder;
    private final short[] pcm = new short[SAMPLE_RATE / 1000 * 120];
    private long samples;
    private double sumSquares;
    private long voicedSamples;

    public Evaluation() {
        try {
            decoder = new OpusDecoder(SAMPLE_RATE, 1);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes Opus frames, each behind its 2-byte little-endian length, as the SDK stores them.
     * A zero length (padding) is skipped; a frame that does not decode counts as bad data.
     */
    public void feed(byte[] data, int offset, int length) throws OpusException {
        int end = offset + length;
        while (offset + 2 <= end) {
            int frameLength = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
            offset += 2;
            if (frameLength == 0) {
                continue;
            }
            if (offset + frameLength > end) {
                throw new IllegalArgumentException("frame of " + frameLength + " bytes is cut off");
            }
            int n = decoder.decode(data, offset, frameLength, pcm, 0, pcm.length, false);
            offset += frameLength;
            double frameSum = 0;
            for (int i = 0; i < n; i++) {
                frameSum += (double) pcm[i] * pcm[i];
            }
            samples += n;
            sumSquares += frameSum;
            if (n > 0 && Math.sqrt(frameSum / n) > VOICED_RMS) {
                voicedSamples += n;
            }
        }
    }

    public boolean hasSpeech() {
        return voicedSamples > 0;
    }

    /**
     * The result for the reference text: plain text, or the SDK's JSON model with displayText
     * and language.
     */
    public String result(String text, String mode, String engineType) {
        String displayText = text;
        JsonObject json = new JsonObject();
        if (text.startsWith("{")) {
            JsonObject model = JsonParser.parseString(text).getAsJsonObject();
            displayText = model.get("displayText").getAsString();
            json.addProperty("language", model.has("language") ? model.get("language").getAsString() : null);
        }
        String trimmed = displayText.trim();
        int words = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
        double seconds = samples / (double) SAMPLE_RATE;
        double speech = voicedSamples / (double) SAMPLE_RATE;
        double level = samples == 0 ? 0 : Math.sqrt(sumSquares / samples);
        double fluency = words == 0 ? 0 : speech / (words * SECONDS_PER_WORD);
        json.addProperty("refText", displayText);
        json.addProperty("mode", mode);
        json.addProperty("engineType", engineType);
        json.addProperty("words", words);
        json.addProperty("duration", Math.round(seconds * 100) / 100.0);
        json.addProperty("speech", Math.round(speech * 100) / 100.0);
        json.addProperty("volume", level < 1 ? 0 : Math.max(0, (int) (20 * Math.log10(level / 32768) + 100)));
        json.addProperty("score", (int) Math.round(100 * Math.min(1, fluency)));
        return json.toString();
    }
}

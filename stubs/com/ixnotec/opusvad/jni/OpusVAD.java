// Stand-in for the voice activity detector's JNI wrapper (its native library is not served).
package com.ixnotec.opusvad.jni;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Voice activity detection on 16 kHz, 16-bit little-endian mono PCM, one frame (20 ms) at most per
 * call. A frame is voiced when its RMS level reaches SPEECH_RMS_THRESHOLD (about -40 dBFS).
 * Results, as VoiceProcessor.VADEvent reads them:
 * SPEECH_DETECTED for each voiced frame; SPEECH_CONFIRMED once 200 ms of voiced audio has come
 * without a 200 ms silence between; END_OF_SPEECH_DETECTED once 800 ms of silence follows confirmed
 * speech; NO_EVENT otherwise and after the end.
 * getOpusEncodedBytes hands the processed frame to the Concentus Opus encoder (a short frame is
 * padded with silence to a whole 20 ms frame).
 */
public class OpusVAD {
    private static final int NO_EVENT = 0;
    private static final int SPEECH_DETECTED = 1;
    private static final int END_OF_SPEECH_DETECTED = 2;
    private static final int SPEECH_CONFIRMED = 3;

    private static final int FRAME_SAMPLES = 320;
    private static final int BYTES_PER_SAMPLE = 2;
    /** Leading audio kept before speech: 500 ms. */
    private static final int MAX_BUFFER_SAMPLES = 8000;
    private static final int SPEECH_RMS_THRESHOLD = 328;
    private static final int SPEECH_CONFIRM_SAMPLES = 3200;
    private static final int ONSET_GAP_SAMPLES = 3200;
    private static final int END_SILENCE_SAMPLES = 12800;

    private boolean confirmed = false;
    private boolean ended = false;
    private int voicedSamples = 0;
    private int silentSamples = 0;
    private long processedSamples = 0;
    private int lastEvent = NO_EVENT;
    private long lastEventPos = 0;
    private byte[] frame = null;
    private final OpusEncoder encoder;

    public OpusVAD() {
        try {
            encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getFrameSamples() {
        return FRAME_SAMPLES;
    }

    public int getFrameBytes() {
        return FRAME_SAMPLES * BYTES_PER_SAMPLE;
    }

    public int getMaxBufferSamples() {
        return MAX_BUFFER_SAMPLES;
    }

    /**
     * Classifies len bytes of PCM from data at offset; returns 0 on success.
     */
    public int processAudioByteArray(byte[] data, int offset, int len) {
        if (data == null || offset < 0 || len < 0 || offset + len > data.length) {
            throw new IllegalArgumentException("bad audio buffer");
        }
        if (len > getFrameBytes()) {
            throw new IllegalArgumentException("more than one frame: " + len);
        }
        int samples = len / BYTES_PER_SAMPLE;
        double sumOfSquares = 0;
        for (int i = 0; i < samples; i++) {
            int p = offset + i * BYTES_PER_SAMPLE;
            short sample = (short) ((data[p] & 0xff) | (data[p + 1] << 8));
            sumOfSquares += (double) sample * sample;
        }
        boolean voiced = samples > 0 && sumOfSquares / samples >= (double) SPEECH_RMS_THRESHOLD * SPEECH_RMS_THRESHOLD;

        int event = NO_EVENT;
        if (!ended && samples > 0) {
            if (voiced) {
                voicedSamples += samples;
                silentSamples = 0;
                if (!confirmed && voicedSamples >= SPEECH_CONFIRM_SAMPLES) {
                    confirmed = true;
                    event = SPEECH_CONFIRMED;
                } else {
                    event = SPEECH_DETECTED;
                }
            } else {
                silentSamples += samples;
                if (!confirmed && silentSamples >= ONSET_GAP_SAMPLES) {
                    voicedSamples = 0;
                } else if (confirmed && silentSamples >= END_SILENCE_SAMPLES) {
                    ended = true;
                    event = END_OF_SPEECH_DETECTED;
                }
            }
        }
        processedSamples += samples;
        lastEvent = event;
        lastEventPos = processedSamples;
        frame = new byte[len];
        System.arraycopy(data, offset, frame, 0, len);
        return 0;
    }

    /**
     * Fills result with the event of the last processed frame and its end position in samples;
     * returns 0 on success.
     */
    public int getVADResult(OpusVADResult result) {
        if (result == null) {
            return -1;
        }
        result.result = lastEvent;
        result.pos = lastEventPos;
        return 0;
    }

    /**
     * Encodes the last processed frame as one Opus packet into out at offset and returns its
     * length; 0 when no frame is waiting, -1 when encoding fails or it does not fit.
     */
    public int getOpusEncodedBytes(byte[] out, int offset, int len) {
        if (out == null || offset < 0 || len < 0 || offset + len > out.length) {
            throw new IllegalArgumentException("bad output buffer");
        }
        if (frame == null) {
            return 0;
        }
        byte[] pcm = new byte[getFrameBytes()];
        System.arraycopy(frame, 0, pcm, 0, frame.length);
        frame = null;
        try {
            return encoder.encode(pcm, 0, FRAME_SAMPLES, out, offset, len);
        } catch (OpusException e) {
            return -1;
        }
    }
}

/*
 * Feeds 16 kHz PCM into VoiceProcessor's static pipeline and collects what it reports through the
 * ResultReceiver given to processStart. Audio events carry an encoded packet under "audio", and
 * every other event is identified by its enum ordinal as the result code. processStart must come
 * first, since it sets the receiver that feed's packets report to. The second test swaps the
 * static opusVAD field by reflection so that the detector fails on the first frame.
 */
package com.ericsson.MediaFirstUC.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.ixnotec.opusvad.jni.OpusVAD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceProcessorTest {

    /** 16 kHz mono 16-bit PCM: millis of a 400 Hz tone at the given amplitude (0 = silence). */
    private static byte[] pcm(int millis, int amplitude) {
        // At 16 samples per millisecond, 100 ms gives 1600 samples, which is 3200 bytes.
        int samples = millis * 16;
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Amplitudes up to 32767 fit a short; amplitude 0 gives all-zero samples.
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 400 * i / 16000.0));
            // Samples are written little-endian, with the low byte first.
            data[2 * i] = (byte) s;
            data[2 * i + 1] = (byte) (s >> 8);
        }
        return data;
    }

    @Test
    public void findsStartAndEndOfSpeechAndHandsOnOpusAudio() {
        final List<VoiceProcessor.VoiceProcessingEvent> events = new ArrayList<>();
        final List<byte[]> audio = new ArrayList<>();
        VoiceProcessor.processStart(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                // The result code indexes values(), so reordering the enum changes which event
                // each code names.
                VoiceProcessor.VoiceProcessingEvent event = VoiceProcessor.VoiceProcessingEvent.values()[resultCode];
                if (event == VoiceProcessor.VoiceProcessingEvent.Audio) {
                    audio.add(data.getByteArray("audio"));
                } else {
                    events.add(event);
                }
            }
        });

        // Packets of 100 ms, as the recorder delivers them: silence, one second of speech, silence.
        for (int i = 0; i < 5; i++) feed(pcm(100, 0));
        for (int i = 0; i < 10; i++) feed(pcm(100, 8000));
        for (int i = 0; i < 10; i++) feed(pcm(100, 0));

        // Exactly four events also means that no Error event was sent.
        assertEquals(4, events.size());
        assertEquals(VoiceProcessor.VoiceProcessingEvent.Start, events.get(0));
        assertEquals(VoiceProcessor.VoiceProcessingEvent.InitialSpeechDetected, events.get(1));
        assertEquals(VoiceProcessor.VoiceProcessingEvent.StartOfSpeechConfirmed, events.get(2));
        assertEquals(VoiceProcessor.VoiceProcessingEvent.EndOfSpeechDetected, events.get(3));
        // One Opus packet per 20 ms frame, each far smaller than the frame's 640 bytes of PCM.
        assertEquals(125, audio.size());
        // A 20 ms frame is 320 samples of 2 bytes, which is 640 bytes of PCM.
        for (byte[] packet : audio) assertTrue(packet.length > 0 && packet.length < 640);
    }

    @Test
    public void reportsAFailingDetectorUnderTheKeyTheRecognizerReads() throws Exception {
        final List<String> errors = new ArrayList<>();
        VoiceProcessor.processStart(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                if (resultCode == VoiceProcessor.VoiceProcessingEvent.Error.ordinal()) {
                    errors.add(data.getString("error")); // as BaseRecognizer reads it
                }
            }
        });
        // opusVAD is static, so it is read and set with a null target.
        Field vad = VoiceProcessor.class.getDeclaredField("opusVAD");
        vad.setAccessible(true);
        vad.set(null, new OpusVAD() {
            @Override
            public int processAudioByteArray(byte[] data, int offset, int len) {
                return -1;
            }
        });
        // A single 20 ms frame is enough to reach the detector once.
        feed(pcm(20, 0));
        assertEquals(Arrays.asList("VAD processAudioByteArray failed"), errors);
    }

    private static void feed(byte[] data) {
        VoiceProcessor.processAudio(new AudioRecorder.AudioPacket(data, 0, data.length), AudioRecorder.Codecs.OPUS);
    }
}

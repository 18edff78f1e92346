package com.ericsson.MediaFirstUC.voice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioRecord;
import android.os.Looper;

import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.ShadowBaseActivity;
import com.ericsson.MediaFirstUC.core.ShadowNativeHelper;
import com.ericsson.MediaFirstUC.voice.server.VoiceServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The engine's part for the voice layer: calls VoiceManager's static methods as the engine does
 * (on a thread of its own), with the results shown by the engine stand-in (ShadowVoiceManager).
 * The shell activity is up (Helper holds it, as BaseActivity's onCreate does) and the user has
 * granted the microphone. Reads lines from standard input, one call a line:
 *
 *   method arg|arg|...    a VoiceManager static with String arguments, e.g.
 *                         recognizeText hello|eng-USA|user1|TV-1|device1
 *   &method arg|...       the same, without waiting for the recognizer to finish
 *   server appId appKey   starts the voice server stand-in; {server} in later lines is its
 *                         host:port, {down} a port where nothing listens
 *   mic ms:level ...      the microphone's next recordings: a 400 Hz tone of each level (0 is
 *                         silence) for ms, then silence
 *   provider type         the engine's voice provider (getVoiceProviderType)
 *   config device id n    an engine configuration integer
 *   wait ms               lets the app run for ms
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=com.ericsson.MediaFirstUC.voice.VoiceHost -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceHost {
    /**
     * Static, so they last across the calls of one run; an empty clip makes the microphone play
     * silence only.
     */
    private static VoiceServer server;
    private static String down;
    private static byte[] clip = new byte[0];

    public static void main(String[] args) {
        // Runs the test below through JUnit so the Robolectric runner sets up Android before stdin
        // is read; the exit code is 0 only when it passed.
        Result result = new JUnitCore().run(VoiceHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input; blank lines are skipped.
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                call(line.trim());
            }
        }
    }

    /** The shell is up with the microphone granted; the microphone plays what mic set. */
    static void start() throws Exception {
        // As in a new process: no recording of an earlier run still going, no recognizer or
        // options made yet, the engine's settings as they start.
        while (((ThreadPoolExecutor) field(AudioRecorder.class, "audioRecorderExecutor").get(null)).getActiveCount() > 0
                || ((ThreadPoolExecutor) field(BaseRecognizer.class, "audioProcessingExecutor").get(null)).getActiveCount() > 0) {
            Thread.sleep(10);
        }
        // Runs what was posted to the main thread before the fields below are reset.
        shadowOf(Looper.getMainLooper()).idle();
        field(VoiceRecognizer.class, "instance").set(null, null);
        field(VoiceManager.class, "options").set(null, new BaseRecognizer.Options());
        ShadowBaseActivity.reset();
        ShadowNativeHelper.reset();
        // Results collected so far are dropped.
        ShadowVoiceManager.take();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Helper.setActivity(activity);
        VoiceManager.setContext(activity.getApplicationContext());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A port taken and freed at once: nothing listens there afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            down = "127.0.0.1:" + closed.getLocalPort();
        }
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            private AudioRecord record;
            private Microphone microphone;

            @Override
            public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord asked) {
                if (asked != record) { // asked on each read: a new recording starts the audio again
                    record = asked;
                    microphone = new Microphone(clip);
                }
                return microphone;
            }
        });
    }

    /** Plays its audio, then silence, as fast as a microphone gives 16 kHz 16-bit audio. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * 16 kHz 16-bit audio is 32 bytes a millisecond, so size / 32 ms passes per read: 3,200
         * bytes take 100 ms.
         */
        private final byte[] audio;
        private int position;

        Microphone(byte[] audio) {
            this.audio = audio;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, position++) {
                // Past the end of the audio, zeros: silence.
                buffer[offset + i] = position < audio.length ? audio[position] : 0;
            }
            try {
                Thread.sleep(size / 32);
            } catch (InterruptedException e) {
                // Keeps the interrupt for the reading thread to see.
                Thread.currentThread().interrupt();
            }
            // Every read fills the whole request.
            return size;
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // The fields read and set here are private statics.
        field.setAccessible(true);
        return field;
    }

    /** Does what one input line says; prints the call and its answer, returns them with the results it brought. */
    static String call(String line) throws Exception {
        // The first word is the command; the rest split on spaces gives parts, e.g. "mic 300:0
        // 1200:8000" gives ["300:0", "1200:8000"].
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        String[] parts = arg.split(" ");
        System.out.println("> " + line);
        switch (words[0]) {
            case "server":
                // Only one server at a time: the earlier one is closed first.
                if (server != null) {
                    server.close();
                }
                server = new VoiceServer(parts[0], parts[1]);
                System.out.println("< 127.0.0.1:" + server.port());
                // These commands take no results; any pending ones are returned by the next call.
                return "";
            case "mic":
                ByteArrayOutputStream audio = new ByteArrayOutputStream();
                for (String segment : parts) {
                    int millis = Integer.parseInt(segment.split(":")[0]);
                    int level = Integer.parseInt(segment.split(":")[1]);
                    // 16 samples a millisecond: 1,200 ms is 19,200 samples, 38,400 bytes.
                    for (int i = 0; i < millis * 16; i++) {
                        short s = (short) (level * Math.sin(2 * Math.PI * 400 * i / 16000.0));
                        // Low byte first, as 16-bit PCM is read here; write keeps only the low 8
                        // bits.
                        audio.write(s);
                        audio.write(s >> 8);
                    }
                }
                // Only microphones made for later recordings play it; a recording already going
                // keeps its audio.
                clip = audio.toByteArray();
                return "";
            case "provider":
                ShadowBaseActivity.voiceProviderType = arg;
                return "";
            case "config":
                ShadowNativeHelper.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                return "";
            case "wait":
                idle(Long.parseLong(arg), false);
                // Falls through to return the results collected while waiting.
                break;
            default:
                boolean wait = !words[0].startsWith("&");
                String name = words[0].replace("&", "");
                // Without a started server {server} becomes the port where nothing listens. The -1
                // keeps trailing empty arguments, so "a|" gives two.
                String[] args = arg.replace("{server}", server == null ? down : "127.0.0.1:" + server.port())
                        .replace("{down}", down).split("\\|", -1);
                Object[] answer = new Object[1];
                // The call runs on a thread of its own while this thread keeps idling the main
                // looper, so work the call posts to the main thread gets run.
                Thread engine = new Thread(() -> {
                    try {
                        Class<?>[] types = new Class<?>[args.length];
                        Arrays.fill(types, String.class);
                        // Found by name and by the count of String parameters.
                        Method method = VoiceManager.class.getDeclaredMethod(name, types);
                        method.setAccessible(true);
                        answer[0] = method.invoke(null, (Object[]) args);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // For an invocation failure the cause is what the method threw, and that
                        // is what is printed.
                        answer[0] = e.getCause() != null ? e.getCause() : e;
                    }
                }, "engine");
                engine.start();
                while (engine.isAlive()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    engine.join(10);
                }
                System.out.println("< " + answer[0]);
                if (wait) {
                    // Lets the recognizer finish, for up to 30 s.
                    idle(30000, true);
                }
                // The answer line, then one line per result.
                return "< " + answer[0] + "\n" + String.join("\n", ShadowVoiceManager.take());
        }
        return String.join("\n", ShadowVoiceManager.take());
    }

    /** Runs the main looper for up to millis; with untilDone, until the recognizer has been ready 500 ms. */
    private static void idle(long millis, boolean untilDone) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long readySince = Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Without untilDone, or while a task is active, readySince stays unset and only the
            // deadline ends the loop.
            if (!untilDone || VoiceRecognizer.getInstance().getActiveTask() != null) {
                readySince = Long.MAX_VALUE;
            } else if (readySince == Long.MAX_VALUE) {
                readySince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - readySince > 500) {
                return;
            }
            Thread.sleep(10);
        }
    }
}

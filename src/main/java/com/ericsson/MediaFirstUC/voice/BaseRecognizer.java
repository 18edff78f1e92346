/*
 * Validates recognition options, records speech through an AudioRecorder, and runs each
 * recognition as a background task that stays open until something releases its latch. The order
 * of calls is initRecognition and then beginVoiceRecognition or startTask. Ready means no named
 * task is active. Recorder callbacks queue start, audio and stop work onto one shared
 * single-thread executor that feeds VoiceProcessor. Processor results come back on the main
 * looper, where they set the speech flags, extend the recording timer and pass processed audio to
 * the subclass through addRecordedAudio. A task ends through endRecognition, which the response
 * timer, recording errors or subclasses can trigger; the task then stops the recorder and reports
 * ERROR and/or STOPPED to the Listener.
 */
package com.ericsson.MediaFirstUC.voice;

import android.content.Context;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.CircularQueue;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 * Base class for speech recognizer implementations.
 *
 */
public abstract class BaseRecognizer implements IRecognizer {

    protected static final int NUMBER_OF_LEADING_SILENCE_BUFFERS = 8;


    /**
     *
     * Interface for client to get notified of events, as well as new messages from the
     * server.
     */
    public interface Listener {
        /**
         * In this class it receives VOICE_CAPTURE_STARTED, VOICE_CAPTURE_COMPLETE, ERROR and
         * STOPPED. Each finished task sends exactly one STOPPED, after its ERROR if the task
         * failed.
         */
        void onEvent(Events event, String msg);

        /**
         * Called only when the voice processor reports Done and audioCollector is non-null, with
         * that collector's packets, codec name and sample rate.
         */
        void onAudioPackets(AudioRecorder.AudioPacket audioBytes[], String codec, int sampleRate);
    }

    /**
     *
     * Events that occur during the recognition process.
     */
    public enum Events {
        MESSAGE_RECEIVED,
        VOICE_CAPTURE_STARTED,
        VOICE_CAPTURE_COMPLETE,
        ERROR,
        STOPPED,
        BAIDU_UI_MESSAGE,
        BAIDU_NLU_RECEIVED,
        BAIDU_ERROR
    }

    /**
     * Only SpeechNLU and SpeechText get an internal recorder and may use beginVoiceRecognition.
     * The Concept modes skip the context and device checks in initRecognition.
     */
    public enum Mode {
        SpeechNLU,
        SpeechText,
        TextNLU,
        ConceptUpload,
        ConceptDelete,
        ConceptAddItem,
        ConcepRemoveItem
    }

    /**
     * Selects the codec label handed to VoiceProcessor.processAudio: Baidu gets PCM, and Nuance or
     * anything else gets OPUS, whatever encodeToOpus chose for the recorder.
     */
    public enum VoiceServiceType {
        Nuance,
        Baidu
    }


    /**
     * Mutable settings read once by initRecognition. Several fields are protected because
     * initRecognition reads them directly rather than through getters.
     */
    public static class Options {
        protected String language;
        protected VoiceServiceType voiceServiceType;
        protected String recognitionType;
        protected String contextTag;
        protected String userId;
        protected String deviceModel;
        protected String deviceId;
        protected boolean progressiveResults;
        protected boolean encodeToOpus;
        protected int recordTimeout;
        protected int recognitionTimeout;
        protected int transactionId;
        protected String serverUri;
        protected int keyDeviceId;
        protected Mode mode;
        protected boolean captureAudioForDebug;
        protected boolean externalRecording;

        /**
         * Several defaults do not pass initRecognition on their own. transactionId 0 is rejected,
         * serverUri must be set, and the speech and text modes also need deviceId and deviceModel;
         * the NLU modes need contextTag as well. Timeouts are in milliseconds.
         */
        public Options() {
            language = "eng-USA";
            voiceServiceType = VoiceServiceType.Nuance;
            recognitionType = null;
            contextTag = null;
            userId = null;
            deviceModel = null;
            deviceId = null;
            progressiveResults = false;
            encodeToOpus = true;
            recordTimeout = 8000;
            recognitionTimeout = 3000;
            transactionId = 0;
            serverUri = null;
            mode = Mode.SpeechNLU;
            captureAudioForDebug = false;
            externalRecording = false;
        }

        public String getLanguage() {
            return language;
        }
        public boolean isProgressiveResults() {
            return progressiveResults;
        }

        public void setProgressiveResults(boolean progressiveResults) {
            this.progressiveResults = progressiveResults;
        }

        public boolean isEncodeToOpus() {
            return encodeToOpus;
        }

        public void setEncodeToOpus(boolean encodeToOpus) {
            this.encodeToOpus = encodeToOpus;
        }
        /**
         * Only length is checked: "eng-USA" is exactly 7 characters and passes, while "en-US" (5)
         * throws.
         */
        public void setLanguage(String language) {
            if (language == null || language.length() < 7) {
                throw new IllegalArgumentException("Invalid language code provided: " + (language == null ? "null" : language));
            }
            this.language = language;
        }

        public VoiceServiceType getServiceType() {
            return voiceServiceType;
        }
        /**
         * A null value is accepted here, but initRecognition later rejects it.
         */
        public void setServiceType(VoiceServiceType voiceServiceType){
            this.voiceServiceType = voiceServiceType;
        }
        public String getRecognitionType() {
            return recognitionType;
        }
        public String getServerUri() {
            return serverUri;
        }
        public int getTransactionId() { return transactionId; }

        public void setRecognitionType(String recognitionType) {
            this.recognitionType = recognitionType;
        }

        /**
         * Becomes responseTimeout in milliseconds. initRecognition doubles it when it creates an
         * internal recorder.
         */
        public void setRecognitionTimeout(int recognitionTimeout) {
            this.recognitionTimeout = recognitionTimeout;
        }

        public String getContextTag() {
            return contextTag;
        }

        public void setContextTag(String contextTag) {
            this.contextTag = contextTag;
        }

        public String getuserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        /**
         * Used as the recorder's run time, as the window given again when speech is confirmed, and
         * to size the leading-speech queue.
         */
        public void setRecordTimeout(int recordTimeout) {
            this.recordTimeout = recordTimeout;
        }

        /**
         * Must be in 1..255 when initRecognition runs.
         */
        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        public void setServerUri(String serverUri) {
            this.serverUri = serverUri;
        }

        /**
         * Passed to AudioRecorder.initialize when initRecognition creates a recorder.
         */
        public void setKeyDeviceId(int keyDeviceId) {
            this.keyDeviceId = keyDeviceId;
        }

        public void setMode(Mode mode) {
            this.mode = mode;
        }

        public void setCaptureAudioForDebug(boolean capture) {
            captureAudioForDebug = capture;
        }

        public boolean getCaptureAudioForDebug() {
            return captureAudioForDebug;
        }

        /**
         * When true, no recorder is created and beginVoiceRecognition returns without starting
         * anything.
         */
        public void setExternalRecording(boolean externalRecording) {
            this.externalRecording = externalRecording;
        }

        public boolean getExternalRecording() {
            return externalRecording;
        }
    }

    public enum RecordEvents {
        INITIAL_SPEECH_DETECTED,
        START_OF_SPEECH_DETECTED,
        END_OF_SPEECH_DETECTED
    }


    ///////////////////////////////////////////////////////////
    /// Methods to be implemented by derived classes **/
    ///////////////////////////////////////////////////////////

    /** Derived class should perform additional work and/or initializations to
     * prepare for recording at the start of recording.
     * Notes: The recorder has been initialized; recording has not yet started;
     * the voice processor has not yet been started.
     * Any errors re-thrown from this method will abort recording; off-stack error
     * reporting should happen via recordListener.
     */
    public abstract void startListeningExtra() throws IOException, UnsupportedOperationException;

    /**
     * Runs on the main looper for each Audio event from the voice processor, in arrival order. It
     * also receives one zero-length packet as a terminator when Done arrives after confirmed
     * speech whose end was never detected.
     */
    protected abstract void addRecordedAudio(AudioRecorder.AudioPacket data);

    /**
     * Runs on the task's background thread with the task's full parameter array, after recording
     * has started for a voice task and before the task waits on its latch. A thrown IOException
     * ends the task with an ERROR event.
     */
    public abstract void processExtraTask(String... params) throws IOException;

    /* task management wrappers */

    public boolean isReady() {
        Log.v(TAG, "Recognizer isReady: task = " + activeTask);
        // activeTask is set by beginVoiceRecognition or setActiveTask and cleared in
        // onPostExecute; startTask does not set it itself.
        return null == activeTask;
    }

    /**
     * Only the context reference is dropped. The recorder and listener stay as they are.
     */
    public void cleanup() {
        appContext = null;
    }

    public void setActiveTask(String taskName) {
        activeTask = taskName;
    }

    public String getActiveTask() {
        return activeTask;
    }

    private String activeTask;

    /**
     * params[0] is read before the try block, so an empty array throws
     * ArrayIndexOutOfBoundsException. The IllegalArgumentException thrown below is not caught here
     * and reaches the caller.
     */
    public void startTask(String... params) {
        String taskName = params[0];
        RecognizerTask task = new RecognizerTask();

        Log.d(TAG, "beginTask " + taskName);
        try {
            // Parameter order is task name, data file, timeout, and then at most two extra values
            // for processExtraTask (a concept item's literal and value). Fewer than three entries
            // fail later, inside the task.
            if (params.length > 5) {
                throw new IllegalArgumentException("wrong number of parameters");
            }
            // Running on the thread-pool executor keeps this task from waiting behind other
            // AsyncTasks on the serial default executor while it blocks on its latch.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to execute " + e);
        }
    }

    public Mode getMode() { return mode; }

    public boolean getExternalRecording() { return externalRecording; }

    /**
     * Synchronized with stopVoiceRecording, which nulls the recorder. Without a recorder, for
     * example with external recording, it reports 16000 Hz.
     */
    public  synchronized int getSampleRateHz() {
        if (voiceRecorder != null) {
            return voiceRecorder.getSampleRate();
        }
        return DEFAULT_SAMPL_RATE_HZ;
    }

    /**
     * Added only to the recorder's run time in startListening, not to the task's response timer.
     */
    public void setAdditionalTimeForConnectingMilliseconds(int milliseconds) {
        additionalTimeForConnecting = milliseconds;
    }

    /**
     * Checks run in order and throw on the first failure. appContext, recognizerListener and mode
     * may already be updated when a later check fails.
     */
    public synchronized void initRecognition(
            Options options,
            Listener listener,
            Context appContext) throws IllegalArgumentException, UnsupportedOperationException {

        this.appContext = appContext;
        if (listener == null) {
            Log.d(TAG, "ERROR: Null listener provided to Recognizer!");
            throw new IllegalArgumentException("ERROR: Null listener provided to Recognizer!");
        }
        // A named task still running makes the recognizer busy, so a new init cannot replace the
        // listener in the middle of a task.
        if (!isReady()) {
            throw new IllegalArgumentException("recognizer busy");
        }

        recognizerListener = listener;

        String language = options.getLanguage();
        mode = options.mode;

        if (language == null || language.isEmpty()) {
            throw new IllegalArgumentException("language");
        }

        serviceType = options.voiceServiceType;
        if (serviceType == null) {
            throw new IllegalArgumentException("serviceType");
        }

        options.getuserId();
        // Concept modes need no contextTag, deviceId or deviceModel. Every other mode needs both
        // device values, and SpeechNLU and TextNLU also need a non-empty contextTag.
        if (Mode.ConceptUpload == getMode() || Mode.ConceptDelete == getMode()
                || Mode.ConceptAddItem == getMode() || Mode.ConcepRemoveItem == getMode()) {
        }   else {

            if (Mode.SpeechNLU == getMode() || Mode.TextNLU == getMode()) {
                String contextTag = options.getContextTag();
                if (contextTag == null || contextTag.isEmpty()) {
                    throw new IllegalArgumentException("contextTag");
                }
                Log.d(TAG, "contextTag is: " + contextTag);
            }

            String deviceId = options.getDeviceId();
            String deviceModel = options.getDeviceModel();
            if (deviceId == null || deviceId.isEmpty()) {
                throw new IllegalArgumentException("deviceId");
            }
            if (deviceModel == null || deviceModel.isEmpty()) {
                throw new IllegalArgumentException("deviceModel");
            }

            options.isProgressiveResults();
        }

        int transactionId = options.transactionId;
        if (transactionId < 1 || transactionId > 255) {
            throw new IllegalArgumentException("transactionId");
        }

        uri = options.getServerUri();
        if (uri == null || uri.isEmpty()) {
            throw new IllegalArgumentException("serverUri");
        }

        // Taken in milliseconds from recognitionTimeout, and doubled below when a recorder is
        // created.
        responseTimeout = options.recognitionTimeout;

        Log.d(TAG, "initRecognition for " + mode);

        externalRecording = options.getExternalRecording();
        // A leftover recorder that is idle is shut down and dropped so that a fresh one can be
        // built. A recorder that is still recording makes the init fail instead.
        if (null != voiceRecorder) {
            if (voiceRecorder.isRecording()) {
                throw new UnsupportedOperationException("recorder still recording at initRecognition");
            } else {
                voiceRecorder.stopListening();
                voiceRecorder = null;
            }
        }

        // A recorder is created only for the two speech modes without external recording. Other
        // modes leave voiceRecorder null, so beginVoiceRecognition would throw.
        if (!externalRecording && (Mode.SpeechText == getMode() || Mode.SpeechNLU == getMode())) {

            boolean encodeToOpus = options.isEncodeToOpus();
            AudioRecorder.Codecs recorderCodec = encodeToOpus ? AudioRecorder.Codecs.OPUS : AudioRecorder.Codecs.PCM;
            recorderTimeout = options.recordTimeout;

            int deviceId = options.keyDeviceId;
            Log.d(TAG,"create new audio recorder");
            voiceRecorder = new AudioRecorder(recorderCodec, mRecorderListener);
            // With the defaults, 3000 becomes 6000, and beginVoiceRecognition then arms the task
            // timer for 6000 + 8000 = 14000 ms.
            responseTimeout *= 2;

            voiceRecorder.initialize(deviceId);
            voiceRecorder.getSampleRate();
        }
        Log.d(TAG, "initRecognition " + options.transactionId);
    }

    /**
     * Requires a prior successful initRecognition in a speech mode and no active task. It marks
     * the task "voice" before launching, so isReady turns false at once.
     */
    public void beginVoiceRecognition()
            throws IllegalArgumentException, IOException, UnsupportedOperationException {

        if (externalRecording) {
            return;
        }
        if (null != activeTask ||
                ((Mode.SpeechNLU != getMode() && Mode.SpeechText != getMode()))) {
            throw new UnsupportedOperationException("listening with incorrect mode");
        }

        if (null != voiceRecorder) {
            activeTask = TASK_VOICE;
            Log.d(TAG, "beginVoiceRecognition " + getMode());

            RecognizerTask task = new RecognizerTask();

            try {
                // Parameters are the task name, a null data file and the total timeout as a
                // decimal string, which meets the minimum of three that doInBackground requires.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        activeTask, null,
                        Integer.toString(responseTimeout + recorderTimeout)
                );
            } catch (IllegalStateException e) {
                Log.e(TAG, "failed to execute " + e);
            }
        } else {
            throw new UnsupportedOperationException("no voiceRecorder in beginVoiceRecognition");
        }
    }

    public void beginTextRecognition(String textQuery) throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Text recognition is not supported.");
    }

    /**
     * Releases the current task's latch so doInBackground can finish. It does nothing before the
     * first task has run, and extra calls are harmless because a latch at zero stays at zero.
     */
    public void endRecognition() {
        if (taskLatch != null) {
            Log.d(TAG, "endRecognition " + activeTask);
            taskLatch.countDown();
        }
    }

    /**
     * Nulls the recorder, so later calls do nothing and a new voice recognition needs
     * initRecognition again. It is called from onPostExecute and from onRecord once end of speech
     * is detected.
     */
    public synchronized void stopVoiceRecording() {
        if (voiceRecorder != null) {
            Log.d(TAG, "recognizer - stopVoiceRecording");

            voiceRecorder.stopListening();
            voiceRecorder = null;
        }
    }

    private final String TAG = "BaseVoiceRecognizer";
    protected Listener recognizerListener;
    private Mode mode;
    protected String uri;
    protected Context appContext = null;
    private VoiceServiceType serviceType;
    /**
     * Holds the task's response budget in milliseconds; it already includes the doubling done for
     * recorder-backed modes.
     */
    protected int responseTimeout;
    private int recorderTimeout;
    private int additionalTimeForConnecting = 0;
    private boolean externalRecording = false;

    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    private static final int DEFAULT_SAMPL_RATE_HZ = 16000;
    private static final int MIN_THREADS = 1;
    private static final int MAX_THREADS = 1; // a single thread keeps the audio packets in order
    private static final int KEEP_ALIVE_TIME = 12;

    protected static final int MAX_RECORDING_TIME = 12;
    private static final String TASK_VOICE = "voice";


    /**
     * Static, so every recognizer instance shares this one worker. processStart, each audio packet
     * and processStop therefore run in the order they were submitted.
     */
    private static BlockingDeque<Runnable> audioProcessingQueue = new LinkedBlockingDeque<Runnable>();
    // Creates a thread pool manager
    private static ThreadPoolExecutor audioProcessingExecutor = new ThreadPoolExecutor(
            MIN_THREADS,       // Initial pool size
            MAX_THREADS,       // Max pool size
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_UNIT,
            audioProcessingQueue);

    /**
     * Never assigned in this class. When a subclass sets it, it is cleared on each recording
     * start, and its packets are reported and cleared on Done.
     */
    protected AudioRecorder.AudioCollector  audioCollector;
    /**
     * Replaced by each task in doInBackground. A second task running at the same time would take
     * over the field, and endRecognition would then release only that task.
     */
    private CountDownLatch taskLatch;
    private AudioRecorder voiceRecorder;
    /**
     * These three flags are reset in startListening and set by voice-processing events on the main
     * looper.
     */
    protected boolean initialSpeechDetected;
    protected boolean endOfSpeechDetected;
    protected boolean startOfSpeechConfirmed;
    /**
     * Created in startListening for each recording and cleared again when the recording starts.
     */
    protected CircularQueue<AudioRecorder.AudioPacket> leadingSilenceCQ;
    protected CircularQueue<AudioRecorder.AudioPacket> leadingSpeechCQ;

    /**
     * doInBackground holds a worker thread until the latch is released. onPostExecute then runs on
     * the main thread to clean up and notify.
     */
    private class RecognizerTask extends AsyncTask<String, Void, String> {

        private Exception exception = null;
        private Timer responseTimer;

        /**
         * Failures are stored in exception rather than thrown, so onPostExecute can report them.
         * NumberFormatException from a bad timeout is an IllegalArgumentException and is caught
         * here too.
         */
        protected String doInBackground(String... params) {
            exception = null;
            String taskName = "";
            try {
                if (params.length < 3) {
                    throw new IllegalArgumentException("missing parameters to RecognizerTask");
                }

                taskName = params[0];
                String dataFile = params[1];
                String timeoutParam = params[2];

                // Used when the timeout parameter is null, as it is for startTask calls that pass
                // a null third entry.
                int timeout = 17000;
                if (timeoutParam != null) {
                    timeout = Integer.parseInt(timeoutParam);
                }

                // Created before the timer and recording start, so a timer firing or an early
                // recording error counts down this task's latch.
                taskLatch = new CountDownLatch(1);

                setResponseTimer(timeout);
                Log.d(TAG, "starting RecognizerTask " + taskName + " for " + timeout + " msecs");
                // Only "voice" starts recording. Every task name, voice included, then goes on to
                // processExtraTask.
                switch (taskName) {
                    case TASK_VOICE:
                        startListening();
                        break;
                }
                processExtraTask(params);

                // The response timer guarantees a release within the timeout. If startListening or
                // processExtraTask throws, this wait is skipped, and the timer stays armed until
                // onPostExecute cancels it.
                taskLatch.await();

            } catch (InterruptedException | IOException | IllegalArgumentException | UnsupportedOperationException e) {
                Log.w(TAG, "RecognizerTask exception " + e.getMessage());
                exception = e;
            }

            Log.d(TAG, "ended RecognizerTask " + taskName);

            return taskName;
        }

        /**
         * activeTask is cleared before the listener is called, so isReady is already true inside
         * the ERROR and STOPPED callbacks.
         */
        protected void onPostExecute(String taskName) {
            super.onPostExecute(taskName);

            resetResponseTimer();

            if (TASK_VOICE.equals(taskName)) {
                stopVoiceRecording();
            }

            Log.d(TAG, "RecognizerTask.onPostExecute " + taskName);
            activeTask = null;

            if (null != exception) {
                recognizerListener.onEvent(Events.ERROR, "exception " + exception.getMessage());
            }
            recognizerListener.onEvent(Events.STOPPED, "completed " + taskName);
        }

        /**
         * cancel stops the timer thread, and purge drops the cancelled task so that nothing stays
         * queued.
         */
        private void resetResponseTimer() {
            if (responseTimer != null) {
                Log.d(TAG, "resetResponseTimer");
                responseTimer.cancel();
                responseTimer.purge();
                responseTimer = null;
            }
        }

        /**
         * Each call builds a new Timer thread. When it fires it ends the task; the isReady check
         * only selects which line is logged.
         */
        private void setResponseTimer(int timeout) {
            resetResponseTimer();

            responseTimer = new Timer();
            responseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isReady()) {
                        Log.d(TAG, "recognizer " + activeTask + " time out waiting for response");
                    } else {
                        Log.w(TAG, "response timer not reset");
                    }
                    endRecognition();
                }
            }, timeout);
        }
    }

    /**
     * startListeningExtra runs first, so a subclass exception aborts the start before any queue is
     * built or recording begins.
     */
    private synchronized void startListening() throws IOException, IllegalArgumentException, UnsupportedOperationException {

        if (null == voiceRecorder) {
            Log.e(TAG, "startListening called with no recorder");
            throw new UnsupportedOperationException("no recorder");
        }
        if (voiceRecorder.isRecording()) {
            throw new UnsupportedOperationException("already recording");
        } else {

            startListeningExtra();
            int leadingSilenceBuffers = VoiceProcessor.getNumberOfBuffersForLeadingSilence();
            // The multiplication comes before the division. At 50 buffers per second and
            // recorderTimeout 8000, this gives 50 * 8500 / 1000 = 425 packets, half a second more
            // than the recording window.
            int leadingSpeechBuffers = VoiceProcessor.getBuffersPerSecond(voiceRecorder.getSampleRate()) * (recorderTimeout + 500) / 1000;
            leadingSilenceCQ = new CircularQueue<AudioRecorder.AudioPacket>(leadingSilenceBuffers);
            leadingSpeechCQ = new CircularQueue<AudioRecorder.AudioPacket>(leadingSpeechBuffers);
            Log.d(TAG, "leadingSilenceBuffers: " + leadingSilenceBuffers + " leadingSpeechBuffers: " + leadingSpeechBuffers);
            initialSpeechDetected = false;
            startOfSpeechConfirmed = false;
            endOfSpeechDetected = false;

            // Only the recorder gets the extra connecting time. The task timer was set from
            // responseTimeout + recorderTimeout.
            int timeout = recorderTimeout + additionalTimeForConnecting;
            Log.d(TAG, "startListening for " + timeout);
            voiceRecorder.startListening(timeout);
        }
    }



    /**
     * Receives the AudioRecorder callbacks. Its flags are reset at the start of each recording,
     * and the receiver is kept across recordings.
     */
    private final AudioRecorder.Listener mRecorderListener = new AudioRecorder.Listener() {

        // Set when recording stops, so that late packets are not queued after processStop.
        private boolean   hasStopped = false;
        private boolean   didExtendTimer = false;
        private boolean   startedTimer = false;
        // Created lazily once with a main-looper Handler, so onVoiceProcessingEvent always runs on
        // the main thread.
        private VoiceProcessingResultReceiver voiceProcessingResultReceiver = null;

        @Override
        public void onRecordingStarted() {
            if (audioCollector != null) {
                audioCollector.clear();
            }
            hasStopped = false;
            didExtendTimer = false;
            startedTimer = false;

            // Safe only because startListening creates both queues before it starts the recorder.
            leadingSilenceCQ.clear(); // in case there are leftovers from last run
            leadingSpeechCQ.clear();

            Log.d(TAG, "onRecordingStarted");
            recognizerListener.onEvent(Events.VOICE_CAPTURE_STARTED, "Recording started");

                if (voiceProcessingResultReceiver == null) {
                voiceProcessingResultReceiver = new VoiceProcessingResultReceiver(new Handler(Looper.getMainLooper()));
                voiceProcessingResultReceiver.setReceiver(new VoiceProcessingResultReceiver.Receiver() {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d(TAG, "onReceiveResult from voice processor");
                        onVoiceProcessingEvent(resultCode, resultData);
                    }
                });
            }

            // Queued on the single worker, so the processor starts before any packet queued by
            // onRecord.
            audioProcessingExecutor.execute(new Runnable() {
                public void run() {
                    VoiceProcessor.processStart(voiceProcessingResultReceiver);
                }
            });
        }

        @Override
        public void onRecordingStopped(boolean recordingTimedOut) {

            Log.d(TAG, "Recording stopped. Timed out = " + recordingTimedOut);

            // A timeout before speech is confirmed is an error and ends the task at once. A
            // timeout after confirmation only reports capture complete, and the task then waits
            // for processing to finish. A plain stop sends no event here.
            if (recordingTimedOut) {
                if (!startOfSpeechConfirmed) {
                    Log.d(TAG, "Recording Timed Out Waiting for Initial Speech");
                    recognizerListener.onEvent(Events.ERROR, "Recording Timed Out Waiting for Initial Speech");
                    endRecognition();
                } else {
                    Log.d(TAG, "Recording Timed Out, Waiting for voice processing");
                    recognizerListener.onEvent(Events.VOICE_CAPTURE_COMPLETE, "Recording Timed Out, Waiting for voice processing");
                }
            }
            hasStopped = true;
            // Queued after the recorded packets, so the processor's Done comes after their audio.
            final String stopReason = recordingTimedOut ? "timeout" : "stopped";
            audioProcessingExecutor.execute(new Runnable() {
                public void run() {
                    VoiceProcessor.processStop(stopReason);
                }
            });
        }

        // Also used for Error results from the voice processor. Either way the listener gets ERROR
        // and the task's latch is released.
        @Override
        public void onRecordingError(String errMsg) {
            Log.w(TAG, "Recording error: " + errMsg);

            recognizerListener.onEvent(Events.ERROR, errMsg);
            endRecognition();
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
        }

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
        }

        @Override
        public void onRecord(final AudioRecorder.AudioPacket data, AudioRecorder.Codecs codec) {
            // Empty packets and packets after stop are dropped before they reach the worker.
            if (hasStopped || data.getLen() <= 0) {
                return;
            }

            final AudioRecorder.AudioPacket audioData = data;

            audioProcessingExecutor.execute(new Runnable() {
                public void run() {
                    // The codec label depends on the service type, not on the codec argument the
                    // recorder passed in.
                    if (serviceType == VoiceServiceType.Nuance) {
                        VoiceProcessor.processAudio(audioData, AudioRecorder.Codecs.OPUS);
                    } else if (serviceType == VoiceServiceType.Baidu) {
                        VoiceProcessor.processAudio(audioData, AudioRecorder.Codecs.PCM);
                    } else {
                        VoiceProcessor.processAudio(audioData, AudioRecorder.Codecs.OPUS);
                    }
                }
            });
            // End of speech is set on the main looper. Recording stops on the next packet after
            // that, and that packet is still queued above.
            if (endOfSpeechDetected) {
                Log.d(TAG, "onRecord stopVoiceRecording");
                stopVoiceRecording();
            }
        }


        /*
         * Handles results posted by the voice processor on the main looper.
         */
        private void onVoiceProcessingEvent(int response, Bundle resultData) {

            if (response == VoiceProcessor.VoiceProcessingEvent.Done.ordinal()) {
                Log.d(TAG, "onVoiceProcessingEvent done");

                // return the collected audio
                if (audioCollector != null) {
                    recognizerListener.onAudioPackets(
                            audioCollector.getPackets(),
                            audioCollector.getCodec().toString(),
                            audioCollector.getSampleRate());
                    audioCollector.stats();
                    recognizerListener.onEvent(Events.VOICE_CAPTURE_COMPLETE, "done");
                    audioCollector.clear();
                }
                // Confirmed speech that the recording ended before the VAD did is ended here, so
                // what was recorded goes out instead of waiting for the response timer.
                if (startOfSpeechConfirmed && !endOfSpeechDetected) {
                    endOfSpeechDetected = true;
                    addRecordedAudio(new AudioRecorder.AudioPacket(new byte[0]));
                }

            } else if (response == VoiceProcessor.VoiceProcessingEvent.StartOfSpeechConfirmed.ordinal()) {
                Log.d(TAG, "onVoiceProcessingEvent StartOfSpeechConfirmed");

                // The confirmation is recorded even after end of speech. It lets
                // onRecordingStopped treat a timeout as a normal completion and lets Done send the
                // terminator.
                startOfSpeechConfirmed = true;
                if (!endOfSpeechDetected) {
                    // Locks the listener object itself. Resetting the timer to recorderTimeout
                    // gives the speaker a full new window counted from confirmation, for example
                    // 8000 ms more at the default.
                    synchronized (this) {
                        // The recording timer is extended only once per recording. These flags are
                        // reset when each recording starts.
                        if (!startedTimer && voiceRecorder != null && !didExtendTimer) {
                            didExtendTimer = true;
                            voiceRecorder.resetRecordingTimer(recorderTimeout);
                            startedTimer = true;
                        }
                    }
                }

            } else if (response == VoiceProcessor.VoiceProcessingEvent.EndOfSpeechDetected.ordinal()) {
                Log.d(TAG, "onVoiceProcessingEvent EndOfSpeechDetected");
                // Only sets the flag. The recorder is stopped by the next onRecord call, and the
                // task ends through other paths such as endRecognition.
                endOfSpeechDetected = true;

            } else if (response == VoiceProcessor.VoiceProcessingEvent.InitialSpeechDetected.ordinal()) {
                Log.d(TAG, "onVoiceProcessingEvent InitialSpeechDetected");
                initialSpeechDetected = true;

            } else if (response == VoiceProcessor.VoiceProcessingEvent.Error.ordinal()) {
                // The message is read from the "error" key and goes through the same path as a
                // recorder error.
                String errMsg = resultData.getString("error");
                Log.d(TAG, "onVoiceProcessingEvent Error " + errMsg);
                onRecordingError(errMsg);

            } else if (response == VoiceProcessor.VoiceProcessingEvent.Audio.ordinal()) {
                // Bytes come from the "audio" key and are wrapped in a packet for the subclass.
                byte[] bytes = resultData.getByteArray("audio");
                AudioRecorder.AudioPacket data = new AudioRecorder.AudioPacket(bytes);
                Log.v(TAG, "onVoiceProcessingEvent audio " + data.getLen());
                addRecordedAudio(data);
            } else if (response == VoiceProcessor.VoiceProcessingEvent.Start.ordinal()) {
                Log.d(TAG, "onVoiceProcessingEvent Start");
            }
        }
    };
}

package com.ericsson.MediaFirstUC.voice;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.CircularQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Recognizer that records with the base class recorder and voice processor (PCM), gathers the
 * speech as CHNVoiceUtil data frames, and sends it to the voice server over HTTP at end of speech
 * or when recording is stopped. The handler passes the recognized text and its NLU result to the
 * listener.
 */
public class CHNVoicePASRRecognizer extends BaseRecognizer {
	private static final String TAG = "VoiceCHNVoicePASRRecognizer";

	private final CHNVoiceHttpConnection httpConnection = new CHNVoiceHttpConnection();
	private final CHNVoiceHandler chnVoiceHandler;
	/* Framed speech waiting to be sent */
	private final ByteArrayOutputStream speechFrames = new ByteArrayOutputStream();
	/**
	 * Set once speech is handed to the handler or recognition ends; after that, audio is dropped
	 * until startListeningExtra runs.
	 */
	private boolean speechSent = false;

	CHNVoicePASRRecognizer() {
		HandlerThread handlerThread = new HandlerThread(CHNVoiceHttpConnection.class.getSimpleName());
		handlerThread.start();
		chnVoiceHandler = new CHNVoiceHandler(handlerThread.getLooper());
		chnVoiceHandler.setCHNVoiceHttpConnection(httpConnection);
	}

	@Override
	public synchronized void initRecognition(Options initOpts, Listener listener, Context appCtx)
			throws IllegalArgumentException, UnsupportedOperationException {
		super.initRecognition(initOpts, listener, appCtx);
		httpConnection.setServerUri(uri);
		chnVoiceHandler.setRecognizerListener(listener);
	}

	@Override
	public synchronized void startListeningExtra() throws IOException, UnsupportedOperationException {
		// A new session starts with no framed speech, and sending is allowed again.
		speechFrames.reset();
		speechSent = false;
		// The token request is queued first, so on the handler's single thread it runs before any
		// ASR request of this session.
		chnVoiceHandler.getAuthToken();
	}

	@Override
	protected synchronized void addRecordedAudio(AudioRecorder.AudioPacket packet) {
		// Leading silence and unconfirmed speech are queued; once speech is confirmed the last
		// leading silence buffers, the queued speech and then each new packet are framed.
		if (speechSent) {
			Log.v(TAG, "ignoring audio after speech was sent");
		} else if (!initialSpeechDetected) {
			leadingSilenceCQ.add(packet);
		} else if (!startOfSpeechConfirmed) {
			leadingSpeechCQ.add(packet);
		} else {
			// Keeps only the last NUMBER_OF_LEADING_SILENCE_BUFFERS silence packets. For example,
			// 10 queued with 3 kept skips the first 7; fewer queued than that gives a negative
			// skip, which keeps them all.
			addFrames(leadingSilenceCQ, leadingSilenceCQ.count() - NUMBER_OF_LEADING_SILENCE_BUFFERS);
			// Both queues are emptied here, so after the first confirmed packet they add nothing
			// more.
			addFrames(leadingSpeechCQ, 0);
			addFrame(packet);
			if (endOfSpeechDetected) {
				// End of speech sends the speech at once, and later packets are then ignored.
				sendSpeech();
			}
		}
	}

	@Override
	public void processExtraTask(String... params) throws IOException {
		/* Voice audio is sent from addRecordedAudio and stopVoiceRecording */
	}

	@Override
	public synchronized void stopVoiceRecording() {
		super.stopVoiceRecording();
		// Sends whatever was gathered; nothing is sent if speech was never confirmed or was
		// already sent.
		sendSpeech();
	}

	@Override
	public void endRecognition() {
		super.endRecognition();
		synchronized (this) {
			// abandoned: speech not yet sent is dropped
			speechSent = true;
			speechFrames.reset();
		}
	}

	private void addFrames(CircularQueue<AudioRecorder.AudioPacket> cq, int skipCount) {
		int skip = skipCount;
		while (!cq.isEmpty()) {
			AudioRecorder.AudioPacket audio = cq.remove();
			if (skip-- <= 0) {
				addFrame(audio);
			}
		}
	}

	private void addFrame(AudioRecorder.AudioPacket audio) {
		byte[] frame = CHNVoiceUtil.dataUpload(audio.getData(), audio.getLen());
		speechFrames.write(frame, 0, frame.length);
	}

	/* Sends the gathered speech once, if speech was confirmed */
	private void sendSpeech() {
		if (!speechSent && startOfSpeechConfirmed && speechFrames.size() > 0) {
			speechSent = true;
			Log.d(TAG, "sending " + speechFrames.size() + " bytes of speech");
			// toByteArray gives the handler its own copy, so the reset below cannot change the
			// bytes that were sent.
			chnVoiceHandler.requestASR(speechFrames.toByteArray(), getSampleRateHz());
			speechFrames.reset();
		}
	}
}

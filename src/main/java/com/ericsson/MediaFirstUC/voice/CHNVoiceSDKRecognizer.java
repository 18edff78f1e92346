/*
 * Drives speech recognition through the Baidu speech EventManager for its "asr" engine and passes
 * results to a CHNVoiceHandler that runs on a background HandlerThread. The constructor creates
 * the static thread and handler once, then gives the handler a new CHNVoiceHttpConnection for each
 * instance. initRecognition must run before recognition starts: it creates or reuses the static
 * EventManager, registers the static listener, sends "asr.start" with a JSON config and asks the
 * handler for an auth token. The listener turns partial text into UI messages, hands final results
 * to requestNLU and reports nonzero errors when the engine finishes. Stop, end and cleanup send
 * "asr.stop", send "asr.cancel", or unregister and drop the manager.
 */
package com.ericsson.MediaFirstUC.voice;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class CHNVoiceSDKRecognizer extends BaseRecognizer {
	private static final String TAG = "VoiceCHNVoiceSDKRecognizer";
	private static final String TASK_VOICE = "voice";
	private static final AudioRecorder.Codecs codec = AudioRecorder.Codecs.PCM;
	private static final String SUPPORTED_LANGUAGE = "ch";
	/**
	 * Static, so one thread, one EventManager and one handler are shared by every instance of this
	 * recognizer.
	 */
	private static HandlerThread handlerThread = null;
	private static EventManager eventManager;
	private static final String ASR_APP_ID = "YOUR_APP_ID";
	private static final String ASR_APIKEY = "YOUR_API_KEY";
	private static final String ASR_SECRETKEY = "YOUR_SECRET_KEY";
	private static CHNVoiceHandler CHNVoiceHandler = null;
	
	/**
	 * Static listener, so it writes through the static handler rather than through any one
	 * instance.
	 */
	private static final EventListener eventListener = new EventListener() {
		@Override
		public void onEvent(String name, String params, byte[] body, int offset, int length) {
			// Stays null when params is null or is not valid JSON; getJsonElement then returns
			// null and every JSON branch below is skipped.
			JsonObject jsonObject = null;
			if(params != null) {
				try{
					jsonObject = new Gson().fromJson(params, JsonObject.class);
				} catch (JsonSyntaxException e) {
					Log.d(TAG, "Json error " + e.getMessage());
				}
			}
			if (name.equals("asr.ready")) {
                // engine ready
				Log.d(TAG, "CALLBACK_EVENT_ASR_READY");
            } else if (name.equals("asr.begin")) {
                // engine begin locate beginning of speech
				Log.d(TAG, "CALLBACK_EVENT_ASR_BEGIN");
            } else if (name.equals("asr.end")) {
                // engine end of speech
            	Log.d(TAG, "CALLBACK_EVENT_ASR_END");
            } else if (name.equals("asr.partial")) {
                // speech recognition partial results
            	Log.d(TAG, "CALLBACK_EVENT_ASR_PARTIAL");
				JsonElement recognitionResults = CHNVoiceUtil.getJsonElement(jsonObject, "results_recognition");
				if(recognitionResults != null) {
					// Only the first entry of the results_recognition array is used.
					String recognitionContent = recognitionResults.getAsJsonArray().get(0).getAsString();
					// A single space marks text the engine could not recognise; the first
					// uncertain_word under origin_result.result is shown in the UI instead.
					if(recognitionContent.equals(" ")) {//Unrecognized
						JsonElement originResults = CHNVoiceUtil.getJsonElement(jsonObject, "origin_result");
						if(originResults != null) {
							JsonElement result = CHNVoiceUtil.getJsonElement(originResults.getAsJsonObject(), "result");
							if(result != null) {
								JsonElement uncertainWord = CHNVoiceUtil.getJsonElement(result.getAsJsonObject(),"uncertain_word");
								if(uncertainWord != null) {
									String uncertainWordStr = uncertainWord.getAsJsonArray().get(0).getAsString();
									Log.d(TAG, "uncertain word: " + uncertainWordStr);
									CHNVoiceHandler.stringUIMsg(CHNVoiceUtil.makeUIJsonString(uncertainWordStr));
								}
							}
						}
					} else {
						CHNVoiceHandler.stringUIMsg(CHNVoiceUtil.makeUIJsonString(recognitionContent));
					}
					// Both cases fall through to here, so a final_result sends recognitionContent
					// to NLU even when it is the single-space marker.
					JsonElement result_type = CHNVoiceUtil.getJsonElement(jsonObject, "result_type");
					if(result_type != null) {
						if(result_type.getAsString().equals("final_result")) {
							Log.d(TAG, "Final ASR result");
							CHNVoiceHandler.requestNLU(recognitionContent);
						}
					}
				}
            } else if (name.equals("asr.finish")) {
                // speech recognition end
				Log.d(TAG, "CALLBACK_EVENT_ASR_FINISH");
				// The engine is told to stop before the error check, so it stops whether the
				// session succeeded or failed.
				eventManager.send("asr.stop", null, null, 0, 0);
				JsonElement error = CHNVoiceUtil.getJsonElement(jsonObject, "error");
				if(error != null) {
					// An error code of 0 means success; a nonzero code is reported only if a desc
					// field is present.
					if(error.getAsInt() != 0) {
						JsonElement desc = CHNVoiceUtil.getJsonElement(jsonObject, "desc");
						if(desc != null) {
							String descStr = desc.getAsString();
							Log.d(TAG, "ASR error: " + descStr);
							CHNVoiceHandler.errorUIMsg(CHNVoiceUtil.makeUIJsonString(descStr));
						}
					}
				}
            }
			
			if (params != null) {
				Log.d(TAG, "params: " + params);
			}
			
			if (body != null) {
				// The body bytes are decoded with the platform default charset.
				Log.d(TAG, "data: " + new String(body, offset, length));
			}
		}
	};
	private CHNVoiceHttpConnection CHNVoiceHttpConnection = null;
	private boolean finalAudioSent = false;
	
	CHNVoiceSDKRecognizer() {
		if (handlerThread == null) {
			// The thread is named after the connection class and is started only on the first
			// construction.
			handlerThread = new HandlerThread(CHNVoiceHttpConnection.class.getSimpleName());
			handlerThread.start();
		}
		
		if(CHNVoiceHandler == null) {
			CHNVoiceHandler = new CHNVoiceHandler(handlerThread.getLooper());
		}
		
		// Each new instance replaces the connection held by the shared handler, so the handler
		// works with the connection of the most recently built recognizer.
		CHNVoiceHttpConnection = new CHNVoiceHttpConnection();
		CHNVoiceHandler.setCHNVoiceHttpConnection(CHNVoiceHttpConnection);
	}
	
	@Override
    public synchronized void initRecognition(Options initOpts, Listener listener, Context appCtx)
            throws IllegalArgumentException, UnsupportedOperationException {
		// Checked before super.initRecognition, so a null context throws before any base state
		// changes.
		if(appCtx == null) {
			throw new IllegalArgumentException("context");
		}
		
		super.initRecognition(initOpts, listener, appCtx);
		// Uses the inherited uri field.
		CHNVoiceHttpConnection.setServerUri(uri);

        finalAudioSent = false;
		// Reused across instances until cleanup sets it back to null.
		if(eventManager == null) {
			eventManager = EventManagerFactory.create(appContext, "asr");
		} else {
			Log.d(TAG, "Reusing already created eventManger instance");
		}
        eventManager.registerListener(eventListener);
		
		String stringConfig = "{"
        	+ "\"accept-audio-volume\":" + true
			+ ",\"appid\":\"" + ASR_APP_ID + "\""
			+ ",\"key\":\"" + ASR_APIKEY + "\""
			+ ",\"secret\":\"" + ASR_SECRETKEY + "\"" 
		+ "}";
		
		// substring(1) drops the config's leading brace so the audio source key can be put in
		// front, giving {"audio.source":6,"accept-audio-volume":true,"appid":...}.
		String asrStartConfig = "{\"audio.source\":" + 6 + "," + stringConfig.substring(1);
		// credentials are masked before logging
		Log.d(TAG, "ASR_START config json: "
				+ asrStartConfig.replace(ASR_SECRETKEY, "****").replace(ASR_APIKEY, "****"));
		eventManager.send("asr.start", asrStartConfig, null, 0, 0);
		
		CHNVoiceHandler.setRecognizerListener(listener);
		// The token request goes to the handler after asr.start has been sent and the listener
		// set.
		CHNVoiceHandler.getAuthToken();
    }
	
	@Override
	public void endRecognition() {
		// The base class is ended before the engine is cancelled.
		super.endRecognition();
		
		Log.d(TAG, "Cancel voice recording and ASR");
		if(eventManager != null) {
			// asr.cancel drops the session, while stopVoiceRecording sends asr.stop.
			eventManager.send("asr.cancel", "{}", null, 0, 0);
		}
	}
	
	@Override
	public synchronized void stopVoiceRecording() {
		super.stopVoiceRecording();
		Log.d(TAG, "Stop voice recording and ASR");
		
		if(eventManager != null) {
			eventManager.send("asr.stop", "{}", null, 0, 0);
		}
	}
	
	@Override
	public boolean isReady() {
		/* We are always "ready", since we don't have our own task running */
		Log.d(TAG, "Using CHNVoice SDK, assume we are always ready, since we don't have our task running");
		// Always true, whatever state the engine is in.
		return true;
	}
	
	@Override
	public void cleanup() {
		if(eventManager != null) {
			// unregister the listener
			eventManager.unregisterListener(eventListener);
		}
		// Cleared even when it was already null, so the next initRecognition creates a new
		// manager.
		eventManager = null;
		super.cleanup();
	}
	
	/**
	 * Recorded audio packets are discarded.
	 */
	@Override
	protected void addRecordedAudio(AudioRecorder.AudioPacket packet) {
		
	}
	
	@Override
	public void startListeningExtra() throws IOException, UnsupportedOperationException {
		/*Nothing to do here*/
	}
	
	@Override
	public void processExtraTask(String... params) throws IOException {

	}
}

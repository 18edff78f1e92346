/*
 * Bridges native voice-search calls to a shared speech recognizer. Each public entry point checks
 * readiness through getReadyState, fills the static options object, assigns a transaction id with
 * updateTransaction and starts voice, text or concept work on VoiceRecognizer, returning that id
 * or a negative error code. Results arrive later through recognizerListener, which turns
 * recognizer events into voiceSearchResults native calls. All state lives in static fields shared
 * by every call, and recognition normally proceeds only after setVoiceKey, setVoiceCredentials and
 * setVoiceContext have supplied the secret, server URI and context tag. handleKeyEvent holds back
 * the search key's release while voice is ready, and sendVoiceSearchUpKey re-dispatches it once
 * recording ends or fails.
 */
package com.ericsson.MediaFirstUC.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ericsson.MediaFirstUC.core.BaseActivity;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.R;
import com.ericsson.MediaFirstUC.net.WebSocketClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class VoiceManager {
	private static final String TAG = "VoiceManager";
	private static final String SOURCE_SPEECH_ENGINE = "nuance";
	/**
	 * Request code passed to requestPermissions when asking for RECORD_AUDIO.
	 */
	public static final int REQUEST_MICROPHONE = 256;
	/**
	 * Flag stamped on the synthetic search key-up built in sendVoiceSearchUpKey. handleKeyEvent
	 * skips any key-up carrying exactly this flag, so the re-dispatched event is not swallowed a
	 * second time. It shares the value 256 with REQUEST_MICROPHONE by coincidence only.
	 */
	private static final int FLAG_RECORDING_END_KEY = 256;
	/**
	 * Status codes reported through voiceSearchResults with source "shell" when capture starts or
	 * completes, rather than returned to callers.
	 */
	private static final int VOICE_RECORDER_STARTED = 3;
	private static final int VOICE_RECORDER_TIMEOUT_WAITING_FOR_PROCESSOR = 4;
	/**
	 * Error codes returned in place of a transaction id. They are all negative, so they never
	 * collide with real ids, which stay between 1 and MAX_TRANSACTION_ID.
	 */
	private static final int VOICE_PARAM_ERROR = -83;
	private static final int VOICE_CONFIG_ERROR = -88;
	private static final int VOICE_CONFIG_BUSY = -89;
	private static final int VOICE_CREDENTIALS_ERROR = -97;
	private static final int VOICE_IN_USE_ERROR = -99;
	private static final int MICROPHONE_PERMISSION_ERROR = -86;
	private static final int STATE_ERROR = 1;
	private static final int STATE_SUCCESS = 0;
	private static final String EMPTY = "";
	private static final String TEST_TEXT_PREFIX = "testText=";
	/**
	 * updateTransaction wraps the id back to 1 once incrementing would pass this value.
	 */
	private static final int MAX_TRANSACTION_ID = 255;
	private static final boolean USE_OPUS = true;
	private static final boolean WANT_PROGRESSIVE_RESULTS = true;
	private static final int RECOGNITION_TIMEOUT = 3000;
	private static final int ANDROID_VOICE_TRANSACTION_ID = 42;
	/**
	 * Shared by every request. Options set by one call, such as userId or language, persist into
	 * later calls unless overwritten.
	 */
	private static BaseRecognizer.VoiceServiceType voiceServiceType = BaseRecognizer.VoiceServiceType.Nuance;
	private static BaseRecognizer.Options options = new BaseRecognizer.Options();
	private static final boolean DO_ANDOROID_VOICE_DEBUG = false;
	/**
	 * Read by updateTransaction only when options holds a non-positive id, for example right after
	 * setVoiceCredentials resets it to 0.
	 */
	private static int nextTransactionId = 1;
	/**
	 * Device that produced the last search key-down. It is copied into the options when voice
	 * recording starts.
	 */
	private static int keyDeviceId;
	/**
	 * True while a search key-up has been swallowed and not yet re-sent. sendVoiceSearchUpKey
	 * clears it on the UI thread.
	 */
	private static boolean keyUpPending = false;
	private static Context appContext = null;
	private static String credentialsSecret;
	/**
	 * Set by a cancelling stopVoiceRecording so that later query_response messages for that id are
	 * dropped instead of delivered.
	 */
	private static int cancelledTransactionId;
	private static boolean isAndroidRecognitionAvailable = false;

	/**
	 * Returns true when the caller should consume the event. Only a search key-up is ever
	 * consumed, and only while getReadyState reports success, so the release can be replayed after
	 * recording finishes.
	 */
	public static Boolean handleKeyEvent(KeyEvent keyEvent) {
		boolean result = false;
		boolean isSearchKey = keyEvent.getKeyCode() == KeyEvent.KEYCODE_SEARCH;

		// Runs only when the debug constant is enabled. It mirrors the search key onto the
		// platform SpeechRecognizer.
		if (DO_ANDOROID_VOICE_DEBUG && isSearchKey && androidSpeechRecognizer != null) {
			if (keyEvent.getAction() == KeyEvent.ACTION_UP)
				androidRecognitionStop();
			else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
				androidRecognitionStart();
		}

		if (isSearchKey && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			keyDeviceId = keyEvent.getDeviceId();
		}

		// Synthetic key-ups carry exactly FLAG_RECORDING_END_KEY, so this test lets them pass
		// through untouched instead of re-entering the swallow logic.
		if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getFlags() != FLAG_RECORDING_END_KEY) {
			if (isSearchKey) {
				if (getReadyState() == STATE_SUCCESS) {
					Log.d(TAG, "supressing the KEYCODE_SEARCH ACTION_UP KeyEvent");
					result = true;
					keyUpPending = true;
				}
			} else {
				// Any other key released while a search key-up is pending flushes that pending
				// release first.
				if (keyUpPending)
					Log.w(TAG, "handleKeyEvent before keyUp sent");
				sendVoiceSearchUpKey();
			}
		}

		return result;
	}

	public static void setContext(Context context) {
		appContext = context;
	}

	public static void cleanup() {
		// The recognizer is cleaned up before the context reference is dropped, because
		// initRecognition receives appContext.
		VoiceRecognizer.getInstance().cleanup();
		appContext = null;
	}

	/**
	 * Receives either a server JSON payload or the literal "status", a result code (STATE_SUCCESS,
	 * STATE_ERROR or one of the recorder status codes), a source tag and a reason that may carry
	 * debug audio JSON.
	 */
	private static native void voiceSearchResults(String results, int resultCode, String source, String reason);
	/**
	 * Gson fills these fields by exact name from the server JSON, including the uppercase prefixed
	 * keys. Absent ints stay 0, which the listener treats as missing.
	 */
	private static class NuanceResponse {
		String message;
		String result_format;
		String result_type;
		int final_response;
		int transaction_id;
		String[] transcriptions;
		String reason;
		String NMAS_PRFX_SESSION_ID;
		int NMAS_PRFX_TRANSACTION_ID;
		NuanceInterpretationResults nlu_interpretation_results;
	}

	private static class NuanceInterpretationResults {
		String status;
		int final_response;
		String payload_format;
		NuancePayload payload;
	}

	private static class NuancePayload {
		String type;
		int status_code;
		String payload_version;
		int transaction_id;
	}

	/**
	 * Debug capture of recorded audio. Gson serialises it into the reason string handed to
	 * voiceSearchResults.
	 */
	private static class AudioData {
		public String codec;
		public int sampleRate;
		public int packetCount;
		public String reason;
		// base64-encoded audio packets
		public String[] packets;

		public String toJson() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Any name other than the two known ones falls back to the Nuance type.
	 */
	private static void setVoiceServiceType(String serviceType) {
		Log.d(TAG, "voiceService type = " + serviceType);
		switch (serviceType) {
			case "Nuance":
				voiceServiceType = BaseRecognizer.VoiceServiceType.Nuance;
				break;
			case "Baidu":
				voiceServiceType = BaseRecognizer.VoiceServiceType.Baidu;
				break;
			default:
				voiceServiceType = BaseRecognizer.VoiceServiceType.Nuance;
				break;
		}
	}

	/**
	 * Returns true when RECORD_AUDIO is already granted. With request set, it asks for the
	 * permission and then re-checks immediately, so it returns true only if the grant is already
	 * visible at that moment.
	 */
	private static boolean checkMicrophonePermission(boolean request) {
		boolean result = false;
		if (ContextCompat.checkSelfPermission(Helper.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (request) {
				ActivityCompat.requestPermissions(Helper.getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
				if (ContextCompat.checkSelfPermission(Helper.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
					result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Returns false and logs the busy task when the shared recognizer cannot accept new work.
	 */
	private static boolean ensureRecognizer() {
		boolean result = false;
		if (!VoiceRecognizer.getInstance().isReady()) {
			Log.w(TAG, "recognizer busy with " + VoiceRecognizer.getInstance().getActiveTask());
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Checks run in a fixed order and the first failure wins: missing secret, server URI or
	 * context tag give VOICE_CREDENTIALS_ERROR, and a busy recognizer gives VOICE_IN_USE_ERROR.
	 * The result is therefore always STATE_SUCCESS or a negative code.
	 */
	private static int getReadyState() {
		Log.d(TAG, "getReadyState called");
		int result = STATE_ERROR;

		if (credentialsSecret == null) {
			Log.w(TAG, "startVoiceRecording no credentialsSecret set");
			result = VOICE_CREDENTIALS_ERROR;
		} else if (options.getServerUri() == null) {
			Log.w(TAG, "startVoiceRecording no serverUri set");
			result = VOICE_CREDENTIALS_ERROR;
		} else if (options.getContextTag() == null) {
			Log.w(TAG, "startVoiceRecording no contextTag set");
			result = VOICE_CREDENTIALS_ERROR;
		} else if (!ensureRecognizer()) {
			Log.w(TAG, "startVoiceRecording when already in progress");
			result = VOICE_IN_USE_ERROR;
		} else {
			result = STATE_SUCCESS;
		}

		return result;
	}

	/**
	 * Gets the user id.
	 */
	protected static String getUserId(){
		return options.getuserId();
	}

	/**
	 * Gets the device id.
	 */
	protected static String getDeviceId(){
		return options.getDeviceId();
	}

	/**
	 * Begin audio recording from the microphone and start voice recognition.
	 *
	 * @param locale
	 * @param userId
	 * @param deviceModel
	 * @param deviceId
	 * @param skipConnection
	 * @return int - Returns - success: positive transaction id, or error: negative value error code:
	 * -86 = MICROPHONE_PERMISSION_ERROR
	 * -88 = VOICE_CONFIG_ERROR -- General voice configuration error.
	 * -89 = VOICE_CONFIG_BUSY -- Failed to perform requested operation as another operation is already in progress
	 * -97 = VOICE_CREDENTIALS_ERROR -- Credentials need to be set or updated
	 * -99 = VOICE_IN_USE_ERROR -- Attempts to use another voice service when one is in process
	 */
	protected static int startVoiceRecording(String locale, String userId, String deviceModel, String deviceId, String skipConnection ) {
		int transactionID = 0;
		// Only a case-insensitive "true" sets skip. A null skipConnection would throw here.
		boolean skip = skipConnection.equalsIgnoreCase("true");

		if (DO_ANDOROID_VOICE_DEBUG && androidSpeechRecognizer != null)
			androidRecognitionStart();

		// A userId such as "testText=hello" bypasses recording entirely and sends "hello" as text
		// recognition for "test_user".
		if (userId.startsWith(TEST_TEXT_PREFIX)) {
			transactionID = recognizeText(userId.substring(TEST_TEXT_PREFIX.length()), locale, "test_user", deviceModel, deviceId);
			sendVoiceSearchUpKey();
		} else {
			int status = getReadyState();
			boolean isReady = status == STATE_SUCCESS;
			if (isReady) {
				// The permission check happens only when a real connection will be made. skip mode
				// never asks for the microphone.
				if (!skip && !checkMicrophonePermission(true)) {
					Log.e(TAG, "no microphone permission, voice not allowed");
					status = MICROPHONE_PERMISSION_ERROR;
					isReady = false;
				}
			}
			if (isReady) {
				// skip mode reports success with a fixed id of 1 and does not start the recognizer
				// or advance the transaction counter.
				if (skip) {
					Log.d(TAG, "returning without doing websocket connection");
					transactionID = 1;
				} else {
					// A missing or non-numeric recordingTimeout resource leaves recordTimeout at
					// 0.
					String recordTimeoutString = getConfigValue(R.string.recordingTimeout);
					int recordTimeout = 0;
					if (recordTimeoutString != null) {
						try {
							recordTimeout = Integer.parseInt(recordTimeoutString, 10);
						} catch (NumberFormatException e) {
							Log.e(TAG, "invalid recordingTimeout in config");
						}
					}
					if (!VoiceRecognizer.getInstance().isReady()) {
						Log.d(TAG, "startVoiceRecording not ready, busy with " + VoiceRecognizer.getInstance().getActiveTask());
						// When the busy task is a voice recognition, it is ended here. isReady
						// stays true, so the current options transaction id is returned without
						// starting a new recognition in this call.
						if (VoiceRecognizer.getInstance().getActiveTask().equals("voice")) {
							Log.d(TAG, "ending previous voice recognition");
							VoiceRecognizer.getInstance().endRecognition();
						} else {
							isReady = false;
							status = VOICE_CONFIG_BUSY;
						}
					} else{
						// The provider type is read fresh on each start, so it can change between
						// recordings.
						setVoiceServiceType(BaseActivity.getVoiceProviderType());
						options.setLanguage(locale);
						options.setServiceType(voiceServiceType);
						options.setProgressiveResults(WANT_PROGRESSIVE_RESULTS);
						// Opus encoding is requested only for the Nuance type.
						options.setEncodeToOpus(USE_OPUS && (voiceServiceType == BaseRecognizer.VoiceServiceType.Nuance));
						options.setUserId(userId);
						options.setDeviceId(deviceId);
						options.setDeviceModel(deviceModel);
						options.setRecognitionTimeout(RECOGNITION_TIMEOUT);
						options.setRecordTimeout(recordTimeout);
						options.setKeyDeviceId(keyDeviceId);
						// Debug audio capture is switched on by the device model string, for
						// example any model containing "AudioDebug".
						options.setCaptureAudioForDebug(deviceModel.contains(EMPTY + "AudioDebug"));
						options.setMode(options.getContextTag() == null?BaseRecognizer.Mode.SpeechText:BaseRecognizer.Mode.SpeechNLU);

						if (voiceServiceType == BaseRecognizer.VoiceServiceType.Baidu) {
							// external recording is used when the configuration value is 1
							boolean addExternalRecording = NativeHelper.getConfigurationInteger(31, 13) == 1;
							Log.d(TAG, "isSDKEnabled: " + addExternalRecording);
							options.setExternalRecording(addExternalRecording);
						}

						try {
							// Readiness is checked again right before starting, and
							// VOICE_CONFIG_BUSY is reported instead of VOICE_IN_USE_ERROR if the
							// recognizer became busy in between.
							if (!VoiceRecognizer.getInstance().isReady()) {
								isReady = false;
								status = VOICE_CONFIG_BUSY;
								Log.d(TAG, "startVoiceRecording not ready, busy with "+ VoiceRecognizer.getInstance().getActiveTask());
							} else {
								Log.d(TAG, "startVoiceRecording " + options.getTransactionId());
								// The id must be advanced before initRecognition so the recognizer
								// and the returned value agree on the same transaction.
								updateTransaction();
								Log.d(TAG, "Class: " + VoiceRecognizer.getInstance().getClass().getSimpleName());
								VoiceRecognizer.getInstance().initRecognition(options, recognizerListener, appContext);
								VoiceRecognizer.getInstance().beginVoiceRecognition();
							}
						} catch (IllegalArgumentException | IOException | UnsupportedOperationException e) {
							isReady = false;
							Log.w(TAG, "Failed beginVoiceRecognition " + e.getMessage());
							status = VOICE_CONFIG_ERROR;
						}
					}

					// On success the caller gets the new transaction id. Otherwise it gets the
					// negative status that stopped the start.
					if (isReady) {
						transactionID = options.getTransactionId();
					} else {
						transactionID = status;
					}
				}
			} else {
				transactionID = status;
			}
			// Every failure path, the test-text path and the final else included, releases any
			// swallowed search key so the key is not left held down.
			if (!isReady) {
				sendVoiceSearchUpKey();
			}
		}
		return transactionID;
	}

	/**
	 * Shared setup for the concept operations. It returns STATE_SUCCESS (0) when the recognizer
	 * was initialised with a fresh transaction id, VOICE_PARAM_ERROR for a null or empty userId,
	 * or a negative status. Callers must still begin the actual operation and then replace the 0
	 * with options.getTransactionId().
	 */
	private static int prepRecognition(String userId, BaseRecognizer.Mode mode) {
		int transactionID = 0;
		Log.d(TAG, "prepRecognition called");
		int status = getReadyState();
		boolean isReady = status == STATE_SUCCESS;

		if (userId != null && !userId.isEmpty()) {
			if (isReady) {
				Log.d(TAG, "prepRecognition for user: " + userId);
				try {
					options.setMode(mode);
					options.setUserId(userId);
					options.setRecognitionTimeout(RECOGNITION_TIMEOUT);
					if (!VoiceRecognizer.getInstance().isReady()) {
						isReady = false;
						status = VOICE_CONFIG_BUSY;
						Log.d(TAG, "prepRecognition not ready, busy with "+ VoiceRecognizer.getInstance().getActiveTask());
					} else {
						updateTransaction();
						VoiceRecognizer.getInstance().initRecognition(options, recognizerListener, appContext);
					}
				} catch (IllegalArgumentException | UnsupportedOperationException e) {
					isReady = false;
					Log.w(TAG, "prepRecognition Failed: " + e.getMessage());
					status = VOICE_CONFIG_ERROR;
				}
			}
			if (!isReady) {
				// Any non-negative failure status is reported as STATE_ERROR (1), so 0 can only
				// ever mean success to callers.
				status = status >= 0 ? STATE_ERROR : status;
				Log.w(TAG, "prepRecognition failed "+ status);
			}
			transactionID = status;
		} else {
			transactionID = VOICE_PARAM_ERROR;
		}

		return transactionID;
	}

	/**
	 * Deletes all user data from the Nuance speech recognition server for the given user.
	 *
	 * @param userId
	 * @return int - Returns - success: positive transaction id, or error: negative value error code:
	 * -83 = VOICE_PARAM_ERROR -- Method was called with an incorrect parameter list.
	 * -88 = VOICE_CONFIG_ERROR -- General voice configuration error.
	 */
	protected static int deleteUserConceptData(String userId) {
		Log.d(TAG, "deleteUserConceptData ");
		int transactionID = prepRecognition(userId, BaseRecognizer.Mode.ConceptDelete);

		// Only a 0 from prepRecognition proceeds. Error codes from it are returned unchanged.
		if (transactionID == STATE_SUCCESS) {
			try {
				// A recognizer that is not an IConcept cannot run concept operations and yields
				// VOICE_CONFIG_ERROR.
				if (VoiceRecognizer.getInstance() instanceof IConcept) {
					((NuanceRecognizer) VoiceRecognizer.getInstance()).beginDeleteUserConceptData();
					transactionID = options.getTransactionId();
				} else {
					transactionID = VOICE_CONFIG_ERROR;
				}
			} catch (IOException e) {
				transactionID = VOICE_CONFIG_ERROR;
				Log.w(TAG, "deleteUserConceptData Failed: " + e.getMessage());
			}
		}

		return transactionID;
	}

	/**
	 * Adds an item to a specific concept in the Nuance speech recognition server for the given user.
	 *
	 * @param userId
	 * @param conceptId
	 * @param conceptItem
	 * @return int - Returns - success: positive transaction id, or error: negative value error code:
	 * -83 = VOICE_PARAM_ERROR -- Method was called with an incorrect parameter list.
	 * -88 = VOICE_CONFIG_ERROR -- General voice configuration error.
	 */
	protected static int addConceptItem(String userId, String conceptId, NuanceConceptItem conceptItem ) {
		Log.d(TAG, "addConceptItem " + conceptId);
		int transactionID = 0;

		// Parameters are validated before prepRecognition, so a bad concept request neither
		// touches the recognizer nor consumes a transaction id.
		if (conceptId == null || conceptId.isEmpty() || conceptItem == null || conceptItem.literal == null || conceptItem.literal.isEmpty()) {
			transactionID = VOICE_PARAM_ERROR;
		} else {
			transactionID = prepRecognition(userId, BaseRecognizer.Mode.ConceptAddItem);

			if (transactionID == STATE_SUCCESS) {
				try {
					if (VoiceRecognizer.getInstance() instanceof IConcept) {
						((NuanceRecognizer) VoiceRecognizer.getInstance()).beginConceptAdd(conceptId, conceptItem);
						transactionID = options.getTransactionId();
					} else {
						transactionID = VOICE_CONFIG_ERROR;
					}
				} catch (IOException e) {
					transactionID = VOICE_CONFIG_ERROR;
					Log.w(TAG, "addConceptItem Failed: " + e.getMessage());
				}
			}
		}

		return transactionID;
	}

	/**
	 * Remove a specific item from a concept from the Nuance speech recognition server for the given user.
	 *
	 * @param userId
	 * @param conceptId
	 * @param conceptData
	 * @return int - Returns - success: positive transaction id, or error: negative value error code:
	 * -83 = VOICE_PARAM_ERROR -- Method was called with an incorrect parameter list.
	 * -88 = VOICE_CONFIG_ERROR -- General voice configuration error.
	 */
	protected static int removeConceptItem(String userId, String conceptId, String conceptData ) {
		Log.d(TAG, "removeConceptItem " + conceptId);
		int transactionID = 0;

		if (conceptId == null || conceptId.isEmpty() || conceptData == null || conceptData.isEmpty()) {
			transactionID = VOICE_PARAM_ERROR;
		} else {
			transactionID = prepRecognition(userId, BaseRecognizer.Mode.ConcepRemoveItem);

			if (transactionID == STATE_SUCCESS) {
				try {
					if (VoiceRecognizer.getInstance() instanceof IConcept) {
						((NuanceRecognizer) VoiceRecognizer.getInstance()).beginConceptRemove(conceptId,
								conceptData);
						transactionID = options.getTransactionId();
					} else {
						transactionID = VOICE_CONFIG_ERROR;
					}
				} catch (IOException e) {
					transactionID = VOICE_CONFIG_ERROR;
					Log.w(TAG, "removeConceptItem Failed: " + e.getMessage());
				}
			}
		}

		return transactionID;
	}

	/**
	 * Uploads data to a specific concept into the Nuance speech recognition server for the given user.
	 *
	 * @param userId
	 * @param conceptId
	 * @param conceptData
	 * @return int - Returns - success: positive transaction id, or error: negative value error code:
	 * -83 = VOICE_PARAM_ERROR -- Method was called with an incorrect parameter list.
	 * -88 = VOICE_CONFIG_ERROR -- General voice configuration error.
	 */
	protected static int uploadConceptData(String userId, String conceptId, String conceptData ) {
		Log.d(TAG, "uploadConceptData " + conceptId);
		int transactionID = 0;

		if (conceptId == null || conceptId.isEmpty() || conceptData == null || conceptData.isEmpty()) {
			transactionID = VOICE_PARAM_ERROR;
		} else {
			transactionID = prepRecognition(userId, BaseRecognizer.Mode.ConceptUpload);

			if (transactionID == STATE_SUCCESS) {
				try {
					// conceptData must be a JSON array of concept items. Malformed JSON is caught
					// below and reported as VOICE_PARAM_ERROR rather than a configuration error.
					NuanceConceptItem[] data = new Gson().fromJson(conceptData, NuanceConceptItem[].class);
					if (VoiceRecognizer.getInstance() instanceof IConcept) {
						((NuanceRecognizer) VoiceRecognizer.getInstance()).beginConceptUpload(conceptId, Arrays.asList (data));
						transactionID = options.getTransactionId();
					} else {
						transactionID = VOICE_CONFIG_ERROR;
					}
				} catch (IOException e) {
					transactionID = VOICE_CONFIG_ERROR;
					Log.w(TAG, "uploadConceptData Failed: " + e.getMessage());
				} catch (JsonSyntaxException e) {
					transactionID = VOICE_PARAM_ERROR;
					Log.w(TAG, "uploadConceptData Failed parse: " + e.getMessage());
				}
			}
		}

		return transactionID;
	}

	/**
	 * Shape of the JSON accepted by recognizeText when its text starts with "{". Gson fills fields
	 * by exact name.
	 */
	private class TextData {
		String text;
		String conceptId;
		String conceptAction;
		String conceptData;
		String userId;
	}

	/**
	 * Perform either text-to-NLU, or a concept add, remove, upload or delete described by JSON text.
	 *
	 * @param text
	 * @param locale
	 * @param userId
	 * @param deviceModel
	 * @param deviceId
	 * @return int - Returns - success: positive transaction id, or error: 1 or negative value error code:
	 * 1 = general fail
	 * -83 = VOICE_PARAM_ERROR -- Method was called with an incorrect parameter list.
	 * -88 = VOICE_CONFIG_ERROR -- General voice configuration error.
	 * -89 = VOICE_CONFIG_BUSY -- Failed to perform requested operation as another operation is already in progress
	 * -97 = VOICE_CREDENTIALS_ERROR -- Credentials need to be set or updated
	 * -99 = VOICE_IN_USE_ERROR -- Attempts to use another voice service when one is in process
	 *
	 * JSON usage when its "text" is empty:
	 * conceptAction "add" - Add the concept item given as JSON in conceptData. Requires userId and conceptId.
	 * conceptAction "remove" - Remove the concept item named by conceptData. Requires userId and conceptId.
	 * no conceptAction - Upload the JSON array of concept items in conceptData. Requires userId and conceptId.
	 * no conceptId - conceptData "delete_all_data" deletes all data for all concepts for this user.
	 */
	protected static int recognizeText(String text, String locale, String userId, String deviceModel, String deviceId) {
		Log.d(TAG, "recognizeText");
		int transactionID = 0;
		// Readiness is computed first, but the JSON concept branches below return their own
		// results from the concept methods and do not use it.
		int status = getReadyState();
		boolean isReady = status == STATE_SUCCESS;
		// Device id and model are stored before any branching, so they persist even when the
		// request is later rejected.
		options.setDeviceId(deviceId);
		options.setDeviceModel(deviceModel);

		// Plain text goes straight to recognition, while text starting with "{" is parsed as
		// TextData and routed to a concept operation or unwrapped into text and userId.
		if (text.startsWith("{")) {
			try {
				TextData textData = new Gson().fromJson(text, TextData.class);
				// With empty text the JSON selects a concept operation. For example
				// {"conceptId":"c","conceptAction":"remove","conceptData":"x","userId":"u"}
				// returns removeConceptItem's result directly.
				if (textData.text == null || textData.text.isEmpty()) {
					if (textData.conceptId == null || textData.conceptId.isEmpty()) {
						// Without a conceptId, only the exact value "delete_all_data" is accepted.
						// Anything else is VOICE_PARAM_ERROR.
						if ("delete_all_data".equals(textData.conceptData)) {
							return deleteUserConceptData(textData.userId);
						}
						status = VOICE_PARAM_ERROR;
					} else if (textData.conceptAction != null) {
						if (textData.conceptAction.equals("add")) {
							// conceptData must itself be a JSON object for "add". A parse failure
							// falls to the JsonSyntaxException handler as VOICE_PARAM_ERROR.
							NuanceConceptItem data = new Gson().fromJson(textData.conceptData, NuanceConceptItem.class);
							return addConceptItem(textData.userId, textData.conceptId, data);
						}
						else if (textData.conceptAction.equals("remove")) {
							return removeConceptItem(textData.userId, textData.conceptId, textData.conceptData);
						} else {
							Log.w(TAG, "invalid concept action " + textData.conceptAction);
						}
					} else {
						// A conceptId with no conceptAction means a bulk upload of the conceptData
						// array.
						return uploadConceptData(textData.userId, textData.conceptId, textData.conceptData);
					}
					// Reached only for an unrecognised conceptAction or a rejected delete request.
					isReady = false;
				} else {
						// A JSON request carrying text replaces both the text and the userId and
						// forces isReady to true, overriding the earlier readiness result.
						userId = textData.userId;
						text = textData.text;
						isReady = true;
				}
			} catch (JsonSyntaxException e) {
				isReady = false;
				Log.w(TAG, "failed to parse textData " + text);
				status = VOICE_PARAM_ERROR;
			} catch (IllegalArgumentException e) {
				isReady = false;
				Log.w(TAG, "failed to execute recognizeText " + e.getMessage());
				status = VOICE_CONFIG_ERROR;
			}
		}

		if ((isReady && text == null) || text.isEmpty()) {
			Log.w(TAG, "no text to recognize");
			isReady = false;
			status = VOICE_CONFIG_ERROR;
		}
		if (isReady) {
			options.setLanguage(locale);
			options.setProgressiveResults(WANT_PROGRESSIVE_RESULTS);
			options.setUserId(userId);
			options.setRecognitionTimeout(RECOGNITION_TIMEOUT);
			options.setMode(BaseRecognizer.Mode.TextNLU);
			Log.d(TAG, "recognizeText '" + text + "' transaction " + options.getTransactionId());

			// A busy recognizer gives VOICE_CONFIG_BUSY without advancing the transaction id.
			if (!VoiceRecognizer.getInstance().isReady()) {
				isReady = false;
				status = VOICE_CONFIG_BUSY;
				Log.d(TAG, "recognizeText not ready, busy with "+ VoiceRecognizer.getInstance().getActiveTask());
			} else {
				try {
					// The id is advanced before initRecognition so the recognizer sees the same id
					// that is returned on success.
					updateTransaction();
					VoiceRecognizer.getInstance().initRecognition(options, recognizerListener, appContext);
					VoiceRecognizer.getInstance().beginTextRecognition(text);
				} catch (IllegalArgumentException | IOException | UnsupportedOperationException e) {
					isReady = false;
					Log.w(TAG, "recognizeText Failed: " + e.getMessage());
					status = VOICE_CONFIG_ERROR;
				}
			}

			if (isReady) {
				transactionID = options.getTransactionId();
			}
		}

		// Failures return STATE_ERROR for non-negative statuses and the negative code otherwise.
		if (!isReady) {
			transactionID = status >= 0 ? STATE_ERROR : status;
			Log.w(TAG, "recognizeText error " + transactionID);
		}

		return transactionID;
	}

	/**
	 * Stop audio recording from the microphone and end recognition transaction.
	 *
	 * @param transactionId
	 * @param error
	 */
	protected static void stopVoiceRecording(String transactionId, String error ) {
		// An unparseable or null id leaves transID at 0. The mismatch check below only logs and
		// never blocks the stop.
		int transID = 0;
		if (transactionId != null) {
			try {
				transID = Integer.parseInt(transactionId, 10);
				if (options.getTransactionId() != 0) {
					if (transID != options.getTransactionId()) {
						Log.d(TAG, "cancelling non-current transaction");
					}
				}
			} catch (NumberFormatException e) {
				Log.w(TAG, "invalid transactionId in stopVoiceRecording");
			}
		}

		// Only a case-insensitive "true" in error turns the stop into a cancel.
		boolean canceling = error != null && error.equalsIgnoreCase("true");
		Log.d(TAG, "stopVoiceRecording " + transID + " " + (canceling ? "cancel" : ""));
		if (DO_ANDOROID_VOICE_DEBUG && androidSpeechRecognizer != null)
			androidRecognitionStop();
		if (VoiceRecognizer.getInstance() != null) {
			if (canceling) {
				// Cancelling records the id and fires STOPPED straight into the listener, which
				// ends recognition and releases the search key. Any later response carrying this
				// id is then discarded.
				cancelledTransactionId = transID;
				recognizerListener.onEvent(BaseRecognizer.Events.STOPPED, "cancelled");
			}
			else {
				// A normal stop asks the recognizer to stop recording so that final results can
				// still arrive.
				VoiceRecognizer.getInstance().stopVoiceRecording();
			}
		}
	}

	/**
	 * The secret may carry a space-separated second token listing allowed servers. For example
	 * "key srvA,srvB" allows srvA and srvB, while a secret with no space restores the default
	 * list. The whole string, restriction included, is kept as credentialsSecret and later used as
	 * the decryption password.
	 */
	protected static void setVoiceKey(String secret) {
		if (secret != null && secret.indexOf(" ") >= 0) {
			String[] parts = secret.split(" ");
			if (parts.length > 1) {
				String restriction = parts[1];
				setAllowedServers(restriction);
			} else {
				setAllowedServers(EMPTY);
			}
		} else {
			setAllowedServers(EMPTY);
		}
		credentialsSecret = secret;
	}

	/**
	 * A comma-separated restriction replaces the allowed host list for WebSocketClient. Null,
	 * empty or separator-only input installs the two built-in wildcard patterns instead.
	 */
	protected static void setAllowedServers(String restriction) {
		String[] serverNames;
		boolean useDefaultList = true;

		if (restriction != null && restriction.length() > 0) {
			// String.split drops trailing empty strings, so a restriction of "," yields zero names
			// and falls through to the default list.
			serverNames = restriction.split(",");
			if (serverNames.length > 0) {
				useDefaultList = false;
				Log.d(TAG, "allowed server set to " + restriction);
				WebSocketClient.setAllowedServerNames(serverNames);
			}
		}

		if (useDefaultList) {
			serverNames = new String[2];
			serverNames[0] = "*.dev.ixnotec.com";
			serverNames[1] = "*.ixnotec.com";
			WebSocketClient.setAllowedServerNames(serverNames);
		}
	}

	protected static void setVoiceCredentials(String serverURL, String appId, String appKey, String encrypted) {
		// Transaction id and server URI are cleared first, so any rejected or undecryptable input
		// leaves getReadyState reporting VOICE_CREDENTIALS_ERROR.
		options.setTransactionId(0);
		options.setServerUri(null);
		if (serverURL == null) {
			Log.e(TAG, "No URL specified in setVoiceCredentials");
		} else if (appId == null) {
			Log.e(TAG, "No appId specified in setVoiceCredentials");
		} else if (appKey == null) {
			Log.e(TAG, "No apiKey specified in setVoiceCredentials");
		}else {
			// Encrypted credentials can only be decrypted if setVoiceKey has already stored the
			// secret.
			if (encrypted.equalsIgnoreCase("true")) {
				Log.d(TAG, "encrypted credentials");
				if (credentialsSecret == null) {
					Log.e(TAG, "encrypted credentials but key not set");
				} else {
					VoiceManagerCrypto vcm = new VoiceManagerCrypto();
					if (vcm.setPassword(credentialsSecret)) {
						String plainAppId = vcm.decryptString(appId);
						String plainAppKey = vcm.decryptString(appKey);
						if (plainAppId != null && plainAppKey != null) {
							// serverURL is joined directly to "v1?...", so it must already end
							// with whatever separator the path needs. The server URI is set only
							// when both values decrypt.
							options.setServerUri(Uri.parse(String.format("%sv1?app_id=%s&algorithm=key&app_key=%s", serverURL, plainAppId, plainAppKey)).toString());
						}
					}
					if (options.getServerUri() == null) {
						Log.e(TAG, "could not decrypt credentials");
					}
					// Logged even when decryption failed. The error line just above is what
					// distinguishes the two cases.
					Log.d(TAG, "credentials ready");
				}
			} else {
				Log.w(TAG, "unencrypted credentials");
				options.setServerUri(Uri.parse(String.format("%sv1?app_id=%s&algorithm=key&app_key=%s", serverURL, appId, appKey)).toString());
			}
		}
	}

	/**
	 * Decrypts credential strings with an AES key derived from the voice secret. setPassword must
	 * succeed before decryptString returns anything other than null.
	 */
	private static class VoiceManagerCrypto
	{
		private Cipher cipher = null;
		private SecretKey secret;
		/**
		 * A single Cipher instance is re-initialised before each operation, so one object is not
		 * meant for concurrent use.
		 */
		private final String CIPHER_ID = "AES/ECB/PKCS5Padding";

		public VoiceManagerCrypto() {
			try {
				cipher = Cipher.getInstance(CIPHER_ID);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, e.getMessage());
			} catch (NoSuchPaddingException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		/**
		 * Returns true only when the cipher was created and a key could be derived from a non-null
		 * password.
		 */
		public boolean setPassword(String password) {
			boolean result = false;
			if (cipher != null) {
				if (password != null) {
					try {
						secret = generateKey(password);
						if (secret != null) {
							result = true;
						}
					} catch (NoSuchAlgorithmException e) {
						Log.e(TAG, e.getMessage());
					} catch (InvalidKeySpecException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}
			return result;
		}

		/**
		 * Expects Base64 text. Any failure, including bad padding from a wrong key, is logged and
		 * returns null.
		 */
		public String decryptString(String encrypted) {
			String result = null;
			if (secret != null && encrypted != null) {
				if (cipher != null) {
					try {
						result = decryptString(encrypted, secret);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}
			return result;
		}

		/**
		 * PBKDF2 with HMAC-SHA1, 65536 iterations and a fixed salt produces a 256-bit AES key.
		 * Altering the prefix text, salt, iteration count or key length changes every derived key,
		 * and existing encrypted credentials would then fail to decrypt.
		 */
		private SecretKey generateKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
			final String SPECIAL_TEXT = "Some text added to each password for extra zing, do not change";
			final String SPECIAL_SALT = "Salt for passwords, do not change";

			password = SPECIAL_TEXT + password;
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			KeySpec spec = new PBEKeySpec(password.toCharArray(), SPECIAL_SALT.getBytes(), 65536, 256);
			SecretKey tmp = factory.generateSecret(spec);
			return new SecretKeySpec(tmp.getEncoded(), "AES");
		}

		private String encryptString(String val, SecretKey secret) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			byte[] data = val.getBytes("UTF-8");
			byte[] encrypted = cipher.doFinal(data);
			String result = new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8");
			return result;
		}

		/**
		 * Reverses the encoding order used for encryption: Base64 text is decoded to bytes,
		 * decrypted, and the bytes are read as UTF-8.
		 */
		private String decryptString(String val, SecretKey secret) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
			byte[] data = val.getBytes("UTF-8");
			data = Base64.decode(data, Base64.DEFAULT);
			cipher.init(Cipher.DECRYPT_MODE, secret);
			byte[] decrypted = cipher.doFinal(data);
			return new String(decrypted, "UTF-8");
		}

		private void makeEncryptedCredentials() {
			try {
				SecretKey key = generateKey("");
				String appId = encryptString("", key);
				String appKey = encryptString("", key);
				key = generateKey("");
				String p1 = decryptString(appId, key);
				String p2 = decryptString(appKey, key);
				if (p1.equals("") && p2.equals("")) {
					Log.d(TAG, "secret: ");
					Log.d(TAG, "\"apiKey\": \"" + appKey + "\",");
					Log.d(TAG, "\"applicationId\": \"" + appId + "\",");
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Single listener shared by every recognition and passed to each initRecognition. It converts
	 * recognizer events into voiceSearchResults calls and ends recognition on final results,
	 * errors and stops.
	 */
	private static final BaseRecognizer.Listener recognizerListener = new BaseRecognizer.Listener() {
		// Holds the most recent debug audio until a final response or error attaches it to the
		// reason, then it is cleared.
		private AudioData audioData;

		@Override
		public void onEvent(BaseRecognizer.Events event, String details) {
			String reason;
			switch (event) {
				// Local errors stop recording, end recognition and report a synthetic response
				// with result_type "local_error" and the current transaction id.
				case ERROR:
					Log.w(TAG, "ERROR: " + details);
					sendVoiceSearchUpKey();
					VoiceRecognizer.getInstance().stopVoiceRecording();
					VoiceRecognizer.getInstance().endRecognition();
					reason = "failed " +details;
					NuanceResponse r = new NuanceResponse();
					r.transaction_id = options.transactionId;
					r.reason = reason;
					r.result_type = "local_error";
					String err = new Gson().toJson(r);
					Log.w(TAG, "returning error to bridge " + err);
					voiceSearchResults(err, STATE_ERROR, SOURCE_SPEECH_ENGINE, reason);
					break;

				case MESSAGE_RECEIVED:
					try {
						// Only query_response and query_error messages reach the bridge. Other
						// names are logged, and undecodable JSON is dropped.
						NuanceResponse response = new Gson().fromJson(details, NuanceResponse.class);
						if (response.message == null)
							Log.d(TAG, "MESSAGE_RECEIVED with no name " + details);
						else if (response.message.equalsIgnoreCase("query_response")) {
							int transactionID = -1;
							reason = response.reason == null ? EMPTY : response.reason;
							int transaction = -1;

							// Id precedence: transaction_id wins when non-zero, otherwise
							// NMAS_PRFX_TRANSACTION_ID, otherwise -1. For example
							// {transaction_id:0, NMAS_PRFX_TRANSACTION_ID:7} resolves to 7.
							if (response.transaction_id != 0)
								transaction = response.transaction_id;
							if (response.NMAS_PRFX_TRANSACTION_ID != 0)
								transaction = response.NMAS_PRFX_TRANSACTION_ID;
							if (response.transaction_id != 0)
								transaction = response.transaction_id;
							transactionID = transaction;
							if (transactionID <= 0) {
								Log.w(TAG, "response missing transaction id");
							}

							// Responses for the last cancelled id are suppressed entirely,
							// including final ones, so endRecognition is not called from here for
							// them.
							if (transactionID == cancelledTransactionId) {
								Log.d(TAG, "cancelled transaction, no results");
							} else {  // non-cancelled transaction, send results
								StringBuilder transcriptions = new StringBuilder();
								if (response.transcriptions != null) {
									for (String trans : response.transcriptions) {
										transcriptions.append(trans).append(",");
									}
								}

								Log.d(TAG, "sending voice results for " + response.result_format + " " + response.result_type + (response.final_response != 0 ? " final" : " partial") + " transaction " + response.transaction_id + " : " + transcriptions.toString());

								// Debug audio replaces the reason only on the final response, so
								// partial results keep the server's plain reason.
								if (response.final_response != 0 && audioData != null && audioData.packetCount > 0 && options.getCaptureAudioForDebug()) {
									audioData.reason = reason;
									reason = audioData.toJson();
									audioData = null;
								}

								// The raw server JSON is forwarded unchanged. The parsed fields
								// serve only routing and logging.
								voiceSearchResults(details, STATE_SUCCESS, SOURCE_SPEECH_ENGINE, reason);
								// Partial responses leave the recognition running, and only a
								// non-zero final_response ends it.
								if (response.final_response != 0)
									VoiceRecognizer.getInstance().endRecognition();
							}
						} else if (response.message.equalsIgnoreCase("query_error")) {
							// Unlike query_response, errors are forwarded without checking the
							// cancelled id and do not end recognition here.
							reason = response.reason == null ? EMPTY : response.reason;
							Log.d(TAG, "Sending voice error results " + reason);
							if (audioData != null && audioData.packetCount > 0 && options.getCaptureAudioForDebug()) {
								audioData.reason = reason;
								reason = audioData.toJson();
								audioData = null;
							}
							voiceSearchResults(details, STATE_ERROR, SOURCE_SPEECH_ENGINE, reason);
						} else {
							Log.v(TAG, "MESSAGE_RECEIVED " + response.message);
						}
					} catch (JsonSyntaxException e) {
						Log.d(TAG, "error decoding message " + e.getMessage());
					}
					break;

				// Also reached synchronously from a cancelling stopVoiceRecording.
				case STOPPED:
					Log.d(TAG, "STOPPED: " + details);
					sendVoiceSearchUpKey();
					VoiceRecognizer.getInstance().endRecognition();
					break;

				// Capture finishing releases the search key and tells the bridge the recorder is
				// waiting for the processor.
				case VOICE_CAPTURE_COMPLETE:
					Log.d(TAG, "Voice Capture Complete " + details);
					sendVoiceSearchUpKey();
					voiceSearchResults("status", VOICE_RECORDER_TIMEOUT_WAITING_FOR_PROCESSOR, "shell", "thinking");
					break;

				case VOICE_CAPTURE_STARTED:
					Log.d(TAG, "Voice Capture Started " + details);
					voiceSearchResults("status", VOICE_RECORDER_STARTED, "shell", "recorder started");
					break;

				// Baidu events pass details through with source "baidu" and a null reason. Error
				// and NLU results also end recognition, while UI messages do not.
				case BAIDU_UI_MESSAGE:
					Log.d(TAG, "BAIDU_ASR_RECEIVED = " + details);
					voiceSearchResults(details, STATE_SUCCESS , "baidu", null);
					break;

				case BAIDU_ERROR:
					Log.d(TAG, "BAIDU_ERROR = " + details);
					voiceSearchResults(details, STATE_ERROR , "baidu", null);
					VoiceRecognizer.getInstance().endRecognition();
					break;

				case BAIDU_NLU_RECEIVED:
					Log.d(TAG, "BAIDU_NLU_RECEIVED = " + details);
					voiceSearchResults(details, STATE_SUCCESS , "baidu", null);
					VoiceRecognizer.getInstance().endRecognition();
					break;

				default:
					break;
			}
		}

		// Keeps a Base64 copy of every packet only when debug capture is on. A single encoding
		// failure discards the whole capture.
		@Override
		public void onAudioPackets(AudioRecorder.AudioPacket[] packets, String codec, int sampleRate) {
			if (!options.getCaptureAudioForDebug())
				return;
			Log.d(TAG, "audio packets " + packets.length);
			audioData = new AudioData();
			audioData.codec = codec;
			audioData.sampleRate = sampleRate;
			audioData.packetCount = packets.length;
			String[] data = new String[packets.length];
			for (int i = 0; i < packets.length; i++) {
				byte[] tmp = Base64.encode(packets[i].getData(), Base64.DEFAULT);
				try {
					data[i] = new String(tmp, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.w(TAG, e.getMessage());
					audioData = null;
					return;
				}
			}
			audioData.packets = data;
		}
	};

	/**
	 * Creates the platform recognizer only when the device reports recognition available. The
	 * intent asks for free-form recognition with up to five results, and any exception is logged.
	 */
	private static void initAndroidVoice() {
		Context context = Helper.getContext();
		isAndroidRecognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context);
		if (isAndroidRecognitionAvailable) {
			try {
				androidSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
				androidIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				androidIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				androidIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
				androidIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

				AndroidRecognitionListener listener = new AndroidRecognitionListener();
				RecognizerIntent.getVoiceDetailsIntent(context);
				androidSpeechRecognizer.setRecognitionListener(listener);
			} catch (Exception e) {
				Log.e(TAG, "ex "+e.getMessage());
			}
		}
	}

	private static SpeechRecognizer androidSpeechRecognizer;
	private static Intent androidIntent;

	/**
	 * Start and stop are posted to the main activity's UI thread, the thread the platform
	 * SpeechRecognizer expects to be called from. Nothing happens if there is no recognizer or no
	 * activity.
	 */
	private static void androidRecognitionStart() {
		if (androidSpeechRecognizer != null) {
			Activity activity = Helper.getMainActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						androidSpeechRecognizer.startListening(androidIntent);
					}
				});
			}
		}
	}

	private static void androidRecognitionStop() {
		if (androidSpeechRecognizer != null) {
			Activity activity = Helper.getMainActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						androidSpeechRecognizer.stopListening();
					}
				});
			}
		}
	}

	/**
	 * Only logs callbacks, and no results from the platform recognizer are forwarded to the
	 * bridge.
	 */
	private static class AndroidRecognitionListener implements RecognitionListener {
		@Override
		public void onReadyForSpeech(Bundle params) {
			Log.d(TAG, "AndroidRecognitionListener onReadyForSpeech");
		}

		@Override
		public void onBeginningOfSpeech() {
			Log.d(TAG, "AndroidRecognitionListener onBeginningOfSpeech");
		}

		@Override
		public void onRmsChanged(float rmsdB) {

		}

		@Override
		public void onBufferReceived(byte[] buffer) {

		}

		@Override
		public void onEndOfSpeech() {
			Log.d(TAG, "AndroidRecognitionListener onEndOfSpeech");
		}

		@Override
		public void onError(int error) {
			Log.e(TAG, "AndroidRecognitionListener onError "+error);
		}

		@Override
		public void onResults(Bundle results) {
			Log.d(TAG, "AndroidRecognitionListener onResults");
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			Log.d(TAG, "AndroidRecognitionListener onPartialResults");
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
			Log.d(TAG, "AndroidRecognitionListener eventType");
		}
	}

	/**
	 * Null or empty tags are rejected and the previously set tag is kept.
	 */
	protected static void setVoiceContext(String contextTag) {
		if (contextTag != null && !contextTag.isEmpty()) {
			Log.d(TAG, "Context Tag being used is: " + contextTag);
			options.setContextTag(contextTag);
		} else {
			Log.e(TAG,"setVoiceContext invalid context " + contextTag);
		}
	}

	/**
	 * Advances from the current id, or from nextTransactionId when the current id is not positive,
	 * and wraps past MAX_TRANSACTION_ID. After a reset to 0 the first id is 2 (1+1). From 10 the
	 * next is 11, and from 255 the candidate 256 wraps to 1 while nextTransactionId becomes 2.
	 */
	private static void updateTransaction() {
		int transID = options.transactionId <= 0 ? nextTransactionId : options.transactionId;
		transID++;
		if (transID > MAX_TRANSACTION_ID) {
			nextTransactionId = 2;
			transID = 1;
		}
		options.setTransactionId(transID);
		Log.d(TAG, "transactionId " + options.getTransactionId());
	}

	/**
	 * Does nothing unless a search key-up was swallowed. keyUpPending is read on the calling
	 * thread but cleared on the UI thread just before dispatch.
	 */
	private static void sendVoiceSearchUpKey() {
		final Activity activity = Helper.getMainActivity();
		if (keyUpPending && activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// fake the key message that was swallowed in handleKeyEvent
					Log.d(TAG, "Sending Voice search up key");
					// changeFlags leaves exactly FLAG_RECORDING_END_KEY, which is the value
					// handleKeyEvent tests to let this event through.
					KeyEvent keyEvent = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH), FLAG_RECORDING_END_KEY);
					keyUpPending = false;
					activity.dispatchKeyEvent(keyEvent);
				}
			});
		}
	}

	/**
	 * Reads a string resource through the application context.
	 *
	 * @param aStringResourceID The string resource ID to read.
	 * @return String the resource value.
	 */
	private static String getConfigValue(int aStringResourceID) {
		return Helper.getContext().getResources().getString(aStringResourceID);
	}
}

package com.ericsson.MediaFirstUC.voice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs the voice server requests (auth token, speech recognition, NLU) on its looper's thread
 * through the HTTP connection, and passes UI texts, NLU results and errors to the recognizer
 * listener as BAIDU_* events. Each request body is a param frame (a JSON object whose "type" names
 * the request and which carries the auth token), any data frames, and a finish frame; the text of
 * the reply's result frames is the answer.
 */
public class CHNVoiceHandler extends Handler {
	private static final String TAG = "VoiceCHNVoiceHandler";

	private static final int MSG_AUTH_TOKEN = 1;
	private static final int MSG_UI = 2;
	private static final int MSG_ERROR = 3;
	private static final int MSG_NLU = 4;
	private static final int MSG_ASR = 5;

	private volatile CHNVoiceHttpConnection httpConnection = null;
	private volatile BaseRecognizer.Listener recognizerListener = null;
	/* Only used on the handler thread */
	private String authToken = null;

	public CHNVoiceHandler(Looper looper) {
		super(looper);
	}

	public void setCHNVoiceHttpConnection(CHNVoiceHttpConnection connection) {
		httpConnection = connection;
	}

	public void setRecognizerListener(BaseRecognizer.Listener listener) {
		recognizerListener = listener;
	}

	public void getAuthToken() {
		sendEmptyMessage(MSG_AUTH_TOKEN);
	}

	public void stringUIMsg(String uiJson) {
		obtainMessage(MSG_UI, uiJson).sendToTarget();
	}

	public void errorUIMsg(String uiJson) {
		obtainMessage(MSG_ERROR, uiJson).sendToTarget();
	}

	public void requestNLU(String text) {
		obtainMessage(MSG_NLU, text).sendToTarget();
	}

	/**
	 * Recognizes speech given as CHNVoiceUtil data frames of 16-bit mono PCM at sampleRate.
	 */
	public void requestASR(byte[] audioFrames, int sampleRate) {
		// The sample rate travels in arg1 and the frames in obj.
		obtainMessage(MSG_ASR, sampleRate, 0, audioFrames).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		// All requests run here one at a time on the looper's thread, so an ASR request and its
		// NLU request never overlap with another request.
		switch (msg.what) {
			case MSG_AUTH_TOKEN:
				try {
					// Cleared first, so the token request carries no old token and a failed
					// request leaves no token behind.
					authToken = null;
					String token = request(newParam("token"), null);
					// An empty reply counts as no token, and later params go out without one.
					authToken = token.isEmpty() ? null : token;
					Log.d(TAG, "auth token received");
				} catch (IOException e) {
					Log.w(TAG, "auth token request failed " + e.getMessage());
					notifyListener(BaseRecognizer.Events.BAIDU_ERROR, CHNVoiceUtil.makeUIJsonString("auth token request failed"));
				}
				break;
			case MSG_UI:
				notifyListener(BaseRecognizer.Events.BAIDU_UI_MESSAGE, (String) msg.obj);
				break;
			case MSG_ERROR:
				notifyListener(BaseRecognizer.Events.BAIDU_ERROR, (String) msg.obj);
				break;
			case MSG_NLU:
				nlu((String) msg.obj);
				break;
			case MSG_ASR:
				try {
					JsonObject param = newParam("asr");
					param.addProperty("format", "pcm");
					param.addProperty("rate", msg.arg1);
					String text = request(param, (byte[]) msg.obj);
					Log.d(TAG, "ASR result: " + text);
					// A blank result is reported as an error, and no NLU request is made for it.
					if (text.trim().isEmpty()) {
						notifyListener(BaseRecognizer.Events.BAIDU_ERROR, CHNVoiceUtil.makeUIJsonString("No recognition result"));
					} else {
						// The recognized text goes to the UI first, then to NLU on this same
						// thread.
						notifyListener(BaseRecognizer.Events.BAIDU_UI_MESSAGE, CHNVoiceUtil.makeUIJsonString(text));
						nlu(text);
					}
				} catch (IOException e) {
					Log.w(TAG, "ASR request failed " + e.getMessage());
					notifyListener(BaseRecognizer.Events.BAIDU_ERROR, CHNVoiceUtil.makeUIJsonString("ASR request failed"));
				}
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}

	private void nlu(String text) {
		try {
			JsonObject param = newParam("nlu");
			param.addProperty("query", text);
			String result = request(param, null);
			Log.d(TAG, "NLU result: " + result);
			notifyListener(BaseRecognizer.Events.BAIDU_NLU_RECEIVED, result);
		} catch (IOException e) {
			Log.w(TAG, "NLU request failed " + e.getMessage());
			notifyListener(BaseRecognizer.Events.BAIDU_ERROR, CHNVoiceUtil.makeUIJsonString("NLU request failed"));
		}
	}

	private JsonObject newParam(String type) {
		JsonObject param = new JsonObject();
		param.addProperty("type", type);
		if (authToken != null) {
			param.addProperty("token", authToken);
		}
		return param;
	}

	/**
	 * Posts the param frame, the data frames (may be null) and a finish frame; returns the joined
	 * text of the reply's result frames.
	 */
	private String request(JsonObject param, byte[] dataFrames) throws IOException {
		// Read once into a local, so a concurrent set to null cannot happen between the check and
		// the post.
		CHNVoiceHttpConnection connection = httpConnection;
		if (connection == null) {
			throw new IOException("no connection");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(CHNVoiceUtil.paramUpload(param.toString()));
		if (dataFrames != null) {
			body.write(dataFrames);
		}
		body.write(CHNVoiceUtil.dataFinish());

		ArrayList<CHNVoiceUtil.Result> results = connection.post(body.toByteArray());
		StringBuilder text = new StringBuilder();
		for (CHNVoiceUtil.Result result : results) {
			Log.v(TAG, "reply frame " + result);
			// Only result frames that carry text count; all other frame types are only logged.
			if (result.type == CHNVoiceUtil.TYPE_DOWNLOAD_RESULT && result.result != null) {
				text.append(result.result);
			}
		}
		return text.toString();
	}

	private void notifyListener(BaseRecognizer.Events event, String msg) {
		BaseRecognizer.Listener listener = recognizerListener;
		// An event that arrives while no listener is set is logged and dropped.
		if (listener != null) {
			listener.onEvent(event, msg);
		} else {
			Log.w(TAG, "no listener for " + event);
		}
	}
}

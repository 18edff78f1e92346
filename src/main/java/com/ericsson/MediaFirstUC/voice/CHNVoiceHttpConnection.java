package com.ericsson.MediaFirstUC.voice;

import android.util.Log;

import com.ericsson.MediaFirstUC.core.HttpUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP connection to the voice server: posts a body of CHNVoiceUtil frames to the server URI and
 * hands back the frames of the reply.
 */
public class CHNVoiceHttpConnection {
	private static final String TAG = "VoiceCHNVoiceHttpConnection";
	/* Connect and read timeout in seconds */
	private static final Integer REQUEST_TIMEOUT_SEC = 10;

	private volatile String serverUri = null;

	public void setServerUri(String serverUri) {
		this.serverUri = serverUri;
	}

	public ArrayList<CHNVoiceUtil.Result> post(byte[] frames) throws IOException {
		if (serverUri == null) {
			throw new IOException("no voice server");
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/octet-stream");
		Log.d(TAG, "post " + frames.length + " bytes");
		byte[] reply = HttpUtilities.doRequest(new URL(serverUri), frames, headers, 200, REQUEST_TIMEOUT_SEC);
		// A reply shorter than one frame header (type plus length) holds no frame, so it is
		// treated as an error.
		if (reply == null || reply.length < CHNVoiceUtil.DATA_TYPE_SIZE + CHNVoiceUtil.DATA_LENGTH_SIZE) {
			throw new IOException("no frames in voice server reply");
		}
		try {
			return CHNVoiceUtil.decode(reply);
		} catch (RuntimeException e) {
			throw new IOException("bad frames in voice server reply: " + e.getMessage());
		}
	}
}

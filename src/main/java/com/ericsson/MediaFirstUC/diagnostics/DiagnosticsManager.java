package com.ericsson.MediaFirstUC.diagnostics;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Singleton that merges platform and player diagnostics JSON into overlay text;
 * initializeDiagnosticsManager must run before any text or counters are requested.
 */
public class DiagnosticsManager {
	private Context mContext = null;
	private IDiagnostics mMediaPlayer = null;

	private PlatformDiagnosticsHelper mPlatformCounters = null;

	private static DiagnosticsManager instance = null;
	private static final String TAG = "DiagnosticsManager";

    /**
     * Lazy creation is unsynchronized, so first use from two threads can build two instances.
     */
    public static DiagnosticsManager getInstance() {
        if (instance == null) {
            instance = new DiagnosticsManager();
            
            if (instance == null) {
                Log.i(TAG, "Instance does not create!");
            }
        }

        return instance;
    }

	public void initializeDiagnosticsManager(Context context) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		mContext = context;
		mPlatformCounters = new PlatformDiagnosticsHelper(mContext);
	}

    /**
     * Only the first player registered is kept; a later one is ignored until unsetMediaPlayer
     * clears the slot.
     */
    public void setMediaPlayer(IDiagnostics mp){
		if (mMediaPlayer == null) {
			mMediaPlayer = mp;
		}
    }

    /**
     * Clears the slot whatever player is passed in.
     */
    public void unsetMediaPlayer(IDiagnostics mp){
		mMediaPlayer = null;
    }


	// Create text string with one attribute name/value pairs per line
	// for display in the diagnostics overlay
	public String getDiagnosticsText() {
		StringBuilder sb = new StringBuilder();

		// A missing platform helper (not yet initialized) surfaces here as NullPointerException
		// and yields whatever text was built so far.
		try {
			// Generate diagnostic info for the media platform
			String diagsJson = mPlatformCounters.getDiagnosticsJson(false);
			String diagsText = getDiagnosticsFromJson(diagsJson);
			sb.append(diagsText);

			if (null != mMediaPlayer) {
				// Generate diagnostic info for the media player
				diagsJson = mMediaPlayer.doGetPlayerDiagnostics();
				diagsText = getDiagnosticsFromJson(diagsJson);
				sb.append(diagsText);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	// Create text string with name/value pairs from JSON string (one attribute per line)
	// for display in the diagnostics overlay
	public String getDiagnosticsFromJson(String jsonString) throws JsonParseException {
	  	StringBuilder sb = new StringBuilder();

		if (jsonString == null){
			return "";
		}

		// Make sure it looks like JSON format, for array conversion below
		if (!jsonString.startsWith("[")) {
		  	jsonString = "[" + jsonString + "]";
		}

        // Iterate through the JSON object and copy out the name/value pairs
        JsonParser parser  = new JsonParser();
        JsonArray diagArray = parser.parse(jsonString).getAsJsonArray();
        for (int i = 0; i < diagArray.size(); i++) {
            JsonObject jObj = diagArray.get(i).getAsJsonObject();
            for (Map.Entry<String, JsonElement> jEntry : jObj.entrySet())
            {
                sb.append(jEntry.getKey()).append(" = ").append(jEntry.getValue()).append("\n");
            }

            // Add a line with a single space to signal player/platform separation
            if (i == diagArray.size() - 2) {
                sb.append(" \n");
            }
        }

		return sb.toString();
	}

	/**
	 * Detailed variant also includes neighbouring access points, extra build fields and memory
	 * stats.
	 */
	public String getPlatformCounters() {
		return mPlatformCounters.getDiagnosticsJson(true);
	}

};

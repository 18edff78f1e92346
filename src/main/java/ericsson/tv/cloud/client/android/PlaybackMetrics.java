/*
 * Accumulates playback statistics for one stream in fixed-length chunks and reports them in two
 * JSON shapes. While recording runs, a countdown timer closes the current chunk after each send
 * interval of playing time. Closing a chunk freezes its duration, stall count, bitrate changes,
 * latest error and per-bitrate seconds into a stored JSON object, and the running bitrate entry
 * carries over into the fresh chunk. getIncrementalPlaybackMetrics returns only what changed since
 * its previous call, keeping bookmarks in the shared IncrementalMetrics object, which is also the
 * lock for most mutators and both readers. getPlayoutMetrics reports how playback ended plus
 * totals over the stored chunks.
 */
package ericsson.tv.cloud.client.android;

import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects playback metrics: bitrate changes, errors, buffering, etc.
 */
class PlaybackMetrics {
	public static final String TAG = "PlaybackMetrics";

	private static final String APP_IN_BACKGROUND = "AppGoesInBackground";
	private static long SEND_INTERVAL = 10 * 60 * 1000;	// 10 minutes, in milliseconds.
	private static final String kTerminationCompleted = "Completed";
	private static final String kTerminationFailed = "Failed";
	private static final String kTerminationStopped = "Stopped";
	
	/**
	 * Captures the text between a leading "(" and the last ")" of the string; setErrorNumber
	 * writes codes in that form.
	 */
	private static final Pattern errCodeRegex = Pattern.compile("^\\((.*)\\)");

	
	// keep track of how much time left before storing the current playback metrics data.
	private long timeLeft = SEND_INTERVAL;
	
	/**
	 * Wall-clock milliseconds when the current stretch of recording began, or 0 when not
	 * recording; stopRecordingMetrics and getIncrementalPlaybackMetrics test for 0.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Latest "(code)description" string; each setErrorNumber overwrites it, and resetData leaves
	 * it in place, so it is repeated in every later chunk.
	 */
	private String error;
	private boolean hasPlayedToEnd = false;
	private boolean appInBackground = false;
	private Boolean isEventLive = false;
	private int bitrateChangedCount = 0;
	/**
	 * Milliseconds of playing time in the current chunk; the stretch since startTime is added only
	 * on stop, or estimated when read.
	 */
	private long duration = 0;
	private int bufferingCount = 0;
	/**
	 * Entries of the current chunk in order of change; only the last can have a running timer, and
	 * it survives resetData as the next chunk's first entry.
	 */
	private List<BitrateDuration> bitrates = new ArrayList<BitrateDuration>();
	private String assetId = null;
	
	private IncrementalMetrics deltaMetrics = new IncrementalMetrics(); 
	private IAdapterCallback adapterCallback;
	/**
	 * Non-null while recording; setBitRateChange uses it as the recording flag.
	 */
	private CountDownTimer sendTimer;
	
	protected PlaybackMetrics(IAdapterCallback adapterCallback, Boolean isLive, String assetId) {
		this.adapterCallback = adapterCallback;
		this.assetId = assetId;
		setEventType(isLive);
	}
	
	public void setEventType(Boolean isLive) {
		if (isLive) {
			this.isEventLive = true;
		} else {
			this.isEventLive = false;
		}
	}
	
	/**
	 * Closes the running bitrate entry and freezes its elapsed seconds into its JSON before
	 * appending the new one. The new entry's timer starts here while recording runs; otherwise it
	 * starts on the next startRecordingMetrics call.
	 */
	public void setBitRateChange(int bitRate) {
		synchronized (deltaMetrics) {
			bitrateChangedCount++;
			if (!bitrates.isEmpty()) {
				BitrateDuration bitrate = bitrates.get(bitrates.size() - 1);
				bitrate.stopTimer();
				bitrate.updateDurationField();
			}
			BitrateDuration newBitRate = new BitrateDuration(bitRate);
			bitrates.add(newBitRate);
			if (sendTimer != null) {
				newBitRate.startTimer();
			}
		}
	}
	
	public void setErrorNumber(int errorNumber, String errorDescription) {
		synchronized (deltaMetrics) {
			// Example: (404, " Not found ") gives "(404)Not found", so extractErrorCode later
			// recovers "404".
			String errDesc = errorDescription != null ? errorDescription.trim() : "";
			error = "(" + Integer.toString(errorNumber) + ")" + errDesc;
		}
	}
	
	public void incrementBufferingCount() {
		synchronized (deltaMetrics) {
			bufferingCount++;
		}
	}
	
	/**
	 * This function is supposed to be called when media starts playing.
	 */
	protected void startRecordingMetrics() {
		// Guards against a second countdown when start is called twice without a stop.
		if (sendTimer != null) {
			// Already started.
			return;
		}
		
		startTime = new Date().getTime();
		if (!bitrates.isEmpty()) {
			BitrateDuration bitrate = bitrates.get(bitrates.size() - 1);
			bitrate.startTimer();
		}
		
		// The countdown resumes from timeLeft, so a stop and start does not restart the interval;
		// onTick saves the remaining time each second for that resume.
		sendTimer = new CountDownTimer(timeLeft, 1000) {

			public void onTick(long millisUntilFinished) {
				timeLeft = millisUntilFinished;
			}
			
			public void onFinish() {
				synchronized (deltaMetrics) {
					// The timer only runs while recording and resumes where it paused, so reaching
					// zero means a full interval of playing time; that is why duration is set
					// rather than added to.
					duration = SEND_INTERVAL;
					sendPlaybackMetrics();
					startTime = new Date().getTime();
					// Cleared so the restart's already-started guard passes; resetData has already
					// put timeLeft back to the full interval.
					sendTimer = null;
					startRecordingMetrics();
				}
			}
		};
		sendTimer.start();
	}
	
	/**
	 * This function is supposed to be called when media stops playing.
	 */
	protected void stopRecordingMetrics() {
		if (startTime == 0) {
			// Not yet started.
			return;
		}
		
		synchronized (deltaMetrics) {
			if (sendTimer != null) {
				sendTimer.cancel();
				sendTimer = null;
			}
			endTime = new Date().getTime();
			// timeLeft is left as is, so the next start continues the countdown instead of
			// beginning a new interval.
			duration += (endTime - startTime);
			startTime = 0;
			if (!bitrates.isEmpty()) {
				BitrateDuration bitrate = bitrates.get(bitrates.size() - 1);
				// stopTimer only accumulates milliseconds; the entry's JSON "duration" is written
				// later by a bitrate change or a chunk close.
				bitrate.stopTimer();
			}
		}	
	}

	/**
	 * Stores the current metrics as a finished chunk and resets the counters.
	 */
	protected void sendPlaybackMetrics() {
		synchronized (deltaMetrics) {
			// Writes the running entry's seconds for this chunk into its JSON and zeroes its
			// accumulator, then restarts its timer so it keeps counting in the next chunk.
			if (!bitrates.isEmpty()) {
				BitrateDuration bitrate = bitrates.get(bitrates.size() - 1);
				bitrate.stopTimer();
				bitrate.updateDurationField();
				bitrate.startTimer();
			}
			JSONObject responseJSON = createResponseJSON();
			deltaMetrics.sentJsons.add(responseJSON);
			resetData();
		}
	}
	
	private JSONObject createResponseJSON() {
		JSONObject responseJSON = new JSONObject();
		try {
			// When error is null, org.json's put leaves no "error" key, which is why readers check
			// has("error").
			responseJSON.put("error", error);
			// Stored in whole seconds by integer division; 599999 ms becomes 599.
			responseJSON.put("duration", (duration/1000));
			responseJSON.put("bufferingCount", bufferingCount);
			responseJSON.put("bitrateChanges", bitrateChangedCount);
			JSONArray bitratesArray = new JSONArray();
			for (BitrateDuration bitrate : bitrates) {
				// Holds a copy of each entry's JSON, so an entry carried into the next chunk keeps
				// the values it had when this chunk closed.
				bitratesArray.put(new JSONObject(bitrate.bitDur.toString()));
			}
			responseJSON.put("bitRates", bitratesArray);
			responseJSON.put("assetID", this.assetId);
		} catch (JSONException e) {
			Log.e(TAG, "Cannot create JSON: " + e.getMessage());
		}
		return responseJSON;
	}
	
	/**
	 * The error string and the stored-chunk list are not touched; only the running bitrate entry
	 * is kept, as index 0 of a new list.
	 */
	private void resetData() {
		this.duration = 0;
		this.bufferingCount = 0;
		this.bitrateChangedCount = 0;
		this.timeLeft = SEND_INTERVAL;
		if (!bitrates.isEmpty()) {
			BitrateDuration bitrate = bitrates.get(bitrates.size() - 1);
			bitrates = null;
			bitrates = new ArrayList<BitrateDuration>();
			bitrates.add(bitrate);
		}
	}

	/**
	 * Tracks one bitrate's playing time: a millisecond accumulator fed by start and stop, frozen
	 * into the "bitRate"/"duration" JSON by updateDurationField.
	 */
	private class BitrateDuration {		
		JSONObject bitDur = null;
		long startTime = 0;
		long duration = 0;
		boolean isStopped = true;
		
		BitrateDuration(int bitRate) {
			bitDur = new JSONObject();
			try {
				bitDur.put("bitRate", bitRate);
			} catch (JSONException e) {
				Log.e(TAG, "JSONException: " + e.getMessage());
			}
		}
		
		/**
		 * Does nothing while already running, so repeated starts do not move startTime.
		 */
		void startTimer() {
			if (isStopped) {
				startTime = new Date().getTime();
				isStopped = false;
			}
		}
		
		/**
		 * The startTime check skips entries whose timer was never started.
		 */
		void stopTimer() {
			if (startTime != 0 && !isStopped) {
				duration += (new Date().getTime() - startTime);
				isStopped = true;
			}
		}
		
		/**
		 * After this call the accumulator restarts from zero, so each chunk's JSON for a carried
		 * entry holds only that chunk's seconds.
		 */
		void updateDurationField() {
			try {
				bitDur.put("duration", (duration / 1000));
				duration = 0;
				startTime = new Date().getTime();
			} catch (JSONException e) {
				Log.e(TAG, "JSONException: " + e.getMessage());
			}
		}	
	}
	
	/**
	 * Bookmarks for getIncrementalPlaybackMetrics plus the list of stored chunks; the instance is
	 * also the lock object.
	 */
	private class IncrementalMetrics {
		/**
		 * Index, in the chunk that was live at the previous incremental call, of the bitrate entry
		 * counted only in part; lastBitrateDurationUsed holds its seconds already counted.
		 */
		protected int bitratesUsed = 0;
		protected long lastBitrateDurationUsed = 0;
		/**
		 * Seconds and stall count of that same chunk already reported.
		 */
		protected long lastDurationUsed = 0;
		protected int lastBufferingCountUsed = 0;
		protected List<JSONObject> sentJsons = new ArrayList<JSONObject>();
		/**
		 * Number of stored chunks that existed at the previous incremental call; the chunk at this
		 * index is the one that was live then.
		 */
		protected int sentUsed = 0;
		protected List<String> errors = new ArrayList<String>();
	}	
	
	/**
	 * Example: "(12)Timeout" gives "12"; text without a leading parenthesis gives null.
	 */
	private static String extractErrorCode(String text) {
		Matcher matcher = errCodeRegex.matcher(text);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
	
	/**
	 * @return True if a new element is appended to errors.
	 */
	private static boolean appendToErrorList(String error, List<String> errors) {
		if (errors.size() == 0) {
			errors.add(error);
			return true;
		}
		
		// Filtering out errors with the same error code.
		boolean hasSameErrorCode = false;
		String errorCode = extractErrorCode(error);
		// Errors without a code are appended every time, even when identical text is already
		// present.
		if (errorCode != null) {
			for (String existingErr : errors) {
				if (errorCode.equals(extractErrorCode(existingErr))) {
					hasSameErrorCode = true;
					break;
				}
			}
		}
		if (!hasSameErrorCode) {
			errors.add(error);
			return true;
		}
		
		// Has an existing error with the same error code.
		return false;
	}
	
	/**
	 * Adds stored chunks not yet fully counted, then the live chunk, subtracting what the previous
	 * call already counted, and moves the bookmarks forward for the next call.
	 */
	public JSONObject getIncrementalPlaybackMetrics() {
	    	JSONObject jsonObj= new JSONObject();
		long durationDelta = 0;
		int bufferingDelta = 0;
		long bitratesXduration = 0;
		long durationNonLast = 0;
		
		JSONArray bitRatesProfileArray = new JSONArray();

		long currentTime = new Date().getTime();

		synchronized (deltaMetrics) {
			try {
				int i=deltaMetrics.sentUsed;
				while(i < deltaMetrics.sentJsons.size()) {
					JSONObject json = deltaMetrics.sentJsons.get(i);
					String err = json.has("error")? json.getString("error") : null;
					long duration = json.getLong("duration");
					int bufferingCount = json.getInt("bufferingCount");
					JSONArray bitRatesArray = json.getJSONArray("bitRates");
					
					if (err != null) {
						appendToErrorList(err, deltaMetrics.errors);
					}
					
					if (i == deltaMetrics.sentUsed) {
						// This chunk was partly counted by the previous call, so only the differences are used.
						if ( duration < deltaMetrics.lastDurationUsed) {
							Log.w(TAG, "internal logic error: getIncrementalPlaybackMetrics: lastDurationUsed.");
						} else {
							durationDelta = durationDelta + (duration - deltaMetrics.lastDurationUsed);	
						}

						if ( bufferingCount < deltaMetrics.lastBufferingCountUsed) {
							Log.w(TAG, "internal logic error: getIncrementalPlaybackMetrics: lastBufferingCountUsed.");
						} else {
							bufferingDelta = bufferingDelta + (bufferingCount - deltaMetrics.lastBufferingCountUsed);
						}
						
						if (bitRatesArray.length() < deltaMetrics.bitratesUsed) {
							Log.w(TAG, "internal logic error: getIncrementalPlaybackMetrics, length of bitrates = "
									+Integer.toString(bitRatesArray.length())
									+", but used last time = "+Integer.toString(deltaMetrics.bitratesUsed)+".");
						}
						
						// Entries before bitratesUsed were closed and fully counted by the
						// previous call.
						for (int j=deltaMetrics.bitratesUsed; j<bitRatesArray.length(); j++) {
							JSONObject bitrateObj = bitRatesArray.getJSONObject(j);
							int bitRate = bitrateObj.getInt("bitRate");
							long bitrateDur = bitrateObj.getLong("duration");
							if (j == deltaMetrics.bitratesUsed) {
								// Partly counted by the previous call.
								if (bitrateDur < deltaMetrics.lastBitrateDurationUsed) {
									Log.w(TAG, "internal logic error: the last used bitrate duration out of order.");
								} else {
									long lastBitrateDelta = (bitrateDur - deltaMetrics.lastBitrateDurationUsed);
									durationNonLast = durationNonLast + lastBitrateDelta;
									bitratesXduration += (bitRate * lastBitrateDelta);
								}
								
								// Skip the bit rate if it repeats the last profile entry.
								if (bitRatesProfileArray.length()==0 || bitRatesProfileArray.getInt(bitRatesProfileArray.length()-1) != bitRate) {
									bitRatesProfileArray.put(bitRate);
								}
							} else {
								// Not counted before, so no delta is used.
								durationNonLast = durationNonLast + bitrateDur;
								bitratesXduration += ( bitRate * bitrateDur);
								bitRatesProfileArray.put(bitRate);
							}
						}
						

						// Later chunks count from zero, including the carried entry, whose seconds
						// were reset when this chunk closed.
						deltaMetrics.lastDurationUsed = 0;
						deltaMetrics.lastBufferingCountUsed = 0;
						deltaMetrics.lastBitrateDurationUsed = 0;
						deltaMetrics.bitratesUsed = 0;
					} else {
						// Not counted before, so everything is included fully.
						durationDelta = durationDelta + duration;
						bufferingDelta = bufferingDelta + bufferingCount;
						for (int j=0; j<bitRatesArray.length(); j++) {
							JSONObject bitrateObj = bitRatesArray.getJSONObject(j);
							int bitRate = bitrateObj.getInt("bitRate");
							long bitrateDur = bitrateObj.getLong("duration");
							durationNonLast = durationNonLast + bitrateDur;
							bitratesXduration += ( bitRate * bitrateDur);
							if (j != 0 || bitRatesProfileArray.length()==0 || bitRatesProfileArray.getInt(bitRatesProfileArray.length()-1) != bitRate) {
								// The first entry is skipped if it repeats the last profile entry.
								bitRatesProfileArray.put(bitRate);
							}
						}
					}
					i++;
				}
				
				// Every stored chunk is now fully counted; the live chunk becomes the partly
				// counted one.
				deltaMetrics.sentUsed = deltaMetrics.sentJsons.size();
				
				if (error != null) {
					appendToErrorList(error, deltaMetrics.errors);
				}
				
				// Duration of the current chunk, in seconds.
				long durationLast;
				// Example: 30000 ms stored plus 12500 ms since startTime gives (30000 + 12500) /
				// 1000 = 42 seconds.
				if (startTime > 0) {
					durationLast = (duration + currentTime - startTime) / 1000;
				} else {
					durationLast = duration / 1000;
				}
				
				if (durationLast < deltaMetrics.lastDurationUsed) {
					Log.w(TAG, "internal error (getIncrementalPlaybackMetrics): lastDurationUsed is out of order.");
				} else {
					durationDelta = durationDelta + (durationLast - deltaMetrics.lastDurationUsed);
				}
				if (bufferingCount < deltaMetrics.lastBufferingCountUsed) {
					Log.w(TAG, "internal error (getIncrementalPlaybackMetrics): lastBufferingCountUsed is out of order.");
				} else {
					bufferingDelta = bufferingDelta + (bufferingCount - deltaMetrics.lastBufferingCountUsed);
				}
				deltaMetrics.lastDurationUsed = durationLast;
				deltaMetrics.lastBufferingCountUsed = bufferingCount;

				// Some bitrate:duration objects not taken into account yet.
				for (int index = deltaMetrics.bitratesUsed; index < bitrates.size(); index++) {
					boolean isFirstBitrate = (index == deltaMetrics.bitratesUsed);
					boolean isLastBitrate = (index == bitrates.size() - 1);
					long bitrateDur;
					// Non-last entries were closed by a bitrate change, so their JSON "duration"
					// is set; the last entry's time is read from its accumulator instead.
					if (!isLastBitrate) {
						bitrateDur = bitrates.get(index).bitDur.getLong("duration");
					} else if (bitrates.get(index).isStopped){
						// If isStopped, the duration is not running.
						bitrateDur = bitrates.get(index).duration/1000;
					} else {
						// Recording, the duration field is not updated.
						bitrateDur = (bitrates.get(index).duration + currentTime - bitrates.get(index).startTime)/1000;
					}
					int bitRate = bitrates.get(index).bitDur.getInt("bitRate");
					if (!isFirstBitrate) {
						bitratesXduration += ( bitRate * bitrateDur);
						durationNonLast += bitrateDur;
					} else {
						// Example: the previous call counted 20 s of the running entry; it now
						// shows 35 s, so only 15 s are added.
						if (bitrateDur < deltaMetrics.lastBitrateDurationUsed) {
							Log.w(TAG,"internal logic error: the last used bitrate duration out of order.");
						} else {
							long lastBitrateDelta = (bitrateDur - deltaMetrics.lastBitrateDurationUsed);
							bitratesXduration += ( bitRate * lastBitrateDelta);
							durationNonLast = durationNonLast + lastBitrateDelta;
						}
					}
					if (isLastBitrate) {
						deltaMetrics.lastBitrateDurationUsed = bitrateDur;
					}
					if (!isFirstBitrate || bitRatesProfileArray.length()==0 || bitRatesProfileArray.getInt(bitRatesProfileArray.length()-1) != bitRate) {
						bitRatesProfileArray.put(bitRate);
					}
				}
				// The last live entry may keep playing, so it is the partly counted one next time;
				// with no entries the index stays 0.
				deltaMetrics.bitratesUsed = Math.max(bitrates.size() - 1, 0);
				
				if (durationDelta != 0) {
					double avgBitrate = -1.0;
					if (durationNonLast > 0) {
						// Time-weighted mean: 10 s at 1000 and 30 s at 3000 give 100000 / 40 =
						// 2500.000; Locale.US keeps "." as the decimal mark so parseDouble accepts
						// it.
						String avgBitrateStr = String.format(Locale.US,"%.3f", (double) bitratesXduration / durationNonLast);
						Log.w(TAG, "Reformated bitrate: "+ avgBitrateStr);
						avgBitrate = Double.parseDouble(avgBitrateStr);
					}
					JSONArray durationsArray = new JSONArray();
					durationsArray.put(durationDelta);
					jsonObj.put("durationsWatched",durationsArray);
					jsonObj.put("playbackStalls",bufferingDelta);
					jsonObj.put("bitrateProfiles",bitRatesProfileArray);
					jsonObj.put("averageBitrate", avgBitrate);
					jsonObj.put("bufferFillTimes", JSONObject.NULL);
					jsonObj.put("decodedVideoFrames", JSONObject.NULL);
					jsonObj.put("droppedVideoFrames", JSONObject.NULL);
					jsonObj.put("presentedVideoFrames", JSONObject.NULL);
					jsonObj.put("videoRenderQuality", JSONObject.NULL);
					jsonObj.put("audioVideoSyncErrors", JSONObject.NULL);
					jsonObj.put("DRMErrors", JSONObject.NULL);
					jsonObj.put("bytesTransferred", JSONObject.NULL);
					jsonObj.put("transferDuration", JSONObject.NULL);
					jsonObj.put("playbackStartOffsets", JSONObject.NULL);
				} else {
					// The bookmarks above are still moved forward in this case.
					Log.w(TAG, "getIncrementalPlaybackMetrics called while duration is 0.");
					jsonObj.put("reason","Watched duration is 0");
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSONObject.put throws in getIncrementalPlaybackMetrics, "+e.getMessage()+".");
			}
		}
		return jsonObj;
	}

	public void playerHasPlayedToEnd() {
		this.hasPlayedToEnd = true;
	}

	public void onAppPause() {
		this.appInBackground = true;
	}

	public void onAppResume() {
		this.appInBackground = false;
	}

	/**
	 * Reports a termination reason and totals; the live chunk is not included, only chunks already
	 * stored.
	 */
	public JSONObject getPlayoutMetrics() {
		JSONObject jsonObj = new JSONObject();
		long duration = 0;
		int stoplCount = 0;
		JSONArray bitRatesProfileArray = new JSONArray();
		
		synchronized (deltaMetrics) {
			try {
				if (error != null) {
					appendToErrorList(error, deltaMetrics.errors);
				}
				// update termination status
				if (this.hasPlayedToEnd) {
					jsonObj.put("termination",kTerminationCompleted);
				} else if (this.appInBackground) {
					jsonObj.put("termination",APP_IN_BACKGROUND);
				} else if (deltaMetrics.errors.size() > 0) {
					String errorString = deltaMetrics.errors.get(0);
					for (int i = 1; i < deltaMetrics.errors.size(); i++) {
						String newError = deltaMetrics.errors.get(i);
						// One trailing ",", ".", ";" or "?" is dropped before joining, so
						// "(5)Timeout." and "(7)Bad data" give "(5)Timeout;(7)Bad data".
						char lastChar = errorString.charAt(errorString.length()-1);
						if (lastChar == ',' || lastChar == '.' || lastChar == ';' || lastChar == '?') {
							errorString = errorString.substring(0, errorString.length() - 1);
						}
						errorString = errorString + ";" + newError;
					}
					jsonObj.put("termination",kTerminationFailed+" "+errorString);
				} else {
					jsonObj.put("termination",kTerminationStopped);
				}
				int bitRate = -1;
				Log.i(TAG, "Number of playbackMetrics data sent out by the old protocol = " + Integer.toString(deltaMetrics.sentJsons.size()));
				for (JSONObject json : deltaMetrics.sentJsons) {
					duration += json.getLong("duration");
					stoplCount += json.getInt("bufferingCount");
					JSONArray bitRateArray = json.getJSONArray("bitRates");
					for(int index=0; index<bitRateArray.length(); index++){
						JSONObject bitRateObj = bitRateArray.getJSONObject(index);
						int nextBitRate = bitRateObj.getInt("bitRate");
						// Consecutive repeats collapse across chunk boundaries, so a carried entry
						// is listed once.
						if (nextBitRate != bitRate) {
							bitRate = nextBitRate;
							bitRatesProfileArray.put(bitRate);
						}
					}
				}
				// Sum of the stored chunks' durations, in seconds.
				jsonObj.put("durationWatched",duration);
				jsonObj.put("playbackStalls", stoplCount);
				jsonObj.put("bitrateProfiles", bitRatesProfileArray);
				
				// Not collected.
				jsonObj.put("stopPlayPosition", JSONObject.NULL);
				jsonObj.put("startPlayPosition", JSONObject.NULL);
				jsonObj.put("bytesTransferred", JSONObject.NULL);
				jsonObj.put("transferDuration", JSONObject.NULL);
				jsonObj.put("droppedVideoFrames", JSONObject.NULL);
			} catch (JSONException e) {
				Log.e(TAG, "JSONObject.put throws in getPlayoutkMetrics, "+e.getMessage()+".");
			}
		}
		return jsonObj;
	}
}

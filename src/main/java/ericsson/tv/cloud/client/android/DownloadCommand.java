/*
 * Turns one bridge command from the web layer into a call on DownloadService and reports the
 * outcome as JSON. The run method switches on the command name, reads the request parameters it
 * needs, calls the service and records success and any payload in cmdReturn. That result string is
 * then passed to ReturnFromMainThread. Each instance carries one command, and run is its single
 * entry point.
 */
package ericsson.tv.cloud.client.android;

import android.util.Log;

import ericsson.tv.cloud.client.android.service.DownloadService;

import org.json.JSONObject;

public class DownloadCommand extends BridgeCommand implements Runnable {

	private static final String TAG = "Download";

	/**
	 * Holds parsed request values for the current run only; each case overwrites just the fields
	 * it reads, so values from other commands are never consulted.
	 */
	private String assetId;
	private String mediaId;
	private String currentHostId;
	private String currentOwnerId;
	private String cdnURL;
	private String audioTrack;
	private String appToken;
	private String downloadBandWidth;
	private String mediaInfo;
	private IWebBrowser mWebBrowser = null;
	private DownloadService mService = null;

	/**
	 * TAG is passed up as the command's log name, and every case in run delegates to the given
	 * service.
	 */
	public DownloadCommand(DownloadService service, IWebBrowser webBrowser, String command, JSONObject params, JSONObject cr) {
		super(TAG, webBrowser, command, params, cr);
		mWebBrowser = webBrowser;
		mService = service;
	}

	@Override
	public void run() {

		// Failure is recorded first, so the default branch and any path that never sets its own
		// result still report success false.
		setReturnSuccess(cmdReturn, false);

		switch(cmd) {
			case DownloadConstants.COMMAND_START_DOWNLOAD: {
				boolean result = false;
				assetId = getStringValueFromParams(DownloadConstants.KEY_ASSET_ID);
				mediaId = getStringValueFromParams(DownloadConstants.KEY_MEDIA_ID);
				currentOwnerId = getStringValueFromParams(DownloadConstants.KEY_OWNER_ID);
				currentHostId = getStringValueFromParams(DownloadConstants.KEY_HOST_ID);
				cdnURL = getStringValueFromParams(DownloadConstants.KEY_CDN_URL);
				// Read with optString rather than getStringValueFromParams, so a missing
				// audioTrack arrives as an empty string instead of null.
				audioTrack = params.optString(DownloadConstants.KEY_AUDIO_TRACK);
				appToken = getStringValueFromParams(DownloadConstants.KEY_APP_TOKEN);
				downloadBandWidth = getStringValueFromParams(DownloadConstants.KEY_BANDWIDTH);
				mediaInfo = getStringValueFromParams(DownloadConstants.KEY_MEDIA_INFO);

				// The app token is masked as "***" whenever present; cdnURL and mediaInfo are not
				// logged.
				Log.d(TAG, "startDownload: assetID: " + assetId + " mediaId: " + mediaId + " ownerId: " + currentOwnerId + " hostId: " + currentHostId + " audioTrack: " + audioTrack + "appToken: " + (appToken == null ? "null" : "***") + " maxPlaybackBandwidth: " + downloadBandWidth);
				// cdnURL, appToken and bandwidth may be null, audioTrack empty (its column is NOT NULL);
				// the other five are required. Empty strings pass this check, unlike the single-asset
				// commands below.
				if (assetId != null && mediaId != null  && currentHostId != null && currentOwnerId != null && mediaInfo != null) {
				// The owner id is stored on the service only after validation passes, and before
				// the download is queued.
				mService.setOwnerId(currentOwnerId);// Just set the ownerId
					result = mService.queueDownload(assetId, mediaId , currentOwnerId, currentHostId, cdnURL, audioTrack, appToken,downloadBandWidth, mediaInfo);
				}
				else {	
					Log.d(TAG, "Invalid Param's Can't initiate the Download");
					result = false;
				}
				setReturnSuccess(cmdReturn, result);
				break;
			}
			case DownloadConstants.COMMAND_PAUSE_DOWNLOAD: {
				boolean result = false;
				assetId = getStringValueFromParams(DownloadConstants.KEY_ASSET_ID);

				Log.d(TAG, "pauseDownload: assetID: " + assetId);
				if (assetId == null || assetId.isEmpty()) {
					result = false;
				} 
				else {
					result = mService.pauseDownload(assetId);
				}

				setReturnSuccess(cmdReturn, result);
				break;
			}
			case DownloadConstants.COMMAND_RESUME_DOWNLOAD: {
				boolean result = false;
				assetId = getStringValueFromParams(DownloadConstants.KEY_ASSET_ID);

				Log.d(TAG, "resumeDownload: assetID: " + assetId);
				if (assetId == null || assetId.isEmpty()) {
					result = false;
				}
				else {
					result = mService.resumeDownload(assetId);
				}

				setReturnSuccess(cmdReturn, result);
				break;
			}
			case DownloadConstants.COMMAND_CANCEL_DOWNLOAD: {
				boolean result = false;
				assetId = getStringValueFromParams(DownloadConstants.KEY_ASSET_ID);
				// The flag is passed to the service unchanged; when the request omits it, the
				// entry is removed.
				boolean removeDBEntry = getBooleanValueFromParams(DownloadConstants.KEY_REMOVE_DB_ENTRY, true /* provide default true */);

				Log.d(TAG, "cancelDownload: assetID: " + assetId + " removeDBEntry ?: " + removeDBEntry);
				if (assetId == null || assetId.isEmpty()) {
					result = false;
				}
				else {
					result = mService.cancelDownload(assetId, removeDBEntry);
				}

				setReturnSuccess(cmdReturn, result);
				break;
			}
			case DownloadConstants.COMMAND_DELETE_DOWNLOAD: {
				boolean result = false;
				assetId = getStringValueFromParams(DownloadConstants.KEY_ASSET_ID);
				boolean removeDBEntry = getBooleanValueFromParams(DownloadConstants.KEY_REMOVE_DB_ENTRY, true /* provide default true */);

				Log.d(TAG, "deleteDownload: assetID: " + assetId + " removeDBEntry ?: " + removeDBEntry);
				if (assetId == null || assetId.isEmpty()) {
					result = false;
				}
				else {
					result = mService.deleteDownload(assetId, removeDBEntry);
				}

				setReturnSuccess(cmdReturn, result);
				break;
			}
			// Needs no asset id; the result comes straight from the service.
			case DownloadConstants.COMMAND_DELETE_ALL_DOWNLOADS: {
				boolean removeDBEntries = getBooleanValueFromParams(DownloadConstants.KEY_REMOVE_DB_ENTRIES, true /* provide default true */);

				Log.d(TAG, "deleteAllDownloads removeDBEntries ?: " + removeDBEntries);
				boolean result = mService.deleteAllDownloads(removeDBEntries);

				setReturnSuccess(cmdReturn, result);
				break;
			}
			case DownloadConstants.COMMAND_GET_DOWNLOAD_STATUS: {
				boolean result = false;
				assetId = getStringValueFromParams(DownloadConstants.KEY_ASSET_ID);

				Log.d(TAG, "getDownloadStatus: assetID: " + assetId);
				// Only null is rejected here, so an empty assetId still reaches
				// getDownloadStatusJSON and the call reports success.
				if (assetId == null) {
					result = false;
				}
				else {
					setValue(cmdReturn, DownloadConstants.KEY_DOWNLOAD_STATUS, mService.getDownloadStatusJSON(assetId));
					result = true;
				}

				setReturnSuccess(cmdReturn, result);
				break;
			}
			// Success is reported without condition; whatever the service returns becomes the
			// downloadInfo payload.
			case DownloadConstants.COMMAND_GET_DOWNLOADS_LIST: {
				Log.d(TAG, "getDownloadsList: ");

				setValue(cmdReturn, DownloadConstants.KEY_DOWNLOAD_INFO, mService.getDownloadsList());
				setReturnSuccess(cmdReturn, true);
				break;
			}
			case DownloadConstants.COMMAND_GET_DOWNLOAD_INFO: {
				assetId = getStringValueFromParams(DownloadConstants.KEY_ASSET_ID);

				Log.d(TAG, "getDownloadInfo: assetID: " + assetId);
				if (assetId != null && !assetId.isEmpty()) {
					setValue(cmdReturn, DownloadConstants.KEY_DOWNLOAD_INFO, mService.getDownloadInfo(assetId));
					setReturnSuccess(cmdReturn, true);
				}
				else {
					setReturnSuccess(cmdReturn, false);
				}

				break;
			}
			case DownloadConstants.COMMAND_GET_STORAGE_INFO: {
				Log.d(TAG, "getStorageInfo: ");

				setValue(cmdReturn, DownloadConstants.KEY_STORAGE_INFO, mService.getStorageInfo());
				setReturnSuccess(cmdReturn, true);
				break;
			}
			// Both callback names share one path, and cmd itself is the event key given to
			// subscribeEvent; the callback name is not checked and may be null.
			case DownloadConstants.CALLBACK_ON_STATE_CHANGED:
			case DownloadConstants.CALLBACK_ON_PROGRESS_CHANGED: {
				String callbackFunc = getStringValueFromParams(DownloadConstants.KEY_CALLBACK);
				Log.d(TAG, "Register the callback : "+ callbackFunc);

				mService.subscribeEvent(cmd, callbackFunc);
				setReturnSuccess(cmdReturn, true);
				break;
			}
			default:
                Log.d(TAG, "FIXME: Invalid Bridge Command Received !.. cmd: " + cmd);
		}

		// The result is serialized with toString and handed back through ReturnFromMainThread.
		if (cmdReturn != null) {
			ReturnFromMainThread(cmdReturn.toString());
		}
	}
}

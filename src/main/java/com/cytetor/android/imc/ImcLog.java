/*
 * Connects app logging to native logging. The constructor keeps a Context and has native code
 * create its logger object. createLogFilePath chooses an external or an internal directory for log
 * files, and the static wrappers pass each message straight to a native call.
 */
package com.cytetor.android.imc;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ImcLog {

	private Context context;

	public ImcLog(final Context context) {
		this.context = context;
		createLoggerObject();
	}

	/**
	 * Uses the external path when the external storage directory exists, and otherwise the
	 * internal file-stream path. It only returns the path and creates nothing.
	 */
	public String createLogFilePath() {
		String path;
		if (haveMntSDCard()) {
			// use external storage
			path = ImcConstants.LOG_PATH + context.getPackageName();
		} else {
			// use internal data storage
			path = context.getFileStreamPath("").getAbsolutePath();
		}

		return path;
	}

	/**
	 * Check if there is a mount point
	 * 
	 * @return true if a external storage card is accessible
	 */
	private boolean haveMntSDCard() {
		// Checks only that the directory exists, not whether it is mounted or writable.
		File ext = new File(Environment.getExternalStorageDirectory().getPath());
		return ext.exists();
	}

	private native void createLoggerObject();

	public static native void umcCreateLogger(final String logFolder);

	public static native void UMCLogError(long instance, final String area, final String message,
			final String filename);

	public static native void UMCLogInfo(long instance, final String area, final String message,
			final String filename);

	public static native void UMCLogDebug(long instance, final String area, final String message,
			final String filename);

	public static void logError(final long instance, final String tag, final String message, final String filename) {
		UMCLogError(instance, tag, message, filename);
	}

	public static void logDebug(final long instance, final String tag, final String message,
			final String filename) {
		UMCLogDebug(instance, tag, message, filename);
	}

	public static void logInfo(final long instance, final String tag, final String message,
			final String filename) {
		UMCLogInfo(instance, tag, message, filename);
	}
}

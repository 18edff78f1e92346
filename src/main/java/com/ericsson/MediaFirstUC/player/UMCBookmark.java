package com.ericsson.MediaFirstUC.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.ericsson.MediaFirstUC.core.Helper;

import java.util.Map;

/**
 * Bookmarks live in one private preferences file, keyed by the caller's key, with the value being
 * an int position.
 */
public class UMCBookmark {

	private static final String TAG = "UMCBookmark";
	private final String PREFS_NAME_BOOKMARK = "IVP_BOOK_MARK";
	
	public UMCBookmark(){}

	/**
	 * Stores the current position of the playing track. The Bookmark is stored
	 * into the Shared Preferences
	 */

	public void writeBookmark(String key, int bookMarkPosition) {
		Context context = Helper.getContext();
		if (context != null) {
			// Mode 0 is Context.MODE_PRIVATE. If there is no context the write is silently
			// dropped.
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME_BOOKMARK, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, bookMarkPosition);
			editor.apply();
		}

	}

	/**
	 * Returns the current position of the playing track. The Bookmark is read
	 * from the Shared Preferences
	 */

	public int readBookmark(String key) {
		// A missing context and a missing key both yield 0, so callers cannot tell "never stored"
		// from "position 0".
		int storedBookMarkPosition = 0;
		Context context = Helper.getContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME_BOOKMARK, 0);
			storedBookMarkPosition = settings.getInt(key, 0);
			return storedBookMarkPosition;
		} else {
			return storedBookMarkPosition;
		}
	}

	/**
     * Read bookmark data set from shared preference
     * and prepare for processing
     * Invoke jni native method to process bookmark data usingUMC
     */
	public void readAllBookmarks(long playerId) {
		Context context = Helper.getContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME_BOOKMARK, 0);
			// Every entry in this file is cast to int below. Storing any non-Integer value under
			// the same preferences name would throw ClassCastException here.
			Map<String, ?> allBookmarks = settings.getAll();
			for (Map.Entry<String, ?> e : allBookmarks.entrySet()) {
				// Native code gets each entry once. On an empty file nothing is called.
				umcPrepareBookMarkData(playerId, e.getKey(), (int) e.getValue());
			}
		}
	}

	/**
	 * Deletes the bookmarks stored locally in SharedPreferences
	 */

	public void deleteBookmarkStorage() {
		Context context = Helper.getContext();
		if (context != null) {
			SharedPreferences sharedPrefBookMark = context
					.getSharedPreferences(PREFS_NAME_BOOKMARK, 0);
			SharedPreferences.Editor prefsEditorBookMark = sharedPrefBookMark.edit();
			// Only keys present now are removed. This has the same effect as clear() on this file.
			Map<String, ?> allBookmarks = sharedPrefBookMark.getAll();

			for (Map.Entry<String, ?> e : allBookmarks.entrySet()) {
				prefsEditorBookMark.remove(e.getKey());
			}

			// apply() commits asynchronously, so a read right after may still run against the
			// in-memory copy.
			prefsEditorBookMark.apply();
		}
	}

    /**
     * Hands a stored bookmark to native code
     */
    private native void umcPrepareBookMarkData(long playerId, String assetId, int storedBookMarkPosition);

}

/*
 * Moves xwalk web storage into the folder layout the system WebView reads, and deletes the xwalk
 * folder only after a complete move. migrateStorageIfNeeded looks for app_xwalkcore/Default first
 * in the internal data directory, then in the external files directory. It then calls
 * migrateXwalkStorage with a destination under the same base and deletes app_xwalkcore only when
 * that call reports success.
 */
package com.ericsson.MediaFirstUC.web;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class XwalkMigration
{
	public static final String TAG = "XwalkMigration";


	private static String XWalkRootPath = "app_xwalkcore";
	private static String XwalkDefaultPath = XWalkRootPath + "/Default";
	private static String localStoragePath = "Local Storage";
	private static String legacyLocalStoragePath = "localstorage";
	private static String webviewPath = "app_webview";
	private static String legacyWebviewPath = "app_database";
	private static String[] webViewFolders =
	{
		"Cache",
		"Cookies",
		"Cookies-journal",
		"IndexedDB",
		"databases"
	};

	public static boolean migrateStorageIfNeeded(Activity context)
	{
		boolean migrationHappened = false;

		// From API 19 the Cache, Cookies, IndexedDB and database folders move too; older levels
		// move local storage only, under the name "localstorage".
		boolean useWebviewFolder = Build.VERSION.SDK_INT >= 19;
		File xwalkFolder = null;
		String dataDir = context.getApplicationInfo().dataDir;
		// External storage may be unavailable, in which case only internal data is checked.
		File externalFilesDir = context.getExternalFilesDir(null);
		String externalDir = externalFilesDir != null ? externalFilesDir.getPath() : null;
		xwalkFolder = new File(dataDir, XwalkDefaultPath);
		if (!xwalkFolder.exists())
		{
			// A null externalDir produces a relative path, so the null check below rejects it.
			xwalkFolder = new File(externalDir, XwalkDefaultPath);
			if (externalDir == null || !xwalkFolder.exists())
			{
				xwalkFolder = null;
			}
		}
		else
		{
			// The base that holds xwalk data is also used for the destination and the deletion, so
			// an internal find switches the base to dataDir.
			externalDir = dataDir;
		}
		try
		{
			if (xwalkFolder != null)
			{
				Log.d(TAG, "Found Xwalk storage at " + xwalkFolder.getPath());
				migrationHappened = migrateXwalkStorage(
					xwalkFolder.getPath(),
					(new File(externalDir, useWebviewFolder ? webviewPath : legacyWebviewPath)).getPath(),
					useWebviewFolder);
				if (migrationHappened)
				{
					deleteRecursive(new File(externalDir, XWalkRootPath));
				}
			}
		}
		catch (NullPointerException e)
		{
			// A NullPointerException is logged and reported as no migration.
			Log.d(TAG, "Migration failed", e);
		}
		return migrationHappened;
	}

	/**
	 * Children are deleted first because a directory must be empty before it can be deleted.
	 */
	private static void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Returns true only if at least one item moved and no existing item failed to move; with
	 * nothing found it returns false, so nothing is deleted.
	 */
	private static boolean migrateXwalkStorage(String sourcePath, String destPath, boolean useWebviewFolder) throws IllegalStateException
	{
		boolean migrationPerformed = false;
		boolean allMoved = true;
		// The destination must exist before renameTo can place items in it.
		new File(destPath).mkdirs();

		File localStorageFile = new File(sourcePath, localStoragePath);
		if (localStorageFile.exists())
		{
			File movedFile = new File(destPath, useWebviewFolder ? localStoragePath : legacyLocalStoragePath);
			// A failed move is not counted as migrated, so the source is kept.
			if (localStorageFile.renameTo(movedFile))
			{
				Log.d(TAG, "xwalk local storage migrated from " + localStorageFile.getPath() + " to " + movedFile.getPath());
				migrationPerformed = true;
			}
			else
			{
				allMoved = false;
			}
		}

		if (useWebviewFolder)
		{
			for (String folder : webViewFolders)
			{
				File folderFile = new File(sourcePath, folder);
				if (folderFile.exists())
				{
					File movedFile = new File(destPath, folder);
					if (folderFile.renameTo(movedFile))
					{
						Log.d(TAG, "xwalk folder migrated from " + folderFile.getPath() + " to " + movedFile.getPath());
						migrationPerformed = true;
					}
					else
					{
						allMoved = false;
					}
				}
			}
		}
		return migrationPerformed && allMoved;
	}
}

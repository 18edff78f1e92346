package ericsson.tv.cloud.client.android;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class XwalkMigration {
    public static final String TAG = "XwalkMigration";

    /**
     * Paths are relative to either the app data dir or the external files dir, whichever holds
     * Xwalk data.
     */
    private static String XWalkRootPath = "app_xwalkcore";
    private static String XwalkDefaultPath = "app_xwalkcore/Default";
    private static String legacyLocalStoragePath = "localstorage";
    private static String legacyWebviewPath = "app_database";
    private static String localStoragePath = "Local Storage";
    private static String webviewPath = "app_webview";

    private static String[] webViewFolders = new String[] {
            "Cache",
            "Cookies",
            "Cookies-journal",
            "IndexedDB",
            "databases"
    };

    /**
     * Check for Xwalk storage in the app private directory, falling back to the
     * external files directory, and if any migrate the data into the WebView
     * directory next to it. If data was migrated then the Xwalk data directory
     * will be deleted.
     *
     * @param activity not backed with xwalk
     * @return true if Xwalk storage was migrated
     */
    public static boolean migrateStorageIfNeeded(Activity activity) {
        // true on KitKat and later
        boolean inTargetVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // migrated if xwalk data was found and successfully migrated
        // check for xwalk data in private dir, fallback to the external files dir
        String migrateFrom = null;
        boolean migrated = false;
        File externalFilesDir = activity.getExternalFilesDir(null);
        String privateDir = activity.getApplicationInfo().dataDir,
                externalDir = externalFilesDir != null ? externalFilesDir.getPath() : null;
        // directory in which the data is found and migrated
        String migrateRoot = externalDir;
        File migrateFromFile = new File(privateDir, XwalkDefaultPath);
        if (migrateFromFile.exists()) {
            migrateFrom = migrateFromFile.getPath(); // private
            // Data found in the private dir is migrated inside it; otherwise migrateRoot stays the
            // external dir.
            migrateRoot = privateDir;
        } else if (externalDir != null) {
            // otherwise look for xwalk data in the external dir
            migrateFromFile = new File(externalDir, XwalkDefaultPath);
            if (migrateFromFile.exists()) {
                migrateFrom = migrateFromFile.getPath(); // external
            }
        }
        if (migrateFrom != null) {
            try {
                Log.d(TAG, "Found Xwalk storage at " + migrateFrom);
                File migrateToFile = new File(migrateRoot, inTargetVersion ? webviewPath : legacyWebviewPath);
                migrated = migrateXwalkStorage(migrateFrom, migrateToFile.getPath(), inTargetVersion);
                // Xwalk data is deleted only after at least one item was moved and no move
                // failed.
                if (migrated) { deleteRecursive(new File(migrateRoot, XWalkRootPath)); }
            } catch (NullPointerException e) {
                Log.d(TAG, "Migration failed", e);
            }
        }
        return migrated;
    }

    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null on an I/O error, which throws NullPointerException; the
            // caller's catch covers that case.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Xwalk data migrations: 1. local storage > legacy webview dir 2. local storage and other folders > current webview dir
     *
     * @param inNewVersion true if the current Webview directory structure is used
     * @return true if data was migrated
     */
    private static boolean migrateXwalkStorage(String from, String to, boolean inNewVersion) throws IllegalStateException {
        boolean migrated = false;
        boolean failed = false;
        new File(to).mkdirs();
        File migrateFromTransit = new File(from, localStoragePath);
        if (migrateFromTransit.exists()) {
            // Before KitKat local storage goes under the legacy "localstorage" name inside
            // app_database; the other folders are not moved there.
            File migrateToTransit = new File(to, inNewVersion ? localStoragePath : legacyLocalStoragePath);
            if (migrateFromTransit.renameTo(migrateToTransit)) {
                Log.d(TAG, "xwalk local storage migrated from " + migrateFromTransit.getPath() + " to " + migrateToTransit.getPath());
                migrated = true;
            } else {
                failed = true;
            }
        }

        // the remaining folders are only moved for the current Webview directory structure
        if (inNewVersion) {
            String targetFolder;
            // Each listed folder is moved only if present, so a partial Xwalk directory still
            // migrates what exists.
            for (int i = 0, n = webViewFolders.length; i < n; i++) {
                targetFolder = webViewFolders[i];
                migrateFromTransit = new File(from, targetFolder);
                if (migrateFromTransit.exists()) {
                    File migrateToTransit = new File(to, targetFolder);
                    if (migrateFromTransit.renameTo(migrateToTransit)) {
                        Log.d(TAG, "xwalk folder migrated from " + migrateFromTransit.getPath() + " to " + migrateToTransit.getPath());
                        migrated = true;
                    } else {
                        failed = true;
                    }
                }
            }
        }

        return migrated && !failed;
    }
}

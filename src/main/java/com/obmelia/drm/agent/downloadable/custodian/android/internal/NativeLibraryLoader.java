/*
 * Loads one native library from a list of candidate file names, and finds the app's data and
 * native library directories. loadLibraries gets a directory from getNativeLibraryDirectory and
 * tries each candidate there by absolute path. If that fails, tryLoadLibrary tries the platform
 * directory and then System.loadLibrary. Both directory getters cache their first successful
 * result and return paths that end in "/". Failures are raised as CustodianException with
 * NOT_FOUND or INVALID_STATE.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.Checks;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the DRM agent native libraries and resolves the application directories.
 *
 */
public final class NativeLibraryLoader {

    /**
     * Holds the file names that loaded; only true is ever stored, and the map is used only inside
     * the synchronized loadLibraries.
     */
    private Map<String,Boolean> loadedLibraries = new HashMap<>();

    /**
     * Result of getNativeLibraryDirectory; it stays null until the first successful call, and
     * later calls skip the lookup.
     */
    private String nativeLibraryDirectory;
    
    /**
     * Result of getDataDirectory, cached the same way.
     */
    private String dataDirectory;

    /**
     * Returns true if either load attempt succeeds; it catches every Throwable and never throws.
     */
    private static boolean tryLoadLibrary(boolean fail,
            String platformLibraryDir,
            String libFileName) {

        // First, try loading the library file from the given directory
        boolean loaded = false;
        // The directory and name are joined by plain concatenation, so the directory must end with
        // a separator.
        File libraryFile = new File(platformLibraryDir + libFileName);
        try {
            loadLibraryFile(libraryFile);
            loaded = true;
        } catch (Throwable t) {
            // Second, try loading library through System.loadLibrary()
            try {
                // Drops the first and last three characters to get the short name, e.g.
                // "libdrm.so" (9 chars) gives substring(3, 6) = "drm". A name shorter than six
                // characters makes substring throw, which ends in false.
                System.loadLibrary(libFileName.substring(3, libFileName.length() - 3));
                loaded = true;
            } catch (Throwable t2) {
                loaded = false;
            }
        }

        return loaded;
    }

    /**
     * Stops at the first candidate that loads, so the names are alternatives, not a set that must
     * all load. An empty list throws, because loaded stays false.
     */
    final synchronized void loadLibraries(Context androidContext, boolean fail, String... libFileNames) {

        // If any one candidate has already loaded, the whole call returns at once.
        for (String libFileName : libFileNames) {
            Boolean libraryLoaded = loadedLibraries.get(libFileName);
            if (libraryLoaded != null && libraryLoaded) {
                return;
            }
        }
        
        String appLibraryDir;

        try {
            appLibraryDir = getNativeLibraryDirectory(androidContext);
        } catch (Exception e) {
            // Any failure to find the app directory, a CustodianException included, falls back to
            // the platform directory.
            appLibraryDir = "/system/lib/";
        }

        boolean loaded = false;
        for (String libFileName : libFileNames) {
            File lib = new File(appLibraryDir, libFileName);
            // A candidate that is not in the app directory is tried only through the platform
            // directory and System.loadLibrary.
            if (!lib.exists()) {
                // Not in the application library directory, try the platform one
                loaded = tryLoadLibrary(fail, "/system/lib/", libFileName);
                if (loaded) {
                    loadedLibraries.put(libFileName, true);
                    break;
                }
            } else {
                try {
                    loadLibraryFile(lib);
                    loaded = true;
                } catch (Throwable t) {
                    // The file exists but would not load, so the same platform fallback is tried.
                    loaded = tryLoadLibrary(fail, "/system/lib/", libFileName);
                }

                if (loaded) {
                    loadedLibraries.put(libFileName, true);
                    break;
                }
            }
        }
        
        if (!loaded) {
            throw new CustodianException("Could not load native library", CustodianError.INVALID_STATE);
        }
    }


    /**
     * Checks existence, then readability, so each case gets its own error. Any Error from
     * System.load, such as a link failure, is wrapped with its cause kept.
     */
    private static void loadLibraryFile(File fileToLoad) {
        if (!fileToLoad.exists()) {
            throw new CustodianException("Native library not found: " + fileToLoad, CustodianError.NOT_FOUND);
        }
        if (!fileToLoad.canRead()) {
            throw new CustodianException("Native library can not be read: " + fileToLoad, CustodianError.INVALID_STATE);
        }
        try {
            System.load(fileToLoad.getAbsolutePath());
        } catch (Error e) {
            throw new CustodianException("Error occurred while loading native library: " + e.getMessage(), CustodianError.INVALID_STATE, e);
        }
    }

    /**
     * Tries the dataDir field of ApplicationInfo by reflection first, then the parent of
     * getFilesDir. The result must exist and be readable.
     */
    final String getDataDirectory(Context androidContext) {
        if (dataDirectory != null) {
            return dataDirectory;
        }

        Checks.checkNotNull(androidContext);

        String appDataDir = null;
        try {
            // First, attempt using reflection to resolve the application directory
            appDataDir = (String) (ApplicationInfo.class.getField("dataDir")).get(androidContext.getApplicationInfo());
        } catch (Exception e) {
            // Reached only when the reflective read throws; a null field value with no exception
            // skips this and throws below.
            File appDir = androidContext.getFilesDir();
            if (appDir != null) {
                appDataDir = appDir.getParent();
            }
        }

        if (appDataDir == null) {
            throw new CustodianException("Unable to resolve application data directory", CustodianError.INVALID_STATE);
        } else {
            File appDir = new File(appDataDir);
            if (!appDir.exists()) {
                throw new CustodianException("Application data directory not found: " + appDataDir, CustodianError.NOT_FOUND);
            }
            if (!appDir.canRead()) {
                throw new CustodianException("Application data directory can not be read: " + appDataDir, CustodianError.INVALID_STATE);
            }

            // The trailing slash lets callers append a file name directly.
            if (!appDataDir.endsWith("/")) {
                appDataDir += "/";
            }

            dataDirectory = appDataDir;
            return appDataDir;
        }
    }

    /**
     * Uses the nativeLibraryDir field, or else the data directory plus "/lib". It falls back to
     * the platform directory when that path is missing, not a directory, or empty.
     */
    final String getNativeLibraryDirectory(Context androidContext) {

        if (nativeLibraryDirectory != null) {
            return nativeLibraryDirectory;
        }

        Checks.checkNotNull(androidContext);

        ApplicationInfo ai = androidContext.getApplicationInfo();

        File libDir = null;
        String libDirPath;
        try {
            // Try resolving native library directory through reflection
            libDirPath = (String) (ApplicationInfo.class.getField("nativeLibraryDir")).get(ai);
        } catch (Exception e) {
            // Build the path from the application data directory instead
            String dataDir = getDataDirectory(androidContext);
            if (dataDir != null && !TextUtils.isEmpty(dataDir)) {
                libDirPath = dataDir + "/lib";
            } else {
                libDirPath = null;
            }
        }

        if (libDirPath != null) {
            libDir = new File(libDirPath);
        }

        // An empty directory counts as unusable, so an app library directory with no files also
        // leads to the platform directory.
        if (libDir == null || !libDir.exists() || !libDir.isDirectory() || (libDir.listFiles().length == 0)) {
            // Fall back to the platform library directory
            libDirPath = "/system/lib/";
            libDir = new File(libDirPath);
            if (!libDir.exists()) {
                // Only the platform fallback is checked for existence here; this is the NOT_FOUND
                // case.
                throw new CustodianException("Specified native library directory does not exist: " + libDirPath, CustodianError.NOT_FOUND);
            }
        }

        if (!libDir.canRead()) {
            throw new CustodianException("Specified native library directory can not be read: " + libDirPath, CustodianError.INVALID_STATE);
        }

        if (!libDirPath.endsWith("/")) {
            libDirPath += "/";
        }

        nativeLibraryDirectory = libDirPath;
        return libDirPath;
    }

}

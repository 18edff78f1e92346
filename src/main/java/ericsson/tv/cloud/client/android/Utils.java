package ericsson.tv.cloud.client.android;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An utility class that provides different helper functions
 *
 */
public class Utils {

    /**
     * The log tag
     */
    private static final String TAG = Utils.class.getName();
    /**
     * Cached result of the tablet check
     */
    private static Boolean bIsTablet;
    /**
     * The Buffer size.
     */
    private static int bufferSize = 1024;
    private static final String KEY_DOWNLOAD_AND_GO_FEATURE_TOGGLE = "downloadAndGoFeatureToggle";
    private static final String KEY_TENANT_ID = "tenantID";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_OWNER_ID = "ownerID";
    private static final String FCM_SHARED_PREFERENCE_FILE = "notification_pref";
    private static final int DEFAULT_REQUEST_CODE = 1001;
    public static final String FCM_REQUEST_CODE_KEY = "requestCode";
    private static final String offlineFolder = "offline";

    public static int getFCMNotificationReqCode(String notificationKey , Context context){
        // Request codes are kept per notification key in their own preference file, separate from
        // the default preferences.
        int requestCode = context.getApplicationContext().getSharedPreferences(FCM_SHARED_PREFERENCE_FILE, 0).getInt(notificationKey,DEFAULT_REQUEST_CODE);
        Log.d(TAG,"getFCMNotificationReqCode: request code value is : "+requestCode);
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(FCM_SHARED_PREFERENCE_FILE, 0).edit();

        // The stored value is one ahead of the returned one, so the next call returns a fresh
        // code; isMaxInt resets to DEFAULT_REQUEST_CODE before the counter can reach
        // Integer.MAX_VALUE.
        editor.putInt(notificationKey,isMaxInt(requestCode+1));
        editor.apply();

        // The first call for an unseen key returns 1002, since the default 1001 is read and then
        // incremented.
        return requestCode +1;
    }

    /**
     * To get the device type information
     *
     * @param context the context
     * @return the boolean status of tablet check
     */
    public static boolean isTablet(Context context) {
        // The result is cached for the process lifetime, so the first Context passed decides it
        // for every later call.
        if (bIsTablet == null) {
            bIsTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
            if (!bIsTablet) {
                // A configuration smaller than xlarge is still treated as a tablet when the build
                // characteristics say so; if the property is absent the screen-size result stands.
                String s = SystemProperties.get("ro.build.characteristics", null);
                if (s != null) {
                    bIsTablet = s.contains("tablet");
                }
            }
        }
        Log.d(TAG, "Device isTablet: " + bIsTablet);
        return bIsTablet;
    }


    /**
     * To convert input stream to string
     *
     * @param stream the stream
     * @return the string
     * @throws IOException the io exception
     */
    public static String inputStreamToString(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // The reader uses the platform default charset, as does stringToInputStream, so the two
        // are inverses only for text in that charset.
        InputStreamReader isReader = new InputStreamReader(stream);
        char[] buffer = new char[bufferSize];

        int length;
        while ((length = isReader.read(buffer, 0, bufferSize)) != -1) {
            stringBuilder.append(buffer, 0, length);
        }
        return stringBuilder.toString();
    }

    /**
     * To convert string to input stream
     *
     * @param string the string
     * @return the stream
     */
    public static InputStream stringToInputStream(String string) {

        return (string == null) ? null : new ByteArrayInputStream(string.getBytes());
    }

    /**
     * To map the MapList
     *
     * @param headerMap the header map
     * @return the map
     */
    public static Map<String, String> mapFromMapList(Map<String, List<String>> headerMap) {
        if (headerMap == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
            String value = "";
            // Multiple values for one header are joined with ", ", e.g. ["a","b"] gives "a, b"; an
            // empty list gives "".
            for (String str : entry.getValue()) {
                if (!value.isEmpty()) {
                    value += ", ";
                }
                value += str;
            }
            // A null key, such as the status line in HttpURLConnection header maps, is copied
            // across as a null key.
            headers.put(entry.getKey(), value);
        }
        return headers;
    }

    /**
     * To convert input stream to byte array
     *
     * @param inStream the input Stream
     * @return byte[]   the byte[]
     * @throws IOException the io exception
     */
    public static byte[] inputStreamToByteArray(InputStream inStream) throws IOException {

        if (inStream == null) {
            return null;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] tempbuffer = new byte[bufferSize];

        int count = -1;
        // Reading stops on the first read that returns 0 as well as at end of stream.
        while ((count = inStream.read(tempbuffer)) > 0) {
            outStream.write(tempbuffer, 0, count);
        }
        return outStream.toByteArray();
    }


    /**
     * To obtain the media path
     *
     * @param context   the context
     * @param assetPath assetpath
     * @return final MediapPath
     */
    public static String getMediaPath(Context context, String assetPath) {
        if (context == null) {
            return null;
        }

        String userId = getCurrentUserIdFromPref(context);
        String currentUserDownloadsPath = getCurrentUserDownloadsPath(context, userId);
        // The asset path is appended below the per-user folder; when no user id is stored the
        // folder name becomes "null".
        String mediaLocalPath = currentUserDownloadsPath + File.separator + assetPath;
        Log.i(TAG, "mediaLocalPath: " + mediaLocalPath);

        // The folder is created when missing, so the returned path always exists as a directory,
        // and deleteAsset recreates a folder only to remove it.
        File mediaObj = new File(mediaLocalPath);
        if (!mediaObj.exists()) {
            if (!mediaObj.mkdirs()) {
                Log.e(TAG, "Unable to create Download path ");
                return null;
            }
            Log.d(TAG, "Download path created!");
        } else {
            Log.d(TAG, "Download path exists!");
        }
        return mediaLocalPath;
    }

    /**
     * To delete the asset 
     *
     * @param context   the context
     * @param assetPath Asset path
     */
    public static void deleteAsset(Context context, String assetPath) {

        String mediaLocalPath = getMediaPath(context, assetPath);
        if (mediaLocalPath != null) {
            File mediaObj = new File(mediaLocalPath);
            deleteDir(mediaObj);
        }
    }


    /**
     * To delete entire directory
     *
     * @param dir the base directory
     */
    private static void deleteDir(File dir) {
        // Children are removed first because File.delete fails on a non-empty directory; listFiles
        // returns null for plain files, ending the recursion.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        // Failures to delete are ignored, so parts of the tree may remain.
        dir.delete();
    }

    public static String getCurrentUserIdFromPref(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_USER_ID, null);
    }

    public static void saveCurrentUserIdInPref(Context context, String value) {

        // commit writes synchronously, so the value is on disk before the call returns, unlike the
        // apply used for request codes.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_USER_ID, value).commit();

    }

    public static String getCurrentOwnerIdFromPref(Context context) {
        // "cytetor" is returned when no owner id has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_OWNER_ID, "cytetor");

    }


    public static void saveCurrentOwnerIdInPref(Context context, String value) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_OWNER_ID, value).commit();

    }

    public static void saveTenantIdInPref(Context context, String value) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_TENANT_ID, value).commit();

    }

    public static String getTenantIdFromPref(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TENANT_ID, null);
    }


    public static boolean networkIsCellData(Context context) {

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo nw = cm.getActiveNetworkInfo();
        // Both the default and high-priority mobile types count as cellular data.
        return nw != null && (nw.getType() == ConnectivityManager.TYPE_MOBILE || nw.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI);
    }


    public static JSONObject getDeviceStorageDetails(Context context) {
        JSONObject deviceStorageDetails = new JSONObject();
        // From API 26 the values go through getBinarySystemEquivalent; below it raw StatFs byte
        // counts are returned, so the two branches report on different scales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deviceStorageDetails = readStorageVolumes(context);
        } else {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            try {
                deviceStorageDetails.put("availableStorage", stat.getAvailableBytes());
                deviceStorageDetails.put("totalStorage", stat.getTotalBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deviceStorageDetails;
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private static JSONObject readStorageVolumes(Context context) {
        JSONObject deviceStorageJSON = new JSONObject();
        StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        // An empty JSON object is returned when either system service is missing, and also when
        // reading fails below.
        if (storageManager == null || storageStatsManager == null) {
            return deviceStorageJSON;
        }
        try {
            List<StorageVolume> storageVolumeList = storageManager.getStorageVolumes();

            for (StorageVolume volume : storageVolumeList) {

                Log.d(TAG, "Found " + volume.toString());
                if (volume.isPrimary()) {
                    //return values for internal storage
                    String uuidStr = volume.getUuid();
                    UUID uuid;
                    // A primary volume without a UUID is the built-in internal storage, which
                    // StorageStatsManager identifies by UUID_DEFAULT.
                    if (uuidStr == null) {
                        uuid = StorageManager.UUID_DEFAULT;
                    } else {
                        uuid = UUID.fromString(uuidStr);
                    }

                    long availableStorage = storageStatsManager.getFreeBytes(uuid);
                    long totalStorage = storageStatsManager.getTotalBytes(uuid);
                    try {
                        deviceStorageJSON.put("availableStorage", getBinarySystemEquivalent(availableStorage));
                        deviceStorageJSON.put("totalStorage", getBinarySystemEquivalent(totalStorage));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only the primary volume is reported, and the loop stops after it, so the
                    // JSON holds at most one pair of values.
                    break; // Break from the loop since return values for already found for primary storage
                } else {
                    Log.d(TAG, "Ignore the storage info for external storage volumes. D&G content is saved in internal storage.");
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to read storage details");
        }
        return deviceStorageJSON;
    }

    /**
     * To get the Download & Go feature toggle status
     *
     * @param context the context
     * @return the boolean status of the feature toggle
     */
    public static synchronized boolean isDownloadAndGoFeatureToggleEnabled(Context context) {
        return getBoolPreference(context, KEY_DOWNLOAD_AND_GO_FEATURE_TOGGLE, false);
    }


    /**
     * To set the Download & Go feature toggle status
     *
     * @param context the context
     * @param isDownloadAndGoFeatureToggleEnabled
     *        the status of Download & Go Feature
     */

    public static synchronized void setDownloadAndGoFeatureToggleStatus(Context context, boolean isDownloadAndGoFeatureToggleEnabled) {
        setBoolPreference(context, KEY_DOWNLOAD_AND_GO_FEATURE_TOGGLE, isDownloadAndGoFeatureToggleEnabled);
    }

    /**
     * Set string preference.
     *
     * @param context the context
     * @param key     the key
     * @param value   the value
     */
    public static synchronized void setStringPreference(Context context, String key,
                                                        String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }


    /**
     * Get string preference.
     *
     * @param context the context
     * @param key     the key
     * @return the string preference
     */
    public static synchronized String getStringPreference(Context context, String key,
                                                          String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }


    /**
     * Set bool preference.
     *
     * @param context the context
     * @param key     the key
     * @param value   the value
     */
    private static synchronized void setBoolPreference(Context context, String key, Boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }


    /**
     * Get bool preference.
     *
     * @param context the context
     * @param key     the key
     * @return the bool preference
     */
    private static synchronized boolean getBoolPreference(Context context, String key,
                                                          boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Set long preference.
     *
     * @param context the context
     * @param key     the key
     * @param value   the value
     */
    private static synchronized void setLongPreference(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
    }


    /**
     * Get long preference.
     *
     * @param context the context
     * @param key     the key
     * @return the long preference
     */
    public static synchronized long getLongPreference(Context context, String key,
                                                      long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    /**
     * Gets the current user's download path.
     *
     * @param context the context
     * @param currentUserId the current user id
     * @return the current user's download path
     */
    public static String getCurrentUserDownloadsPath(Context context, String currentUserId) {
        return context.getFilesDir().getPath() + File.separator + currentUserId;

    }

    /**
     * To delete the current user download path
     *
     * @param currentUserDownloadsPath the current user download path
     */
    public static void deleteFromCurrentUserDownloadsPath(String currentUserDownloadsPath) {
        File downloadCSPUserPath = new File(currentUserDownloadsPath);
        if (downloadCSPUserPath.exists()) {
            Log.d(TAG, "Current user download path " + currentUserDownloadsPath + " exist in storage, deleting all downloads");
            deleteDir(downloadCSPUserPath);
        } else {
            Log.d(TAG, "Current user download path " + currentUserDownloadsPath + " does not exist in storage");
        }
    }

    /**
     * Checks if the Network is available
     *
     * @param context the context
     * @return true, if network is Active else False.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Is preferred network available boolean.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean isPreferredNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            String preferredNetworkType = Utils.getStringPreference(context, "preferredNetwork", "MobileOrWiFi");
            Log.d(TAG, "isPreferredNetworkAvailable: " + preferredNetworkType);
            // Only TYPE_MOBILE is checked against the preference; any other connected type, such
            // as Wi-Fi, always counts as preferred.
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Any preference value other than "MobileOrWiFi" (case ignored) blocks mobile
                // data.
                return "MobileOrWiFi".equalsIgnoreCase(preferredNetworkType);
            }
            return true;
        }
        return false;
    }


    /**
     * To get current time in Seconds
     *
     * @return the current time in seconds
     */
    public static long getCurrentTimeInSeconds() {

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return c.getTimeInMillis() / 1000;
    }

    /**
     * To get the previous network offtime in seconds
     *
     * @param context the context
     * @return the offtime of last network in seconds
     */
    public static long getPreviousNetworkDuration(Context context, String currentNetwork) {
        long restartTime = 0;
        String lastNetworkType = Utils.getStringPreference(context, "lastNetworkState", null);
        long nwpreviousTime = Utils.getLongPreference(context, "appConnectivityChangeTime", 0);
        if (null == lastNetworkType) {
            Utils.setStringPreference(context, "lastNetworkState", currentNetwork);
        }
        if (0 == nwpreviousTime) {
            Utils.setLongPreference(context, "appConnectivityChangeTime", Utils.getCurrentTimeInSeconds());
        }
        // The elapsed time is measured only on an actual change of network type; the very first
        // call just records the state and time and returns 0.
        if (lastNetworkType != null && !currentNetwork.equals(lastNetworkType)) {
            // The result is seconds since the last recorded change, e.g. a switch at 1000 after a
            // change at 400 returns 600.
            restartTime = Utils.getCurrentTimeInSeconds() - nwpreviousTime;
            Utils.setStringPreference(context, "lastNetworkState", currentNetwork);
            // saving the app connectivity time with current timestamp
            Utils.setLongPreference(context, "appConnectivityChangeTime", Utils.getCurrentTimeInSeconds());
        }
        return restartTime;
    }

    /**
     * To write data to a file in the offline folder
     *
     * @param context  the context
     * @param fileName the file name
     * @param toWrite  the data to write
     * @return result
     */
    public static boolean writeToFile(final Context context, String fileName, String toWrite) {
        if (context == null || fileName == null || toWrite == null || fileName.isEmpty()) {
            return false;
        }
        File file = getOfflineFile(context, fileName);
        if (file == null) {
            return false;
        }
        try {
            FileUtilities.writeFileSync(file, toWrite);
        } catch (IOException ex) {
            Log.e(TAG, "Unable to save file");
            return false;
        }
        // True is returned only when the arguments and path were accepted and the write completed.
        return true;
    }

    /**
     * To get the file data
     *
     * @param context  the context
     * @param fileName the file name
     * @return result
     */
    public static String getFileData(final Context context, String fileName) {
        if (context == null || fileName == null || fileName.isEmpty()) {
            return "";
        }
        File file = getOfflineFile(context, fileName);
        if (file == null) {
            return "";
        }
        String fetchData = "";
        try {
            fetchData = FileUtilities.readFileData(file);
        } catch (IOException ex) {
            Log.e(TAG, "Unable to fetch data");
        }
        // The content is returned Base64-encoded, and an empty or unreadable file gives "".
        return encodeBASE64(fetchData);
    }

    /**
     * Resolves a file name inside the offline folder.
     *
     * @param context  the context
     * @param fileName the file name
     * @return the file, or null if it does not lie within the offline folder
     */
    private static File getOfflineFile(final Context context, String fileName) {
        try {
            // The base folder is made canonical too, so both paths are compared in the same
            // resolved form.
            File baseDir = new File(context.getFilesDir(), offlineFolder).getCanonicalFile();
            File file = new File(baseDir, fileName).getCanonicalFile();
            // Canonical paths resolve ".." and symlinks, so a name like "../x" lands outside
            // baseDir and is refused; the trailing separator stops a sibling such as "offline2"
            // from passing the prefix test, and also refuses the base folder itself.
            if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
                Log.e(TAG, "File name outside offline folder");
                return null;
            }
            return file;
        } catch (IOException ex) {
            Log.e(TAG, "Unable to resolve file path");
            return null;
        }
    }

    /**
     * To encode to BASE64 from String
     *
     * @param data to encode
     * @return encoded data
     */
    private static String encodeBASE64(String data) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        String base64Data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        return base64Data == null ? "" : base64Data;
    }

    /**
     * To get Content from Asset Name
     *
     * @param context   the context
     * @param assetName the asset Name
     * @return asset the content
     */
    public static String getContentFromAssetName(Context context, String assetName) {
        if (assetName == null || assetName.isEmpty()) {
            Log.e(TAG, "File name is null or empty");
            return null;
        }
        AssetManager assetManager = context.getResources().getAssets();
        InputStream inputStream;
        String content = null;
        try {
            inputStream = assetManager.open(assetName);
            // available() is taken as the whole asset size and a single read fills the buffer; the
            // stream is not closed if reading throws.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            content = new String(buffer);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read the content " + e.getMessage());
        }
        return content;
    }

    public static synchronized boolean getInHomeStatus(Context context) {
        // The in-home status is assumed true until set.
        return getBoolPreference(context, "inHomeStatus", true);
    }

    /**
     * To set the in-home status of the application
     *
     * @param context  the context
     * @param inHomeStatus the in-home status
     */

    public static synchronized void setInHomeStatus(Context context, boolean inHomeStatus) {
        setBoolPreference(context, "inHomeStatus", inHomeStatus);
    }

    /**
     * Converts a decimal byte count to its binary-system equivalent.
     */
    private static long getBinarySystemEquivalent(long bytes) {
        // Storage stats count in decimal gigabytes (10^9); scaling by 1.073741824 (2^30 / 10^9)
        // reports what a binary-gigabyte display would show, e.g. 64,000,000,000 bytes becomes
        // 68,719,476,736.
        return (long) (bytes / 1E09 * 1.073741824E09);
    }

    /**
     * Only the exact value Integer.MAX_VALUE can meet the test; an int that has already wrapped to
     * a negative number passes through unchanged.
     */
    public static int isMaxInt(int value) {
        return value >= Integer.MAX_VALUE ? DEFAULT_REQUEST_CODE : value;
    }
}

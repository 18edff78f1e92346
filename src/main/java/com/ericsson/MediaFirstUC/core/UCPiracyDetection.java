package com.ericsson.MediaFirstUC.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UCPiracyDetection {

    private static final String TAG = "UCPiracyDetection";

    public static boolean isMaliciousAppDetected(){

        boolean maliciousDetected = false;
        Activity activity = Helper.getMainActivity();
        Context context = null;
        if (activity != null)
            context = activity.getApplicationContext();
        // Falls back to the main context when there is no activity. If that is also null, the next
        // line throws NullPointerException.
        if (context == null)
            context = Helper.getMainContext();
        PackageManager pm = context.getPackageManager();
        // The package list comes from a string-array resource, so it can change without changing
        // code.
        List<String> appsList = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.maliciousApps)));

        for (String app : appsList) {
            // check if app is in installed apps list and if it's running
            if(isApplicationRunning(app, pm)) {
                maliciousDetected = true;
                break;
            }
        }

        return (maliciousDetected);
    }

    /**
     * Check if the given package is installed and not in the stopped state.
     * @param applicationName package name of the application
     * @param pm the package manager
     * @return true if the application is installed and not stopped
     */
    private static boolean isApplicationRunning(String applicationName, PackageManager pm) {
        boolean running;
        try {
            // Flags 0 is enough, because only ApplicationInfo.flags is read.
            ApplicationInfo ai = pm.getApplicationInfo(applicationName, 0);
            running = !isStopped(ai);
        } catch (PackageManager.NameNotFoundException e) {
            running = false;
        }
        return running;
    }

    /**
     * Check if the application ai is stopped.
     * @param ai The application to check
     * @return true if the application is in the stopped state
     */
    private static boolean isStopped(ApplicationInfo ai) {
        return (ai.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /**
     * Detection for any system bypass files
     * @return true if system by pass was detected
     */
    public static boolean isSystemBypassDetected() {
        boolean systemBypassDetected = false;
        Activity activity = Helper.getMainActivity();
        Context context = null;
        if (activity != null)
            context = activity.getApplicationContext();
        if (context == null)
            context = Helper.getMainContext();
        // Detection is switched off by a boolean resource. When it is off, the result is always
        // false.
        if(context.getResources().getBoolean(R.bool.detectSystemBypass)){
            String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su", "/magisk", "/sbin/magisk", "/sbin/.magisk"  };
            for (String path : paths) {
                // Reports true if any one path exists, whatever kind of file it is.
                if (new File(path).exists()){
                    systemBypassDetected = true;
                    break;
                }
            }
        }
        return systemBypassDetected;
    }
}

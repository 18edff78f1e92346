/*
 * Static helpers that wake the screen, reboot a TV device, or relaunch the app. restartSystem
 * tries a reboot first and falls back to restartApp. restartApp schedules the main activity to
 * start again and then ends the process.
 */
package com.ericsson.MediaFirstUC.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class SystemUtilities {

    private static final String TAG = "SystemUtilities";

    public static void wakeUpDevice(Context context) {
        if (context != null){
           try {
               PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
               // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps
               // it on for a while after release. That is why the lock can be released right away.
               @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
               wakeLock.acquire();
               wakeLock.release();
           } catch (Exception e) {
               Log.d(TAG, "wakeUpDevice exception: " + e.getMessage());
           }
        }
    }

    /**
     * Restart the system.
     * The app needs permission "android.permission.REBOOT" to restart the system which is granted only for system app.
     * Otherwise, only restart the application's activity.
     */
    public static void restartSystem() {
        Context context = Helper.getContext();
        if (context != null) {
            // currently only implemented for Android TV devices
            if (Helper.DevType() == Helper.DeviceType.TV) {
                try {
                    // Before Android M there is no runtime check, so the value stays granted and
                    // the reboot is attempted directly. A refusal then lands in the catch below.
                    int permissionCheck = PackageManager.PERMISSION_GRANTED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.REBOOT);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // A null reason asks for a plain reboot.
                        pm.reboot(null);
                    } else { //just restart the application only
                        restartApp();
                    }
                }catch (Exception e) {
                    Log.e(TAG, "RestartSystem - exception: " + e.getMessage());
                    Log.d(TAG, "RestartSystem - just restart the application only");
                    restartApp();
                }
            } else {
                Log.d(TAG, "Restart is not implemented; restart aborted");
            }
        } else {
            Log.e(TAG, "Failed to get context object to restart the system; restart aborted");
        }
    }

    /**
     * Restart the application's activity.
     */
    public static void restartApp() {
        Context context = Helper.getContext();
        if (context != null) {
            // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent,
            // so repeated restarts schedule only one launch.
            PendingIntent intent = PendingIntent.getActivity(context, 1, new Intent(context, Helper.getMainActivity().getClass()), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm fires at the current time, so the activity starts again after this process
            // exits on the next line.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), intent);
            System.exit(0);
        }
    }
}

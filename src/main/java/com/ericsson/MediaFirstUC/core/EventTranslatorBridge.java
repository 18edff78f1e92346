package com.ericsson.MediaFirstUC.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.JsonObject;

/**
 * Maps Android system broadcasts to UC app events. The broadcaster is injectable; the no-argument
 * constructor uses the native broadcaster.
 */
public class EventTranslatorBridge extends BroadcastReceiver implements IEventReceiver {
    private static final String TAG = "EventTranslatorBridge";
    private IEventBroadcaster eventBroadcaster = null;
    public static IntentFilter EventTranslatorIntentFilter = new IntentFilter();
    public static IntentFilter EventTranslatorPackageSchemeIntentFilter = new IntentFilter();

    /* Register system events that are supported on all Android versions */
    static {
        EventTranslatorIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        EventTranslatorIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        EventTranslatorIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        EventTranslatorIntentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        // The power-save action exists only from Lollipop, so it is registered only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            EventTranslatorIntentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        }

        // Filter for packageschemes that are added, removed or replaced
        EventTranslatorPackageSchemeIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        EventTranslatorPackageSchemeIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        EventTranslatorPackageSchemeIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI and match only a filter with that data scheme,
        // so they need their own filter.
        EventTranslatorPackageSchemeIntentFilter.addDataScheme("package");
    }

    /* public default constructor.  To be used by the Android OS */
    public EventTranslatorBridge() {
        this(new NativeEventBroadcaster());
    }

    /* public constructor taking the event broadcaster to use */
    public EventTranslatorBridge(IEventBroadcaster eventBroadcaster) {
        this.eventBroadcaster = eventBroadcaster;
    }

    /**
     * onReceive: Method for receiving broadcast intents
     *
     * @param context android context
     * @param intent intent that was sent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.handleEvent(context, intent, this.eventBroadcaster);
    }

    /**
     * Context, intent action and broadcaster must all be non-null; otherwise the event is logged
     * and dropped.
     */
    @Override
    public void handleEvent(Context context, Intent intent, IEventBroadcaster eventBroadcaster) {
        /* Pre-condition */
        if (context == null) {
            Log.e(TAG, "handleEvent(): Context is null");
            return;
        }

        String action = null;
        if (intent == null || (action = intent.getAction()) == null) {
            /* Event is ignored */
            Log.e(TAG, "bandleEvent(): Intent is null or action is not specified");
            return;
        }

        if (eventBroadcaster == null) {
            Log.e(TAG, "handleEvent(): IEventBroadcaster is null");
            return;
        }
        switch (action) {
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED: {
                eventBroadcaster.broadcastEvent("AppLifecycleEventAddress", "AppSystemTimeChangeEvent", null, true);
                break;
            }

            /* Battery is low, signal to the UC app */
            case Intent.ACTION_BATTERY_LOW: {
                eventBroadcaster.sendEvent("PlatformApplicationEventAddress", "AppLifecycleEventAddress", "AppStatusLowBatteryEvent", null, true);
                break;
            }

            /* Battery is okay, signal to the UC app */
            case Intent.ACTION_BATTERY_OKAY: {
                eventBroadcaster.sendEvent("PlatformApplicationEventAddress", "AppLifecycleEventAddress", "AppStatusNormalBatteryEvent", null, true);
                break;
            }

            /* Power save mode changed, signal to the UC app */
            case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED: {
                // Power state is read at receipt time rather than taken from the intent.
                PowerManager power = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (power == null) {
                    Log.e(TAG, "handleEvent(): PowerManager class is not a supported system service");
                    return;
                }

                if (isPowerSaveMode(power)) {
                    eventBroadcaster.sendEvent("PlatformApplicationEventAddress", "AppLifecycleEventAddress", "AppStatusLowPowerEvent", null, true);
                } else {
                    eventBroadcaster.sendEvent("PlatformApplicationEventAddress", "AppLifecycleEventAddress", "AppStatusNormalPowerEvent", null, true);
                }
                break;
            }

            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_REMOVED:
                // During an update, the remove and add broadcasts carry EXTRA_REPLACING. They are
                // skipped so the feeds are refreshed once, on REPLACED.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // Will be notified as REPLACE immediately afterwards
                    break;
                }
                // INTENTIONAL FALLTHROUGH

            case Intent.ACTION_PACKAGE_REPLACED: {
                // Only replacements are filtered for system apps; added or removed packages always
                // refresh the feeds.
                if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    // Ignore system app replacements
                    if (isSystemApp(intent.getData().getSchemeSpecificPart(), context)) {
                        break;
                    }
                }
                // Each of the five app feeds gets its own FeedDataUpdated event with {"FeedId":
                // name}.
                eventBroadcaster.broadcastEvent("FeedsEventAddress", "FeedDataUpdated", createFeedIdParams("General"), true);
                eventBroadcaster.broadcastEvent("FeedsEventAddress", "FeedDataUpdated", createFeedIdParams("Game"), true);
                eventBroadcaster.broadcastEvent("FeedsEventAddress", "FeedDataUpdated", createFeedIdParams("allapps"), true);
                eventBroadcaster.broadcastEvent("FeedsEventAddress", "FeedDataUpdated", createFeedIdParams("allgames"), true);
                eventBroadcaster.broadcastEvent("FeedsEventAddress", "FeedDataUpdated", createFeedIdParams("featuredapps"), true);
                break;
            }

            default:
                break;
        }

    } /* handleEvent */

    /**
     * An unknown package counts as a non-system app, so its replacement still refreshes the feeds.
     */
    private boolean isSystemApp(String packageName, Context context) {
        boolean isSystemApp = false;
        try {
            /* Check if the package is in system or updated system apps */
            ApplicationInfo systemPackage = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            isSystemApp = (systemPackage.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.e(TAG, "Could not find a package " + packageName + ". Error: " + nameNotFound.getMessage());
        }
        return isSystemApp;
    }

    /**
     * isPowerSaveMode: Returns the status of the powersave setting
     *
     * @param manager PowerManager class
     * @return True if powersave is enabled.
     */
    private boolean isPowerSaveMode(PowerManager manager) {
        // Before Lollipop this always reports normal power.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && manager.isPowerSaveMode();
    } /* isPowerSaveMode */

    /**
     * This method creates FeedId params for the JSON strings
     *
     * @param feedId
     * @return returns feedId data in the JSON styrings format
     */
    public String createFeedIdParams(String feedId) {
        /* Create JSON string with parameters */
        if (feedId != null) {
            JsonObject root = new JsonObject();
            root.addProperty("FeedId",feedId);
            return root.toString();
        } else {
            Log.e(TAG,"Null feedId provided. ");
            return null;
        }
    }
}

package ericsson.tv.cloud.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The host's events: what Android, the device and the user do to the app, one a line on the
 * start's standard input (Start hands over every line that is no bridge URL), e.g. "network off".
 * Each prints what the app then evaluated in the page and the activities it started.
 */
class Host {

    /** The events that any activity takes (the start's -Dstart.activity); the others need MainActivity. */
    private static final List<String> ANY_ACTIVITY = Arrays.asList("launch", "screen", "network", "wait", "back",
            "pause", "resume");

    /** Does what the line says to the app and reports it; "launch" starts a new app (Start.app). */
    static String event(Activity activity, String line) throws Exception {
        // Split only at the first space, so an argument may hold spaces (intent URIs, results).
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        StringBuilder text = new StringBuilder("> " + line + "\n");
        // Refused before anything runs, so the app is untouched.
        if (!(activity instanceof MainActivity) && !ANY_ACTIVITY.contains(words[0])) {
            return text.append("  needs the app's MainActivity\n").toString();
        }
        Context context = activity.getApplicationContext();
        switch (words[0]) {
            case "launch": // the app started anew, in a new process, with the data and extras of an intent URI
                // The old activity is taken through pause, stop and destroy before the new one
                // starts.
                Start.app.pause().stop().destroy();
                Intent given = Intent.parseUri(arg, 0);
                // Keeps the activity's class; only the data and extras come from the URI.
                activity = Start.launch(activity.getClass(), given.getData(), given.getExtras());
                text.append(screen(activity));
                break;
            case "intent": // an intent URI for the running app: a deep link, a tapped notification
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent.parseUri(arg, 0));
                break;
            case "screen":
                text.append(screen(activity));
                break;
            case "dialog": // the user clicks item 0, 1... or button -1 (positive), -2, -3 of the dialog
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Zero and above is an item index; negatives are the button constants -1, -2 and
                // -3.
                int which = Integer.parseInt(arg);
                if (which >= 0) {
                    shadowOf(dialog).clickOnItem(which);
                } else {
                    dialog.getButton(which).performClick();
                }
                break;
            case "grant": // the user grants the permissions the app asked last
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                // Every asked permission is reported as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                break;
            case "result": // the result of an activity the app started: request code, result code, intent URI
                String[] result = arg.split(" ", 3);
                shadowOf(activity).callOnActivityResult(Integer.parseInt(result[0]), Integer.parseInt(result[1]),
                        result.length > 2 ? Intent.parseUri(result[2], 0) : null);
                break;
            case "run": // Android runs the app's own activity last started for a result, and returns its result
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                // setup() takes the started activity through its creation, so it can set a result
                // before that result is read.
                ActivityController<?> run = Robolectric.buildActivity(
                        Class.forName(started.intent.getComponent().getClassName()).asSubclass(android.app.Activity.class),
                        started.intent).setup();
                shadowOf(activity).callOnActivityResult(started.requestCode,
                        shadowOf(run.get()).getResultCode(), shadowOf(run.get()).getResultIntent());
                break;
            case "network": // the device's network goes "on" or "off"
                // Any argument but "on" means off.
                NetworkInfo network = network(context, arg.equals("on"));
                // The active network is set first, so the app's receiver sees it when it asks.
                context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network)
                        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !arg.equals("on")));
                break;
            case "call": // the phone is "ringing" or back "idle"
                shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(
                        arg.equals("ringing") ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE);
                break;
            case "audiofocus": // another app takes ("loss"), takes for a while ("transient") or gives back ("gain") the audio focus
                ShadowAudioManager.AudioFocusRequest focus =
                        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
                // With no focus request there is no listener to call.
                if (focus == null) {
                    text.append("  the app never asked for the audio focus\n");
                } else {
                    // Anything but "gain" or "transient" is a full loss.
                    focus.listener.onAudioFocusChange(arg.equals("gain") ? AudioManager.AUDIOFOCUS_GAIN
                            : arg.equals("transient") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT : AudioManager.AUDIOFOCUS_LOSS);
                }
                break;
            case "headset": // a wired headset "plug"ged in or "unplug"ged
                // State 1 is plugged, 0 unplugged.
                context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", arg.equals("plug") ? 1 : 0));
                break;
            case "wait": // so many milliseconds pass; then the screen
                Start.pass(Long.parseLong(arg));
                text.append(screen(activity));
                break;
            case "appcenter": // what AppCenter's ingestion (its stand-in) received, once 3 s (the SDK's batch interval) go by without more
                // Repeats 3 s passes until one brings no new log, so the whole batch is in.
                for (int seen = -1; seen != CrashIngestion.get().count(); ) {
                    seen = CrashIngestion.get().count();
                    Start.pass(3000);
                }
                for (JSONObject log : CrashIngestion.get().take()) {
                    text.append("  appcenter: ").append(CrashIngestion.describe(log)).append('\n');
                }
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "pause": // the app goes to the background; then the notifications it shows
                // Pause then stop, as when the app goes to the background. Notifications are read
                // after both.
                Start.app.pause().stop();
                for (Notification shown : shadowOf((NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    text.append("  notification: ").append(shown.extras.getCharSequence(Notification.EXTRA_TITLE))
                            .append(" | ").append(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
                }
                break;
            case "resume": // and comes back
                // Restart then resume, the reverse of the background step.
                Start.app.restart().resume();
                break;
            case "windowfocus": // the window gains ("on") or loses ("off") the focus
                Start.app.windowFocusChanged(arg.equals("on"));
                break;
            default:
                text.append("  no such host event\n");
        }
        // Work the event posted runs before the output is gathered.
        Start.settle();
        // Reported because an event such as back can end the app.
        if (activity.isFinishing()) {
            text.append("  the app finished\n");
        }
        return Start.effects(activity, text);
    }

    /** The device's active network: a connected Wi-Fi network, or none. Returns the network that changed. */
    static NetworkInfo network(Context context, boolean on) {
        // A Wi-Fi network (type WIFI, subtype 0, available), connected or disconnected as asked.
        NetworkInfo network = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Set by reflection so the network's type name reads "WIFI".
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(on ? network : null);
        return network;
    }

    /** The screen, the orientation the app asked for, its system UI flags and the dialog on top. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(Start.screen(activity));
        // The system UI flags are printed in hex.
        out.append("  orientation ").append(activity.getRequestedOrientation())
                .append(", system UI 0x").append(Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()))
                .append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed; only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf(dialog);
            // A custom title or message view is preferred over the plain text.
            out.append("  dialog: ").append(shown.getCustomTitleView() instanceof TextView
                    ? ((TextView) shown.getCustomTitleView()).getText() : shown.getTitle());
            out.append(" | ").append(shown.getView() instanceof TextView
                    ? ((TextView) shown.getView()).getText() : shown.getMessage());
            // Items are listed only for a list dialog.
            if (dialog.getListView() != null) {
                out.append(" | items ").append(Arrays.toString(shown.getItems()));
            }
            // Buttons in the order -1, -2, -3, and only the visible ones.
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    out.append(" | button ").append(which).append(' ').append(button.getText());
                }
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** Hands an exception that ended the main thread to the thread's handler (if the app set one), as Android would. */
    static String crash(Throwable e) {
        e.printStackTrace();
        // Without a handler, nothing more happens than the trace and the returned line.
        if (Thread.getDefaultUncaughtExceptionHandler() != null) {
            // Reported as from the main thread, the thread the exception ended.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
        }
        return "  crashed: " + e + "\n";
    }
}

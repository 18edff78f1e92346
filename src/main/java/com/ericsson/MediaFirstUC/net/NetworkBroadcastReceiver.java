/*
 * Tracks the device's network connection type and Internet reachability, and reports changes to
 * the native layer. A connectivity broadcast sets a flag and schedules a debounced refresh on the
 * main looper. The refresh reads the active network from ConnectivityManager, pings the configured
 * servers, updates the static current type, and may send a NetworkConnectionChanged event and
 * reload the activity. While the Internet is unreachable, or on a custom launcher, a Timer task
 * polls until reachability matches the awaited state and then triggers another refresh. All state
 * is static and shared by the handler and timer threads; the refresh and the flag setter are
 * synchronized on the class.
 */
package com.ericsson.MediaFirstUC.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ericsson.MediaFirstUC.core.BaseActivity;
import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.ManualResetEvent;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.R;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

  private static final String TAG = "NetworkBroadcast";
  /**
   * The 5 s period is used while waiting for the Internet to come back (whenOnline true); the 20 s
   * period is used while watching a reachable connection for loss.
   */
  private static final int INTERNET_CHECK_WHEN_OFFLINE_INTERVAL_MS = 20 * 1000;
  private static final int INTERNET_CHECK_WHEN_ONLINE_INTERVAL_MS = 5 * 1000;

  /**
   * Starts as Unknown, so the first refresh always sees a change against it.
   */
  private static C.NetworkConnectionType currentNetworkConnectionType =
      C.NetworkConnectionType.UCConnectionTypeUnknown;

  /**
   * Set when a foreground refresh sees a type change with non-null network info;
   * WaitForNetworkEvent blocks on it.
   */
  private static final ManualResetEvent networkEventReceived = new ManualResetEvent(false);
  /**
   * Keeps at most one polling task alive; only the task itself clears it, once its condition is
   * met.
   */
  private static Boolean internetPingInProgress = false;

  // configuration variables
  private static String internetConnectivityIp = "8.8.8.8";
  /**
   * Default ping timeout, replaced by any positive configured value.
   */
  private static int internetConnectivityTimeoutSec = 3;
  /**
   * Built on the first isInternetAvailable call and reused afterwards.
   */
  private static String[] pingCommandLines = null;
  private static NetworkTransitionHandler handler;
  private static final int MESSAGE_WHAT_PARAM = 0;
  /**
   * Evaluated once at class load; falls back to 10000 ms when no main activity exists yet.
   */
  private static final long NETWORK_CALLBACK_DELAY =
      Helper.getMainActivity() != null ? Helper.getMainActivity().getResources().getInteger(R.integer.wait_time_for_network_transition) : 10000;
  /**
   * True from a broadcast until the refresh it triggers finishes; it forces an event even when the
   * type is unchanged.
   */
  private static boolean isBroadcastReceived = false;

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "NetworkBroadcastReceiver - onReceive");
    // Set before scheduling so the delayed refresh knows it was broadcast-driven.
    setBroadcastReceivedFlag(true);
    refreshNetworkStatusWithDelay(context);
  }

  /**
   * Update current network connection status and Internet availability external object.
   *
   * @param context the application context
   * @param reloadWebViewOnNetworkChange if the webView should be reloaded
   */
  synchronized public static void refreshNetworkAndInternetStatus(Context context, boolean reloadWebViewOnNetworkChange) {
    // Every early return clears the broadcast flag, so a later timer-driven refresh is not
    // mistaken for a broadcast one.
    if(context == null) {
      setBroadcastReceivedFlag(false);
      Log.e(TAG, "context is null");
      return;
    }
    if (isInBackground()) {
      setBroadcastReceivedFlag(false);
      Log.e(TAG, "Device is in Background  - return");
      return;
    }
    C.NetworkConnectionType prevNetworkConnectionType =
        currentNetworkConnectionType;

    ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = null;

    if(cm != null) {
      netInfo = cm.getActiveNetworkInfo();
    }

    boolean connected = netInfo != null && netInfo.isConnectedOrConnecting();
    // Runs the pings synchronously, blocking for up to the timeout per configured server.
    boolean isAvailable = isInternetAvailable();

    if (connected && isAvailable) {
      Log.v(TAG, "Connected to internet.");

      try {
        // Figure out if we're on an Ethernet or Wi-Fi network.
        currentNetworkConnectionType =
            C.CMType2UCNetworkConnectionType(netInfo.getType());
        // Any exception here, including a failed cast, returns before any event is sent.
        BaseActivity activity = (BaseActivity) Helper.getMainActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              activity.dismissOfflineLayoutIfVisible();
            }
          });
        }
      } catch (Exception e) {
        setBroadcastReceivedFlag(false);
        Log.v(TAG, "Exception: " + e.getMessage());
        return;
      }
    } else {
      Log.v(TAG, "No network or Internet connection.");
      // None covers both having no network and having a network with no reachable ping server.
      currentNetworkConnectionType = C.NetworkConnectionType.UCConnectionTypeNone;
    }

    // When unreachable, poll every 5 s until reachable. When reachable on a custom launcher, poll
    // every 20 s until lost.
    if (!isAvailable) {
      notifyWhenInternetBecomesAvailable(context, true);
    } else if (Helper.isCustomLauncher()) {
      notifyWhenInternetBecomesAvailable(context, false);
    }


    Log.i(TAG, "refreshNetworkAndInternetStatus - currentNetworkConnectionType "
        + currentNetworkConnectionType + " previousNetworkConnectionType " + prevNetworkConnectionType);
    // The payload carries enum ordinals, so reordering C.NetworkConnectionType changes what
    // receivers see. Example: WiFi to None sends the None ordinal as new and the WiFi ordinal as
    // old.
    if (!isInBackground() && (isBroadcastReceived || currentNetworkConnectionType != prevNetworkConnectionType)) {
      JsonObject jsonObject = new JsonObject();
      try {
        jsonObject.addProperty("NetworkConnectionNewKey", currentNetworkConnectionType.ordinal());
        jsonObject.addProperty("NetworkConnectionOldKey", prevNetworkConnectionType.ordinal());
      } catch (Exception e) {
        Log.v(TAG, "Exception adding data to JSON." + e.getMessage());
      }
      Log.i(TAG, "Send network change broadcast event");
      NativeHelper.BroadcastEvent("NetworkConnectionEventAddress",
          "NetworkConnectionChanged", jsonObject.toString(), true);
    }

    if (currentNetworkConnectionType != prevNetworkConnectionType) {
      if (!isInBackground()) {
        if (netInfo != null) {
          networkEventReceived.set();
        }
        // An Ethernet/WiFi swap skips the reload, though the event was already sent and the type
        // updated. Ethernet to WiFi always qualifies; WiFi to Ethernet qualifies only when
        // broadcast-driven.
        if ((isBroadcastReceived && currentNetworkConnectionType == C.NetworkConnectionType.UCConnectionTypeEthernet &&
            prevNetworkConnectionType == C.NetworkConnectionType.UCConnectionTypeWiFi)
            || (currentNetworkConnectionType == C.NetworkConnectionType.UCConnectionTypeWiFi &&
            prevNetworkConnectionType == C.NetworkConnectionType.UCConnectionTypeEthernet)) {
          setBroadcastReceivedFlag(false);
          Log.i(TAG, "refreshNetworkAndInternetStatus - No change in connetion state");
          return;
        }
      } else {
        // Reset it back to its original value since the
        // change shouldn't be effective in background.
        currentNetworkConnectionType = prevNetworkConnectionType;
      }
    } else if (isBroadcastReceived && currentNetworkConnectionType != C.NetworkConnectionType.UCConnectionTypeNone) {
      // A broadcast that leaves a connected type unchanged ends here, without a reload.
      Log.i(TAG, "refreshNetworkAndInternetStatus - No change in connection type");
      setBroadcastReceivedFlag(false);
      return;
    }

    // The reload happens only when the given context is a BaseActivity; otherwise it is skipped.
    if (reloadWebViewOnNetworkChange) {
      if (context instanceof BaseActivity) {
        ((BaseActivity)context).reloadOnNetworkChange(isAvailable);
      }
    }
    setBroadcastReceivedFlag(false);
  }

  /**
   * Helper to set flag.
   */
  synchronized private static void setBroadcastReceivedFlag(boolean broadcastReceivedFlag)  {
    isBroadcastReceived = broadcastReceivedFlag;
  }

  /**
   * Starts a periodic check that refreshes the network status once Internet
   * availability matches the given state.
   */
  synchronized private static void notifyWhenInternetBecomesAvailable(Context context, boolean whenOnline) {
    // A call while a poll is running is ignored, even if it asks for the opposite state.
    if (!internetPingInProgress) {
      internetPingInProgress = true;
      Timer timer = new Timer();
      InternetConnectivityCheck internetConnectivityChecker =
          new InternetConnectivityCheck(context, whenOnline);

      if (whenOnline) {
        timer.schedule(internetConnectivityChecker,
            INTERNET_CHECK_WHEN_ONLINE_INTERVAL_MS, INTERNET_CHECK_WHEN_ONLINE_INTERVAL_MS);
      } else {
        timer.schedule(internetConnectivityChecker,
            INTERNET_CHECK_WHEN_OFFLINE_INTERVAL_MS, INTERNET_CHECK_WHEN_OFFLINE_INTERVAL_MS);
      }
    }
  }

  private static class InternetConnectivityCheck extends TimerTask {
    private final Context context;
    private final boolean whenOnline;

    InternetConnectivityCheck(Context context, boolean whenOnline) {
      this.context = context;
      this.whenOnline = whenOnline;
    }

    @Override
    public void run() {
      // Example: whenOnline false and every ping fails, so the condition holds and the task fires.
      boolean conditionToNotify = whenOnline == isInternetAvailable();

      if (conditionToNotify) {
        Log.d(TAG, "Internet is " + (whenOnline ? "" : "no longer ")
            + "available now. Forcing network status refresh");
        // Cleared before the refresh so that refresh can start a new poll.
        internetPingInProgress = false;

        // Loss goes through the debounced path. Regained Internet refreshes immediately on the
        // timer thread.
        if (!whenOnline) {
          refreshNetworkStatusWithDelay(context);
        } else {
          refreshNetworkAndInternetStatus(context, true);
        }

        // Stops further runs of this task once it has notified.
        cancel();
      } else {
        Log.d(TAG, "Internet is " + (whenOnline ? "not " : "") + "available. Keep checking...");
      }
    }
  }

  /**
   * Helper to ping IP. If any of the IPs is responsive, method will return true.
   */
  public static boolean isInternetAvailable() {
    init();
    boolean result = false;
    try {
      int executionStatus = -1;
      // Tries the commands in order and stops at the first zero exit status; an empty list yields
      // false.
      for (String pingCommand : pingCommandLines) {
        Process pingProcess = Runtime.getRuntime().exec(pingCommand);
        // Blocks until ping exits, which the -W timeout and the single packet bound.
        executionStatus = pingProcess.waitFor();
        if (executionStatus == 0) {
          result = true;
          break;
        }
      }
    } catch (IOException e) {
      Log.e(TAG, "isInternetAvailable fails: " + e.getMessage());
    } catch (InterruptedException e2) {
      Log.e(TAG, "isInternetAvailable interrupted: " + e2.getMessage());
    }
    return result;
  }

  /**
   * Waits given interval of time for a network transition event.
   * @param millis The number of milliseconds to wait.
   */
  public static void WaitForNetworkEvent(long millis) {
    // Returns when the event is set or after millis; an interrupt is logged and the method
    // returns.
    try {
      networkEventReceived.waitOne(millis);
    } catch (InterruptedException e) {
      Log.e(TAG, "WaitForNetworkEvent() received exception", e);
    }
  }

  /**
   * Checks if there's no activity running in the foreground.
   * @return Returns true if there's no activity running in the foreground. False otherwise.
   */
  private static boolean isInBackground() {
    // Returns false when there is no main activity, so a refresh proceeds in that case.
    return Helper.getMainActivity() != null && Helper.isInBackground();
  }

  private static void init() {

    if (pingCommandLines == null) {
      pingCommandLines = getPingCommandLines();
    }
  }

  private static native String getConfigPingServerIp();

  private static native int getConfigPingTimeout();

  private static String[] getPingCommandLines() {
    String[] serverIpArray = parseIpString(getConfigPingServerIp());
    List<String> commandLinesArray = new ArrayList<>();

    int configTimeout = getConfigPingTimeout();
    // A non-positive configured timeout falls back to the current default, initially 3 s.
    if (configTimeout > 0) {
      internetConnectivityTimeoutSec = configTimeout;
    } else {
      Log.e(TAG, "Config contains invalid timeout value:" + configTimeout);
      configTimeout = internetConnectivityTimeoutSec;
    }

    for (String serverIp : serverIpArray) {
      Log.d(TAG, "Pinging IP address: " + serverIp);
      try {
        // Entries that InetAddress cannot resolve are logged and left out of the command list.
        InetAddress inetAddress = InetAddress.getByName(serverIp);
        if (inetAddress != null) {
          String pingCommand = String.format(Locale.US, "/system/bin/ping -W %d -c 1 %s",
              configTimeout, serverIp);
          commandLinesArray.add(pingCommand);
        }
      } catch (Exception e) {
        Log.e(TAG, "Could not parse server IP addr: " + serverIp + "; Error:" + e.getMessage());
      }
    }
    return commandLinesArray.toArray(new String[0]);
  }

  private static String[] parseIpString(String serverIpString) {
    List<String> serverIpArray = new ArrayList<>();
    String delim = getSeparator(serverIpString);
    String[] tmpServerIp = serverIpString.split(delim);
    for (String serverIp : tmpServerIp) {
      // Whitespace is removed after splitting. Repeated spaces then produce empty tokens, which
      // the check below drops.
      serverIp = serverIp.replaceAll("\\s", "");
      if (!serverIp.isEmpty()) {
        serverIpArray.add(serverIp);
      }
    }
    return serverIpArray.toArray(new String[0]);
  }

  private static String getSeparator(String serverIpString) {
    String delim = " ";
    // A semicolon wins over a comma, and a comma over a space. With mixed separators, the other
    // separator stays inside the tokens.
    if (serverIpString.contains(";")) {
      delim = ";";
    } else if (serverIpString.contains(",")) {
      delim = ",";
    }
    return delim;
  }

  /**
   * Sets the current network connection type to none.
   */
  public static void setCurrentNetworkConnectionTypetoNone() {
    // The next refresh then compares against None, so any live connection counts as a change.
    currentNetworkConnectionType = C.NetworkConnectionType.UCConnectionTypeNone;
  }

  /**
   * Helper to call refresh method with delay.
   * In case if more than one network change is received it removes the previous message and cancels.
   * @param context The context the refresh runs with
   */
  private static void refreshNetworkStatusWithDelay(Context context) {
    //To delay receiving of the wanted messages
    if (handler != null) {
      // Debounce example with a 10 s delay: broadcasts at 0 s and 3 s cancel the first message,
      // leaving one refresh at 13 s.
      Log.d(TAG, "remove handler messages");
      handler.removeMessages(MESSAGE_WHAT_PARAM);
      handler = null;
    }
    // The new handler holds the latest broadcast's context, which the refresh will use.
    handler = new NetworkTransitionHandler(context);
    handler.sendEmptyMessageDelayed(MESSAGE_WHAT_PARAM, NETWORK_CALLBACK_DELAY);
  }

  /**
   * Handler to delay receiving of a message
   */
  private static class NetworkTransitionHandler extends Handler {
    private Context context;
    public NetworkTransitionHandler(Context context) {
      // Bound to the main looper, so the delayed refresh, including its pings, runs on the UI
      // thread.
      super(Looper.getMainLooper());
      this.context = context;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      Log.d(TAG, "NetworkBroadcastReceiver - handleMessage");
      // Refreshes reached through this handler always ask for a reload.
      NetworkBroadcastReceiver.refreshNetworkAndInternetStatus(context, true);
    }
  }
}

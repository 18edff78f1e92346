/*
 * Runs a loop that takes commands from a native command queue, acts on each one by its type, and
 * writes the outcome back to the queue as key/value return values, while adding a numbered row per
 * command to an on-screen table. Internal commands end the loop, authenticate, pause, or complete
 * every saved command at once. Authentication uses a client certificate request to STS when a
 * matching asset exists and a browser-driven login otherwise. Bridge and async commands tied to an
 * event name stay in savedCommands until completeAsyncCommands finishes them, with payloads
 * appended from other threads by completeAsyncCommand. All view changes after construction are
 * handed to runner, which is also cast to Context and Activity.
 */
package ericsson.tv.cloud.client.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.JsonReader;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;

import com.tangerineglobal.start.tv.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * doLogin blocks on latches that only Runnables handed to runner count down, so run must not
 * execute on the thread that runner uses to execute them.
 */
public class StartCommandThread implements Runnable {
    
    /**
     * commandKey and commandIdKey are the JSON fields left out when a bridge response is copied
     * into return values; successKey is the return key that carries each command's outcome.
     */
    private static final String commandIdKey = "commandId";
    private static final String commandKey = "command";
    private static final String successKey = "success";
    /**
     * Static and replaced at the start of run, so every method that uses it relies on run having
     * started.
     */
    private static NativeTest commandQueue;
    static final String TAG = "COMMANDTHREAD";
    /**
     * While true, doLogin is reached only when no certificate asset matches the account.
     */
    private static final boolean AUTHENTICATE_BY_CERTIFICATE = true;

    /**
     * Replaced for each login phase and counted down from Runnables run through runner, hence
     * volatile.
     */
    private volatile CountDownLatch completionLatch = null;
    private final IWebBrowser browser;
    private final IRunner runner;
    private final IPlayState playState;
    private final IDoAction doAction;
    private final UserInterface ui;

    private static final Pattern BridgeRegisterCallbackRegex = Pattern.compile("[?&]callback=([^&]*)(?:&|$)");
    /**
     * Maps an event name (a bridge callback's or an async command's) to a list. Element 0 is the
     * Long command id, and any later elements are event payload strings appended by
     * completeAsyncCommand. Iterate it only while synchronized on the map itself.
     */
    private Map<String, List> savedCommands;

    /**
     * stsToken and userId are filled by either authentication path and go into the setEnvironment
     * bridge URI.
     */
    private String stsToken;
    private String userId;

    /**
     * Host segment for every STS URL; it starts from a string resource and is replaced by a
     * non-empty env value from an auth command.
     */
    private String envString = null;

    /**
     * commandStatus is the table's first row and holds a single status TextView that
     * displayCommandStatus swaps out.
     */
    private TableLayout nativeTable;
    private ScrollView scrollView;
    private TableRow   commandStatus;

    /**
     * runner is cast to Context here and to Activity when loading certificates, so the object
     * passed must be both.
     */
    public StartCommandThread(IWebBrowser browser, IRunner runner, IPlayState playState, IDoAction doAction, UserInterface ui, TableLayout table, ScrollView scrollView) {
        this.browser = browser;
        this.runner = runner;
        this.playState = playState;
        this.doAction = doAction;
        this.ui = ui;
        this.nativeTable = table;
        this.scrollView = scrollView;
        this.savedCommands = Collections.synchronizedMap(new HashMap<String, List>());

        envString = ((Context) runner).getString(R.string.envString);
        createTableLayout();
    }


    /**
     * Adds the status row directly rather than through runner, unlike every later view change.
     */
    private void createTableLayout() {

        Context ctx = (Context) runner;

        final float scale = ctx.getResources().getDisplayMetrics().density;

        commandStatus = new TableRow(ctx);
        TextView queueStatus = new TextView(ctx);
        queueStatus.setGravity(Gravity.CENTER_HORIZONTAL);
        queueStatus.setText("Command Queue Not Ready");
        queueStatus.setTextColor(Color.BLUE);
        queueStatus.setTextSize(Dimension.SP, 24);

        commandStatus.addView(queueStatus);

        nativeTable.addView(commandStatus);
    }

    /**
     * Replaces the status row's only child with a new TextView holding msg; the change runs
     * through runner.
     */
    private void displayCommandStatus(final String msg) {

        runner.run(new Runnable() {
            @Override
            public void run() {
                TextView queueStatus = new TextView((Context) runner);
                queueStatus.setGravity(Gravity.CENTER_HORIZONTAL);
                queueStatus.setText(msg);
                queueStatus.setTextColor(Color.BLUE);
                queueStatus.setTextSize(Dimension.SP, 24);

                commandStatus.removeAllViews();
                commandStatus.addView(queueStatus);
            }
        });
    }

    /**
     * Appends a row "counter: text" followed by a 1-pixel dark ruler. Margins are scaled by screen
     * density; at density 2.0 they are 20 px left and 40 px top, right and bottom.
     */
    private void displayCommands(final int commandCounter, final String commandString) {

        runner.run(new Runnable() {
            @Override
            public void run() {

                String commandText = commandCounter+": "+commandString;

                Context ctx = (Context) runner;

                int LeftMaring = (int) (10 * ctx.getResources().getDisplayMetrics().density);
                int TopMaring = (int) (20 * ctx.getResources().getDisplayMetrics().density);
                int RightMaring =(int) (20 * ctx.getResources().getDisplayMetrics().density);
                int BottomMaring = (int) (20 * ctx.getResources().getDisplayMetrics().density);

                TableRow row = new TableRow((Context) runner);

                TableRow.LayoutParams lphorizontalrow1 = new TableRow.LayoutParams();
                lphorizontalrow1.setMargins(LeftMaring, TopMaring, RightMaring, BottomMaring);

                TextView command = new TextView((Context) runner);
                command.setGravity(Gravity.BOTTOM);
                command.setText(commandText);
                command.setTextColor(Color.BLUE);
                command.setTextSize(Dimension.SP, 18);

                row.addView(command, lphorizontalrow1);

                nativeTable.addView(row);

                View ruler = new View((Context) runner);
                ruler.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
                ruler.setBackgroundColor(Color.DKGRAY);

                nativeTable.addView(ruler);

                // The scroll is posted to the ScrollView so it is queued behind the work that adds
                // the rows just created.
                if(scrollView != null)
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                        }
                    });
            }
        });
    }

    /**
     * Installs a new process-wide default CookieManager carrying the token as an access-token
     * cookie for the STS host, then GETs /bootstrap with the same token in the Authorization
     * header. Streams the top-level JSON object and returns the first UserId string found. Returns
     * null when UserId is absent or when any exception is thrown, since every exception is logged
     * and swallowed.
     */
    private String getUserId(final String stsToken) {
        String result = null;
        HttpsURLConnection bootstrapConn = null;
        try {
            final CookieManager cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
            HttpCookie accessToken = new HttpCookie("access-token", stsToken);
            String domain = "sts."+envString+".streamhost.example";
            String baseUri = "https://"+domain+"/";
            accessToken.setDomain(domain);
            accessToken.setPath("/");
            accessToken.setVersion(0);
            cookieManager.getCookieStore().add(new URI(baseUri), accessToken);

            URL url = new URL(baseUri + "bootstrap");
            bootstrapConn = (HttpsURLConnection) url.openConnection();
            bootstrapConn.addRequestProperty("Authorization", "MRCSRF csrf_token=\""+stsToken+"\"");
            InputStream in = new BufferedInputStream(bootstrapConn.getInputStream());
            JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Expects the response body to be a JSON object; any other shape throws and ends in
            // the null result.
            jsonReader.beginObject();
            while(jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("UserId")) {
                    result = jsonReader.nextString();
                    break;
                } else {
                    jsonReader.skipValue();
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error on reading userId: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Error on reading userId: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error on reading userId: " + e.getMessage());
        } finally {
            // Runs on success and failure alike, so the connection is released even when reading
            // fails.
            if(bootstrapConn != null) {
                bootstrapConn.disconnect();
            }
        }
        return result;
    }

    /**
     *
     * @param accountName
     * @param password
     * @return Return error string or null in case of success.
     */
    private String doLogin(String accountName, String password) {
        // Clear stsToken and userId.
        this.stsToken = null;
        this.userId = null;
        // Created before Login is handed to runner so that Login's completion callback counts down
        // this latch and not an older one.
        this.completionLatch = new CountDownLatch(1);

        String domain = "sts."+this.envString+".streamhost.example";
        String baseUri = "https://"+domain+"/";
        // The signin URL embeds envString twice, once in the host and once in the encoded
        // redirect_uri.
        String bootstrapUrl = baseUri + "v1/oauth/signin/test?response_type=&redirect_uri=https%3a%2f%2fsts."+this.envString+".streamhost.example%2fDefault.aspx?error=&error_description=";

        // Login receives the browser and a Runnable to call when done; the await below blocks
        // until that Runnable runs.
        runner.run(new Login(this.browser, bootstrapUrl, accountName, password, new Runnable() {
            @Override
            public void run() {
                // Countdown Login completion latch
                completionLatch.countDown();
            }
        }));

        String result = null;
        try {
            completionLatch.await();
        } catch (Exception e) {
            result="completionLatch.await() login throws";
        }

        // Second phase: the access-token cookie is read from the browser through runner, and this
        // thread waits on a fresh latch for it.
        if (result == null) {
            // Do next step

            // Setup & increase completion latch
            this.completionLatch = new CountDownLatch(1);

            runner.run(new Runnable() {
                @Override
                public void run() {
                    // Get STSToken
                    stsToken = browser.getCookie("access-token", null);

                    // Countdown Login completion latch
                    completionLatch.countDown();
                }
            });
            try {
                completionLatch.await();
            } catch (Exception e) {
                result="completionLatch.await() browser.getCookie() throws";
            }
        }

        // Query userId
        this.userId = getUserId(this.stsToken);

        // Error precedence: a wait failure message first, then a missing token or user id; null
        // only when both values were obtained.
        if (result != null && result.isEmpty()==false) {
            return result;
        }

        if (this.stsToken == null || this.userId == null) {
            return "Login authentication failed.";
        }

        // Succeed
        return null;
    }

    /**
     * Called from outside this thread. Payloads for an event name that was not registered by a
     * bridge callback or an async command are dropped.
     */
    public void completeAsyncCommand(String eventName, String eventData) {
        // Called from other threads; payloads arrive here and are joined later in
        // completeAsyncCommands.
        Log.d(TAG, "Callback: " + eventName + "(" + eventData + ")");
        try {
            // Lock the map for the whole get-and-append so completeAsyncCommands or isCommandSaved
            // never iterate while a payload is being added.
            synchronized (savedCommands) {
                // run stores ArrayLists; any other list type ends in the ClassCastException branch
                // and the payload is dropped.
                ArrayList cmdList = (ArrayList) savedCommands.get(eventName);
                if (cmdList != null) {
                    cmdList.add(eventData);
                }
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Internal error: " +e.getMessage());
        }
    }


    public void run() {
        Log.d(TAG, "Command Thread has started!");
        // Cookies are cleared before any authentication command can read the access-token cookie.
        this.browser.removeAllCookies();
        runner.run(new Runnable() {
            @Override
            public void run() {
                browser.hide();
            }
        });
        // A fresh queue is created each time run starts.
        commandQueue = new NativeTest();

        // waitStatus false means the current bridge command's response still has to be copied into
        // return values after the dispatch.
        int     commandCounter = 0;
        String  responses = null;
        boolean waitStatus = true;
        boolean finished = false;

        while (!finished) {

            displayCommandStatus("Loaded & waiting");

            // Blocks until the queue supplies the next command id; type and name are read for that
            // id.
            long commandId = commandQueue.WaitForNextCommand();
            int type = commandQueue.GetCommandType(commandId);
            String command = commandQueue.GetCommandName(commandId);

            Log.d(TAG, "Command name is " + command + " | " + type);

            displayCommandStatus("Processing command");

            if (type == CommandConstants.COMMAND_TYPE_INTERNAL.getNumber()) {

                // Handle *Done* command
                if (command.equals(CommandConstants.DONE_COMMAND_STRING.getString())) {

                    commandCounter++;
                    displayCommands(commandCounter, "Done");

                    commandQueue.SetReturnValueForKey(commandId, successKey, "true");
                    // The loop ends after this iteration completes the Done command.
                    finished = true;

                } else if (command.equals(CommandConstants.AUTH_COMMAND_STRING.getString())) {
                    commandCounter++;
                    displayCommands(commandCounter, command);

                    // accountName must not be null, because indexOf is called on it below.
                    String accountName = commandQueue.GetValueForKey(commandId, CommandConstants.AUTH_COMMAND_USER.getString());
                    String envString = commandQueue.GetValueForKey(commandId, CommandConstants.AUTH_COMMAND_ENV.getString());
                    String password = commandQueue.GetValueForKey(commandId, CommandConstants.AUTH_COMMAND_PASS.getString());

                    // A null or empty env keeps the previous envString, so later commands use the
                    // last non-empty value.
                    if (envString != null && envString.isEmpty() == false) {
                        this.envString = envString;
                    }

                    String errorMassage = null;

                    if (AUTHENTICATE_BY_CERTIFICATE) {

                        // "user@host" gives key name "user" and asset "user.cer.pfx"; a name
                        // without '@' is used whole.
                        int i = accountName.indexOf('@');
                        String keyName = i>=0 ? accountName.substring(0, i) : accountName ;
                        // Load certificate
                        InputStream inputStream = null;
                        try {
                            // A missing asset leaves inputStream null, which sends authentication
                            // to doLogin.
                            inputStream = ((Activity) runner).getAssets().open(keyName+".cer.pfx");
                        } catch (java.io.IOException e) {}

                        this.userId = null;
                        this.stsToken = null;

                        if (inputStream != null) {
                            try {
                                // STSRequestViaCert reports failures as a JSON object instead of
                                // throwing; getSTSRequestError returns an empty string when that
                                // object holds no error, so empty means success.
                                JSONObject sts = STSRequestViaCert(inputStream, password);
                                errorMassage = getSTSRequestError(sts);
                                if (errorMassage == null || errorMassage.isEmpty()) {
                                    // A successful response must contain AccessToken and
                                    // Bootstrap.UserId; either missing throws JSONException and
                                    // becomes the error message.
                                    this.stsToken = sts.getString("AccessToken");
                                    this.userId = sts.getJSONObject("Bootstrap").getString("UserId");
                                }
                            } catch (JSONException e) {
                                errorMassage = "JSON exception when try to extract STS token and user id: " + e.getMessage();
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        } else {
                            errorMassage = doLogin(accountName, password);
                        }
                    } else {
                        errorMassage = doLogin(accountName, password);
                    }

                    if (errorMassage == null || errorMassage.isEmpty()) {
                        // On success the token, user id and account are pushed to the web side
                        // through this setEnvironment bridge URI; DoAction's reply is not used.
                        String bridgeUri = "bridge://devTools/setEnvironment?accessToken="+this.stsToken+"&userId="+this.userId+"&accountId="+accountName+"&tenantId=default";
                        doAction.DoAction(bridgeUri);
                        commandQueue.SetReturnValueForKey(commandId, successKey, "true");
                    } else {
                        Log.e(TAG, errorMassage);
                        // The failure reason is carried inside the success value, e.g. "false
                        // (Login authentication failed.)".
                        commandQueue.SetReturnValueForKey(commandId, successKey, "false (" + errorMassage + ")");
                    }

                // Handle *Pause* command
                } else if (command.equals(CommandConstants.DELAY_COMMAND_STRING.getString())) {

                    commandCounter++;
                    displayCommands(commandCounter, "delay");

                    try {
                        String timeInSeconds = commandQueue.GetValueForKey(commandId, CommandConstants.PAUSE_COMMAND_SECONDS.getString());
                        // "3" sleeps 3000 ms; a null or non-numeric value makes parseInt throw
                        // NumberFormatException and returns "false".
                        int timeToSleepInMillis = Integer.parseInt(timeInSeconds) * 1000;
                        Thread.sleep(timeToSleepInMillis);
                        commandQueue.SetReturnValueForKey(commandId, successKey, "true");
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "Could not convert seconds to integer");
                        commandQueue.SetReturnValueForKey(commandId, successKey, "false");
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Could not pause the thread");
                        commandQueue.SetReturnValueForKey(commandId, successKey, "false");
                    }
                } else if (command.equals(CommandConstants.INTERNAL_XML_END_COMMAND_STRING.getString())) {
                    // Completes every saved bridge and async command at once and reports their
                    // collected event payloads.
                    this.completeAsyncCommands();
                }
                // Internal commands set their own return values
                waitStatus = true;

            } else if (type == CommandConstants.COMMAND_TYPE_BRIDGE.getNumber()) {
                // Handle Bridge command
                String bridgeUri = commandQueue.GetCommandString(commandId);

                commandCounter++;
                displayCommands(commandCounter, bridgeUri);

                // app_ready is listed in the table but not sent to doAction, so responses keeps
                // its previous value.
                if (!command.equalsIgnoreCase("app_ready")) {
                    responses = doAction.DoAction(bridgeUri);
                }

                // Set to false so the response is copied below, unless a callback registration
                // switches it back.
                waitStatus = false;

                // Process callback parameter to allow some bridge commands to be completed asynchronously
                Matcher m = BridgeRegisterCallbackRegex.matcher(bridgeUri);
                // A non-empty callback name saves the command under that event name;
                // isCommandSaved then stops it from being completed at the end of this iteration.
                if (m.find()) {
                    String eventName = m.group(1);
                    if (eventName.length()>0) {
                        List<Long> cmdIds = new ArrayList<Long>();
                        cmdIds.add(commandId);
                        // Registering the same event name again completes the earlier saved command
                        // and replaces its id.
                        List previous = savedCommands.put(eventName, cmdIds);
                        if (previous != null) {
                            // Element 0 of each saved list is the Long command id.
                            long previousId = (Long) previous.get(0);
                            commandQueue.SetReturnValueForKey(previousId, successKey, "true");
                            commandQueue.CompletedCommand(previousId);
                        }
                        // The command is completed later in completeAsyncCommands()
                        waitStatus = true;
                    }
                }

            } else if (type == CommandConstants.COMMAND_TYPE_SHELL.getNumber()) {
                // Handle Shell command
                Log.d(TAG, "Received a shell command we're currently ignoring");

            } else if (type == CommandConstants.COMMAND_TYPE_ASYNC.getNumber()) {

                String eventName = commandQueue.GetCommandString(commandId);
                // The command string is used as the bridge URI passed to doAction.
                String bridgeUri = commandQueue.GetCommandString(commandId);

                commandCounter++;
                displayCommands(commandCounter, bridgeUri);


                // Handle AnalyticPlayback command
                if (command.equalsIgnoreCase(CommandConstants.ASYNC_ANALYTICS_PLAYBACK_METRICS.getString())) {

                    doAction.DoAction(bridgeUri);

                    // Saved under a fixed event key instead of the command string, so
                    // completeAsyncCommand payloads sent under that key are attached to this
                    // command.
                    savedCommands.put(CommandConstants.KEY_PLAYBACK_METRICS.getString(), new ArrayList<Object>(Collections.singletonList(commandId)));

                // Handle playbackPositionChanged command
                } else if (command.equalsIgnoreCase(CommandConstants.ASYNC_ON_PLAYBACK_POSITION_CHANGED.getString())) {

                    doAction.DoAction(bridgeUri);

                    savedCommands.put(CommandConstants.KEY_ON_PLAYBACK_POSITION_CHANGED.getString(), new ArrayList<Object>(Collections.singletonList(commandId)));

                } else {
                    Log.e(TAG, "Async command: " + command +"not supported");
                    // Not saved, so this command is completed at the end of this iteration with
                    // success "false".
                    commandQueue.SetReturnValueForKey(commandId, "success", "false");
                }
                waitStatus = true;

            }

            // Each field of the JSON response except command and commandId becomes a return value;
            // {"command":"c","commandId":"7","volume":"5"} sets only volume=5.
            if (!waitStatus) {
                if (responses == null) {
                    // A null response counts as plain success.
                    commandQueue.SetReturnValueForKey(commandId, successKey, "true");
                } else {
                    JSONObject jsonResponses = null;
                    try {
                        jsonResponses =new JSONObject(responses);
                        Iterator<?> keys = jsonResponses.keys();

                        while( keys.hasNext() ) {
                            String key = (String)keys.next();
                            String value = String.valueOf(jsonResponses.getString(key));

                            if (key.equals(commandKey) || key.equals(commandIdKey)) {
                                continue;
                            }

                            commandQueue.SetReturnValueForKey(commandId, key, value);
                        }

                        // Cleared so the next bridge command does not reuse this response.
                        responses = null;
                        waitStatus = true;

                    } catch (JSONException e) {

                        Log.d(TAG, "Could not parse JSON from callback");
                    }
                }
            }
            // Saved commands are completed later by completeAsyncCommands or by a later
            // registration under the same event name.
            if (!isCommandSaved(commandId)) {
                commandQueue.CompletedCommand(commandId);
            }
        }
        displayCommandStatus("Command Queue Closed");

    }

    /**
     * Linear scan of every saved list's first element; the Long is unboxed, so the comparison is
     * numeric.
     */
    private Boolean isCommandSaved(long cmdId) {
        synchronized (savedCommands) {
            for (Object value : savedCommands.values()) {
                try {
                    List cmdList =( List) value;
                    if ((Long)cmdList.get(0) == cmdId) {
                        return true;                    
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, "Internal error: " +e.getMessage());
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * For each saved entry, sets success to "true" and joins its payloads: none adds no event key,
     * one is returned as is, several become "[a,b]". For [7, "{x}", "{y}"] under "onDone", command
     * 7 gets onDone="[{x},{y}]". Each command is then completed and the map is emptied, all under
     * the map's lock.
     */
    private void completeAsyncCommands() {
        try {
            synchronized (savedCommands) {
                for (Map.Entry<String, List> entry : savedCommands.entrySet()) {
                    String eventName = entry.getKey();
                    List events = entry.getValue();
                    long cmdId = (Long )events.get(0);
                    commandQueue.SetReturnValueForKey(cmdId, "success", "true");
                    int eventsSize = events.size();
                    String result="";
                    if(eventsSize > 2) {
                        result+="[";
                    }
                    for(int i=1; i<eventsSize; i++) {
                        if(i>1) {
                            result+= ",";
                        }
                        result+=(String)events.get(i);
                    }

                    if(eventsSize > 2) {
                        result+="]";
                    }
                    if(eventsSize > 1) {
                        commandQueue.SetReturnValueForKey(cmdId,eventName,result);
                    }
                    commandQueue.CompletedCommand(cmdId);
                }
                savedCommands.clear();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Internal error " + e.getMessage());
        }
    }


    /**
     * Wraps msg under the key that getSTSRequestError reads, which marks the object as a failure.
     */
    @NonNull static private JSONObject STSRequestErrorJSON(String msg) {
        JSONObject res = new JSONObject();
        try {
            res.put("STSRequestViaCertError", msg);
            return res;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static private String getSTSRequestError(JSONObject stsResult) {
        // optString returns an empty string when the key is absent, i.e. for a real STS response.
        return stsResult.optString("STSRequestViaCertError");
    }

    /**
     * Sends GET /certActive to the certificate STS host, authenticating with the PKCS12 client
     * certificate read from certIs and unlocked by certPwd. Each failing step returns an error
     * object from STSRequestErrorJSON instead of throwing. A 200 response body is parsed and
     * returned as JSON, and certIs is closed on every path that reaches the SSL setup.
     */
    @NonNull private JSONObject STSRequestViaCert(InputStream certIs, String certPwd) {
        String domain = "appgw-stsssl."+this.envString+".streamhost.example";
        String baseUri = "https://"+domain;
        String requestUri = baseUri + "/certActive";

        Log.i(TAG, "Attempted STS server: " + requestUri);

        URL url = null;
        HttpsURLConnection conn = null;
        try {
            url = new URL(requestUri);
        } catch (MalformedURLException e) {
            return STSRequestErrorJSON(e.getMessage());
        }
        try {
            conn = (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG,"Fail to connect to " + url.toString());
            return STSRequestErrorJSON("Fail to connect to " + url.toString());
        }

        try {
            conn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            return STSRequestErrorJSON(e.getMessage());
        }
        conn.setRequestProperty("Accept", "application/json");

        try {
            // Load the client certificate key store from the PKCS12 stream
            SSLContext sslContext = SSLContext.getInstance("TLS");
            String kmfAlg = KeyManagerFactory.getDefaultAlgorithm();
            Log.i(TAG, "Algorithm used for KeyManagerFactory is \""+kmfAlg+"\"");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlg);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pwdChars = certPwd.toCharArray();
            // The same password unlocks both the PKCS12 store and the private key inside it.
            ks.load(certIs, pwdChars);
            certIs.close();
            kmf.init(ks, pwdChars);
            // Null trust managers make SSLContext use the platform's default trust store for the
            // server certificate.
            sslContext.init(kmf.getKeyManagers(), null, null);
            // Must be set before getResponseCode, which opens the connection.
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            Log.e(TAG, "Caught exception: " + e.getMessage());
            return STSRequestErrorJSON("Caught exception while setting up SSL context: "+e.getMessage());
        } finally {
            try {
                certIs.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            // getResponseCode sends the request; any code other than 200 becomes an error object.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                Log.e(TAG, "Response code from STS request is not 200: " + Integer.toString(responseCode));
                return STSRequestErrorJSON("Response code from STS request is not 200: "+Integer.toString(responseCode));
            }
        } catch(IOException e) {
            Log.e(TAG, "STS HTTPS Get request throws " + e.getMessage());
            return STSRequestErrorJSON("STS HTTPS GET throws: "+e.getMessage());
        }

        String jsonResponseStr = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder out = new StringBuilder();
            String newLine;
            // Lines are joined without separators, which leaves a JSON body's meaning intact.
            while ((newLine = in.readLine()) != null) {
                out.append(newLine);
            }
            jsonResponseStr = out.toString();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "Caught exception as try to read from the content of the STS response: " + e.getMessage());
            return STSRequestErrorJSON("Caught exception as try to read from the content of the STS response: "+e.getMessage());
        }

        try {
            return new JSONObject(jsonResponseStr);
        } catch (JSONException e) {
            Log.e(TAG, "Fail to parse in JSON string from the STS response, exceptio = " + e.getMessage());
            return STSRequestErrorJSON("Fail to parse in JSON string from the STS response, exceptio = "+e.getMessage());
        }
    }
}

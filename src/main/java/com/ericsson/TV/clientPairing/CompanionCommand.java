/*
 * Carries commands from a web page's JavaScript to paired set-top-box companions and sends each
 * result back as JSON through the web browser's evaluateJavascript. A CompanionCommand holds one
 * command name, its return object and its parameters. run() rewrites shorthand and debug names
 * into real commands, looks up the Companion named by the "Id" parameter and dispatches to it.
 * Commands that finish later hand the return object and this instance (as the
 * IBridgeCallAsyncReturn) to the Companion, then clear _cmdReturn so run() does not answer a
 * second time. pairAllSTB pings candidate boxes on one thread each and joins them with a
 * CountDownLatch, so a waiting thread can report the box list or the at-home result. The static
 * targetId and onPairingReceivedCallback are shared by every instance.
 */
package com.ericsson.TV.clientPairing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ericsson.tv.cloud.client.android.IBridgeCallAsyncReturn;
import ericsson.tv.cloud.client.android.IWebBrowser;
import ericsson.tv.cloud.client.android.StreamPlayerController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each bridge command gets its own instance, which is run once. The same object is also the async
 * return target that Companion methods call back into.
 */
public class CompanionCommand implements Runnable, IBridgeCallAsyncReturn {
    private static final String TAG = "Companion/Bridge";
    private static final String SUCCESS_KEY = "success";
    private static final int DEFAULT_COMPANION_ENCODING = 1;

    private IWebBrowser _webBrowser;
    private String _cmd;
    /**
     * Starts as the caller's return object. It is set to null as soon as another path takes over
     * replying, and that null is what stops the final reply at the end of run().
     */
    private JSONObject _cmdReturn;
    private JSONObject _params;
    /**
     * Resolved in run() from the "Id" parameter. It stays null when "Id" is missing or when no
     * companion matches it.
     */
    private Companion _companion = null;
    /**
     * May be null. The fallback and status-saving code in pairAllSTB checks for that before using
     * it.
     */
    private StreamPlayerController controller = null;

    /**
     * Leaves the browser, command, return object and params null. That suits only paths that never
     * touch them, such as pairAllSTB with AtHomeFromPlayer, where cbData is null and no reply is
     * sent to the page.
     */
    public CompanionCommand(StreamPlayerController controller) {
        this.controller = controller;
    }

    // the async result can be returned from thread, while the webview.evaluateJavascript has to be
    // dispatched in the uithreadhandler
    Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * _cmd arrives without the "companion/" prefix. The return object must be non-null, and its
     * "Name" entry is swapped for a "command" entry. For example, cmd "seek" gives
     * {"command":"companion/seek", ...}. A JSONException there is rethrown unchecked.
     */
    public CompanionCommand(IWebBrowser webBrowser, String cmd, JSONObject cmdReturn, JSONObject params) {
        this._webBrowser = webBrowser;
        this._cmd = cmd;
        this._cmdReturn = cmdReturn;
        this._params = params;
        // existing return object contains cmd Name, which this class expects that it is stripped
        // original commands are always prepended with "companion/"
        this._cmdReturn.remove("Name");
        try {
            this._cmdReturn.put("command", "companion/" + this._cmd);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Log.d(TAG, "Command Return is " + this._cmdReturn.toString());
    }

    public void setStreamPlayerController(StreamPlayerController streamPlayerController) {
        controller = streamPlayerController;
    }

    @Override
    public void ReturnFromMainThread(String retVal) {
        String func = "window.Communicator.messageReceived(" + retVal + ")";
        Log.d(TAG, "##JS call " + func);
        _webBrowser.evaluateJavascript(func, null);
    }

    @Override
    public void ReturnFromThread(final String retVal) {
        uiThreadHandler.post(new Runnable() {
            public void run() {
                ReturnFromMainThread(retVal);
            }
        });
    }

    /**
     * The callback name is inserted as written, while the value is escaped into a JavaScript
     * string. For example, cbFunction "f" with retVal [{"Id":"x"}] runs f("[{\"Id\":\"x\"}]"), so
     * the page has to parse the string itself.
     */
    public void JSCallback(final String cbFunction, final String retVal) {
        uiThreadHandler.post(new Runnable() {
            public void run() {
                // pass the value as a quoted JS string literal
                String call = cbFunction + "(" + JSONObject.quote(retVal) + ")";
                Log.d(TAG, call);
                _webBrowser.evaluateJavascript(call, null);
            }
        });
    }

    static final String theaterId = "42e13690-abb0-4d3a-9dd0-76a657c24129";
    static final String ronId = "6A317da2-9e0a-4fb8-906b-4e3ac857400e";
    /**
     * The box Id that the shorthand "A", "B" and "C" commands and every "debug/" command write
     * into params. It overwrites any Id the caller sent.
     */
    static String targetId = theaterId;

    /**
     * A JavaScript function name registered by the onPairingReceivedCallback command and shared by
     * all instances. Ping threads started by a "pair" command call it only while it is non-null.
     */
    static private String onPairingReceivedCallback;

    /**
     * Holds the same name that run() matches for the at-home check.
     */
    static final public String CMD_isAtHome = "isAtHome";

    /**
     * Works in three steps. It first rewrites shorthand names, then resolves the companion and
     * marks the reply as failed by default, then dispatches. A branch either hands the reply off
     * and nulls _cmdReturn, or leaves it to be sent at the end.
     */
    public void run() {
        // Shorthand commands are expanded into full ones aimed at targetId. For example, "B"
        // becomes a seek to position "100", and the reply's "command" is changed to
        // "companion/seek" so it matches.
        if (_cmd.equals("B") || _cmd.equals("C") || _cmd.equals("A")) {
            try {
                _params.put("Id", targetId);
                if (_cmd.equals("B")) {
                    _params.put("position", "100");
                    _cmd = "seek";
                    _cmdReturn.put("command", "companion/" + this._cmd);
                } else if (_cmd.equals("C")) {
                    // getState receives zero placeholders for these fields together with the Id.
                    _params.put("position", 0);
                    _params.put("channel", 0);
                    _params.put("assetId", 0);
                    _params.put("mediaDescriptor", 0);
                    _cmd = "getState";
                    _cmdReturn.put("command", "companion/" + this._cmd);
                    Log.d(TAG, "Return command " + _cmdReturn.toString());
                } else if (_cmd.equals("A")) {
                   // Registers the page's onPlaybackStateChanged handler through the onEvent
                   // branch below.
                   _params.put("callback", "window.Platform.registeredCallback[\"onPlaybackStateChanged\"]");
                   _cmd = "onEvent";
                   _cmdReturn.put("command", "companion/" + this._cmd);
                } 
            } catch (JSONException je) {
                // Returning here sends no reply to the page for this command.
                Log.e(TAG, "cannot set the json object");
                return;
            }
        } else if (_cmd.startsWith("debug/")) {
            // Strips the six characters of "debug/". For example, "debug/A" becomes "A" and is
            // then mapped to a remotekey "pause". A debug name with no mapping keeps its stripped
            // name and is dispatched as it is.
            _cmd = _cmd.substring(6);
            try {
                _params.put("Id", targetId);
                if (_cmd.equals("A")) {
                    _params.put("key", "pause");
                    _cmd = "remotekey";
                } else if (_cmd.equals("B")) {
                    _params.put("key", "play");
                    _cmd = "remotekey";
                } else if (_cmd.equals("C")) {
                    _params.put("key", "skipback");
                    _cmd = "remotekey";
                }
                // Runs for every debug command, mapped or not, so the reply names the command that
                // is actually executed.
                _cmdReturn.put("command", "companion/" + this._cmd);
            } catch (JSONException je) {
                Log.e(TAG, "cannot set the json object");
                return;
            }
        }
        try {
            // A missing "Id" gives a null companion. The branches that need one then do nothing
            // and fall through to the failure reply at the end.
            _companion = Companion.companionOfSTB(_params.getString("Id"));
        } catch (JSONException je) {
            _companion = null;
        }
        // Default : failure
        setReturnSuccess(_cmdReturn, false);

        if (_cmd.equals("onEvent")) {
            if (_companion != null) {
                String cb = getStringValueFromParams("callback", "error");
                // Succeeds as soon as the callback is registered. A missing "callback" is logged
                // as an error and null is passed on.
                _companion.registerEvent(cb, _webBrowser);
                setReturnSuccess(_cmdReturn, true);
            }
        } else if (_cmd.equals("pair")) {
            // The waiting thread inside pairAllSTB sends the reply once every ping has finished.
            // Nulling _cmdReturn here stops run() from answering first.
            pairAllSTB(PairCallType.PairFromBridge);
            _cmdReturn = null;
        } else if (_cmd.equals("isAtHome")) {   /* Called from Bridge */
            pairAllSTB(PairCallType.AtHomeFromBridge);   /* Callback depending on pairing result */
            _cmdReturn = null;
        } else if (_cmd.equals("stbList")) {
            try {
                // Answers right away from the current ready states and does not ping any box.
                ArrayList<JSONObject> stbObjList = getReadySTBList();
                _cmdReturn.put("list", new JSONArray(stbObjList));
                _cmdReturn.put(SUCCESS_KEY, true);
            } catch (JSONException je) {
                Log.e(TAG, "companion/stbList: encountering exception when composing the JSON return object", je);
                throw new RuntimeException(je);
            }
        } else if (_cmd.equals("open")) {
            if (_companion == null) {
            } else {
                // A box that is not Ready only causes a warning, and the play request is still
                // sent.
                if (_companion.getReadyState() != Companion.ReadyState.Ready) {
                    Log.w(TAG, "Companion " + _companion.getTargetName() + " is not in Ready state.");
                }

                String title = getStringValueFromParams("title", "warning");
                // The title is optional and defaults to an empty string. assetId and itemId are
                // both required, and if either is missing the command replies with failure.
                if (title == null) title = "";
                String assetId = getStringValueFromParams("assetId", "error");
                String itemId = getStringValueFromParams("itemId", "error");
                if (assetId == null || itemId == null) {
                } else {
                    String profileId = getStringValueFromParams("profileId", "warning");
                    HashMap<String, String> playParams = new HashMap<String, String>();
                    playParams.put("title", title);
                    playParams.put("assetId", assetId);
                    playParams.put("itemId", itemId);
                    // profileId is added only when present, so the map never holds a null for it.
                    if (profileId != null) playParams.put("profileId", profileId);
                    try {
                        _companion.playOn(_cmd, this, _cmdReturn, playParams);
                    } catch (RuntimeException e) {
                        setReturnSuccess(_cmdReturn, false);
                        ReturnFromMainThread(_cmdReturn.toString());
                    }

                    _cmdReturn = null;
                }
            }
        } else if (_cmd.equals("tune")) {
            if (_companion == null) {
            } else {
                HashMap<String, String> playParams = new HashMap<String, String>();
                String profileId = getStringValueFromParams("profileId", "warning");
                String channel = getStringValueFromParams("channel", "warning");
                String mediaDescriptor = getStringValueFromParams("mediaDescriptor", "warning");
                String startTime = getStringValueFromParams("startTime", "warning");
                // Unlike "open", these values are put even when missing, which stores null in the
                // map.
                playParams.put("channel", channel);
                playParams.put("mediaDescriptor", mediaDescriptor);
                playParams.put("startTime", startTime);
                if (profileId != null) playParams.put("profileId", profileId);
                try {
                    _companion.playOn(_cmd, this, _cmdReturn, playParams);
                } catch (RuntimeException e) {
                    setReturnSuccess(_cmdReturn, false);
                    ReturnFromMainThread(_cmdReturn.toString());
                }

                _cmdReturn = null;
            }
        } else if (_cmd.equals("remotekey")) {
            if (_companion == null) {
            } else {
                String keyCodeStr = getStringValueFromParams("key", "error");
                if (keyCodeStr == null) {
                } else {
                    // The key string is passed unchanged, for example "pause", "play" or
                    // "skipback" from the debug mappings.
                    _companion.sendRemoteKeyCommand(this, _cmdReturn, keyCodeStr);
                    _cmdReturn = null;
                }
            }
        } else if (_cmd.equals("getState")) {
            if (_companion == null) {
            } else {
                // Passes the whole parameter object rather than selected fields.
                _companion.getState(this, _cmdReturn, _params);
                _cmdReturn = null;
            }
        } else if (_cmd.equals("seek")) {
            if (_companion == null) {
            } else {
                String posStr = getStringValueFromParams("position", "error");
                if (posStr == null) {
                } else {
                    int pos;
                    try {
                        // For example, "100" parses to 100. "abc" replies at once with the default
                        // failure and returns.
                        pos = Integer.parseInt(posStr);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "companion/seek syntax error: parameter \"position\" should be an integer");
                        ReturnFromMainThread(_cmdReturn.toString());
                        return;
                    }
                    // A negative position falls through to the failure reply at the end of run().
                    if (pos < 0) {
                        Log.e(TAG, "companion/seek syntax error: parameter \"position\" should be a non-negative integer");
                    } else {
                        _companion.sendSeekCommand(this, _cmdReturn, pos);
                        _cmdReturn = null;
                    }
                }
            }
        } else if (_cmd.equals("onPairingReceivedCallback")) {
            // Overwrites the shared callback for all instances. A missing "callback" stores null,
            // which turns off pairing notifications until a new name is registered.
            onPairingReceivedCallback = getStringValueFromParams("callback", "ignore");
            setReturnSuccess(_cmdReturn, true);
        } else if (_cmd.equals("setCC")) {
            if (_companion == null) {
            } else {
                String enabledStr = getStringValueFromParams("enabled", "ignore");
                // Only the exact string "true" turns subtitles on. A missing value, "TRUE" or "1"
                // all send false.
                boolean enabled = "true".equals(enabledStr);
                _companion.sendSubtitlesCommand(this, _cmdReturn, enabled);
                _cmdReturn = null;
            }
        }
        
        // Reached only by branches that kept the reply, whether success or the default failure.
        if (_cmdReturn != null) {
            ReturnFromMainThread(_cmdReturn.toString());
        }
    }

    /**
     * Selects how pairAllSTB chooses candidates and how it reports the result.
     */
    public enum PairCallType {
        PairFromBridge,    // Companion/Pair called from Bridge
        AtHomeFromBridge,  // Companion/isAtHome called from Bridge
        AtHomeFromPlayer   // Called from Player internally at startup
    }

    /**
     * The bridge paths first reconcile the companion list with the incoming "data". The player
     * path marks every existing companion Tentative. "pair" pings every Tentative box, while the
     * at-home paths ping only Tentative boxes whose pairing says they are in the home.
     */
    public void pairAllSTB(final PairCallType pairCallFrom) {
        if (pairCallFrom == PairCallType.PairFromBridge || pairCallFrom == PairCallType.AtHomeFromBridge) {
            preProcessPairList();
        } else {
            for (Companion companion : Companion.companions()) {
                companion.setReadyState(Companion.ReadyState.Tentative);
            }
        }

        // Captured because run() nulls _cmdReturn right after this call returns. The threads below
        // keep this reference. It is null for the controller-only constructor.
        final JSONObject cbData = this._cmdReturn;
        List<Companion> tentativeList = new ArrayList<Companion>();
        for (Companion companion : Companion.companions()) {
            if (companion.getReadyState() == Companion.ReadyState.Tentative) {
                if (pairCallFrom == PairCallType.PairFromBridge) {
                    tentativeList.add(companion);
                } else if (companion.getPairing().getIsInHome()) {
                    tentativeList.add(companion);
                }
            }
        }
        // A one-element array lets the anonymous threads change the flag. Writes happen under the
        // lock on this instance, and the latch makes them visible to the waiting thread after
        // await().
        final boolean foundDevice[] = {false};
        // One count per candidate. With no candidates, await() returns at once, so "pair" replies
        // with the current list and the at-home paths go straight to the fallback.
        final CountDownLatch latch = new CountDownLatch(tentativeList.size());

        for (final Companion c : tentativeList) {
             new Thread(new Runnable() {
                 Companion __companion = c;
                 public void run() {
                     boolean testPing = false;
                     try {
                         testPing = __companion.pingSTB("op=hello");

                         // Serializes the reporting code across ping threads, so only one of them
                         // can be first to set foundDevice.
                         synchronized(CompanionCommand.this)
                         {
                             try{
                                 if (testPing) {
                                     // For "pair", every box that answers pushes the whole ready
                                     // list to the registered callback. With three boxes
                                     // answering, the page may be called three times.
                                     if (pairCallFrom == PairCallType.PairFromBridge) {
                                         if (onPairingReceivedCallback != null) {
                                             JSONArray list = new JSONArray(getReadySTBList());
                                             JSCallback(onPairingReceivedCallback, list.toString());
                                         }
                                     } else if (!foundDevice[0]) {
                                         foundDevice[0] = true;
                                         if (pairCallFrom == PairCallType.AtHomeFromBridge) {
                                             Log.d(TAG, "Test at-home due to bridge: " + cbData.toString());
                                             // The reply carries both isUserAtHome and success as
                                             // true.
                                             cbData.put("isUserAtHome", true); // Ok, true is sent down to Bridge
                                             setReturnSuccess(cbData, true);   // Ok, top level result is also true
                                             String retVal = cbData.toString();
                                             ReturnFromThread(retVal);
                                         } else if (pairCallFrom == PairCallType.AtHomeFromPlayer) {
                                             // Test At-home from Player
                                             Log.d(TAG, "Test at-home due to player: we are At Home");
                                             controller.atHomeStatusChanged(true);
                                         }
                                         if (controller != null) controller.saveInHomeStatus(true);
                                     }

                                 }
                             }catch(Exception e){
                                 // Any failure while reporting is only logged. The count-down in
                                 // the finally block still runs.
                                 Log.w(TAG, "JSONException: " + e.getMessage()); // ignore exception
                             }
                         }
                     } finally {
                         // Counted down in a finally block, so it runs even when the ping or the
                         // reporting code throws; otherwise the waiting thread would block forever.
                         latch.countDown();
                     }
                     Log.v(TAG, "HTTP " + ((testPing) ? "succeeds" : "fails") + " when pinging " + __companion.getTargetId());
                  }
             }).start();
        }

        // Waits for all pings and then sends the single final reply, or runs the fallback, without
        // blocking the caller.
        new Thread(new Runnable() {
            public void run() {
                // Used only when no box answered an at-home check. It asks the controller for a
                // network-based in-home check, where a null controller counts as not at home,
                // saves that status and reports it.
                class InHomeFailHandler {
                    PairCallType atHomeFrom;
                    JSONObject retJSON;
                    InHomeFailHandler(PairCallType atHomeFrom, JSONObject retJSON) {
                        this.atHomeFrom = atHomeFrom;
                        this.retJSON = retJSON;
                    }

                    void tryFallback() {
                        boolean inHomeFallback = controller != null && controller.tryNetworkInHomeFallback();
                        Log.d(TAG, "tryFallback: inHomeFallback : " + inHomeFallback);
                        if (controller != null) controller.saveInHomeStatus(inHomeFallback);
                        switch(atHomeFrom) {
                            case AtHomeFromBridge:
                                // The bridge always gets success true here, with isUserAtHome
                                // carrying the fallback result.
                                try {
                                    retJSON.put("isUserAtHome", inHomeFallback);
                                    setReturnSuccess(retJSON, true);
                                } catch (JSONException e) {
                                    Log.e(TAG, "JSONException");
                                    e.printStackTrace();
                                }
                                ReturnFromThread(retJSON.toString());
                                break;
                            case AtHomeFromPlayer:
                                // Reached only through AtHomeFromPlayer, which the player path
                                // uses with a controller.
                                controller.atHomeStatusChanged(inHomeFallback);
                                break;
                            default:
                                Log.e(TAG, "Logic error: InHomeFailHandler with wrong parameters");
                                break;
                        }
                    }
                }

                InHomeFailHandler inHomeFailHandler = null;
                try {
                    latch.await();
                    // "pair" always succeeds once the latch opens, listing whichever boxes are
                    // Ready at that moment.
                    if (pairCallFrom == PairCallType.PairFromBridge) {
                        cbData.put("list", new JSONArray(getReadySTBList()));
                        setReturnSuccess(cbData, true);
                    } else if (!foundDevice[0]) {
                        if (pairCallFrom == PairCallType.AtHomeFromBridge)
                            Log.d(TAG, "Pairing test at-home due to bridge failed");
                        else
                            Log.d(TAG, "Pairing test at-home due to player failed");
                        inHomeFailHandler = new InHomeFailHandler(pairCallFrom, cbData);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Thread Interrupted: " + e.getMessage());
                    Log.d(TAG, "Pairing test at-home due to " + pairCallFrom.name() + " threw exception");
                    if (pairCallFrom == PairCallType.PairFromBridge) {
                        setReturnSuccess(cbData, false); // Interrupted
                    } else if (!foundDevice[0]) {
                        inHomeFailHandler = new InHomeFailHandler(pairCallFrom, cbData);
                    }
                } catch (JSONException je) {
                    // A failure while building the list turns the "pair" reply into a failure.
                    Log.e(TAG, "JSON Error: " + je.getMessage());
                    setReturnSuccess(cbData, false);
                } finally {
                     // the fallback handler reports the result itself, and so did the ping that
                     // found a box at home
                     if (inHomeFailHandler != null) inHomeFailHandler.tryFallback();
                     else if (cbData != null && !foundDevice[0]) ReturnFromThread(cbData.toString());
                }
            }
         }).start();
    }

    /**
     * Lists only companions in the Ready state, each as {"Id","name"} taken from its Pairing. A
     * JSON error stops the loop and returns the entries built so far.
     */
    private ArrayList<JSONObject> getReadySTBList() {
        ArrayList<JSONObject> stbObjList = new ArrayList<JSONObject>();
        try {
            for (Companion companion : Companion.companions()) {
                Log.v(TAG, "stbList: " + companion.getTargetId() + " is in state " + companion.getReadyState());
                if (companion.getReadyState() == Companion.ReadyState.Ready) {
                    JSONObject stbObj = new JSONObject();
                    Pairing pairInfo = companion.getPairing();
                    stbObj.put("Id", pairInfo.getTargetId());
                    stbObj.put("name", pairInfo.getTargetName());
                    stbObjList.add(stbObj);
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, "Exception while creating STBList: " + je.getMessage());
        }

        return stbObjList;
    }

    /**
     * Works all or nothing. One unreadable entry in "data" cancels the whole step and leaves
     * existing companions untouched. Otherwise, with existing boxes {X,Y} and incoming {Y,Z}, X is
     * removed, Y is set Tentative and Z is created as Tentative.
     */
    private void preProcessPairList() {
        Pairing.PairInfo[] pList = extractPairInfoFromParamsArray();
        if (pList == null) return;

        int i;
        for (i = 0; i < pList.length; i++) {
            if (pList[i] == null) break;
        }
        // i stops below the length only when the loop found a null entry.
        if (i < pList.length) return;   // There is some error in extraction - cancel anyway

        List<Companion> removeList = new ArrayList<Companion>();
        for (Companion companion : Companion.companions()) {
            String existingId = companion.getTargetId();
            // check the existing pairing list and if something does not exist in the incoming list it is stale, delete it later
            for (i = 0; i < pList.length; i++) {
                if (pList[i].targetId.equals(existingId)) break;
            }
            // The inner loop ran to the end, so the existing Id does not appear in the incoming
            // list.
            if (i == pList.length) {
                /**
                 * Found the entry in the Companion list which does not exist
                 * in the incoming pairInfoArray, i. e. it must be removed
                 */
                removeList.add(companion);
            } else {
               companion.setReadyState(Companion.ReadyState.Tentative);
            }
        }
        // Removal waits until the loop over Companion.companions() has finished, so that
        // collection is not changed while it is being walked.
        for (Companion companion : removeList) {
            Companion.removeCompanion(companion.getTargetId());
        }

        for (Pairing.PairInfo pInfo : pList) {
            // try to create the pairing from the json input
            Companion knownCompanion = Companion.companionOfSTB(pInfo.targetId);
            // Only unknown Ids are created. A known box keeps its existing pairing, and the new
            // entry's data is not applied to it.
            if (knownCompanion == null) {
                Pairing pairInfo = Pairing.createPairing(pInfo);
                if (pairInfo != null) {
                    // Set to Tentative so Companion can connect to this set-top
                    // box later.
                    pairInfo.setReadyState(Pairing.ReadyState.Tentative);
                    new Companion(pairInfo);
                } else {
                    Log.e(TAG, "companion/pair: fails to create Pairing from PairingInfo.");
                }
                // It is okay if pairInfo is null. Wait for another pair call to
                // provide the correct info.
            }
        }
    }

    /**
     * Parses the "data" parameter, a JSON array held as a string, into one PairInfo per element.
     * Any element that cannot be read becomes null in the same slot, which preProcessPairList
     * treats as a reason to cancel.
     */
    private Pairing.PairInfo[] extractPairInfoFromParamsArray() {
        if (_params == null) {
            Log.e(TAG, "companion/pair: missing parameters");
            return null;
        }

        // The "quiet" severity matches no log branch, so a missing "data" returns null without
        // logging.
        String pairDataStr = getStringValueFromParams("data", "quiet");
        if (pairDataStr == null) return null;
        JSONArray pListJSON;
        try {
            pListJSON = new JSONArray(pairDataStr);
        } catch (JSONException je) {
            Log.e(TAG, "command/pair json format error: " + je.getMessage());
            return null;
        }
        int totalTargets = pListJSON.length();
        Pairing.PairInfo[] results = new Pairing.PairInfo[totalTargets];
        for (int i = 0; i < totalTargets; ++i) {
            Pairing.PairInfo pInfo = new Pairing.PairInfo();
            try {
                JSONObject pListItem = pListJSON.getJSONObject(i);
                String ipAddrStr = null;
                try {
                    ipAddrStr = pListItem.getString("IPAddress");
                } catch (JSONException e1) {
                    /* nothing */
                }
                // Falls back to "deviceIp". If both keys are missing, this getString throws and
                // the outer catch nulls the entry.
                if (ipAddrStr == null) {
                    ipAddrStr = pListItem.getString("deviceIp"); /* deprecated */
                    Log.w(TAG, "companion/pair: \"deviceIp\" is deprecated. Use \"IPAddress\" instead.");
                }
                try {
                    // The port is fixed and is not read from the entry. InetAddress.getByName
                    // accepts either a literal address or a host name.
                    pInfo.targetIPAddr = new InetSocketAddress(InetAddress.getByName(ipAddrStr), 53208);
                } catch (UnknownHostException uhe) {
                    Log.e(TAG, "companion/pair: " + uhe.getMessage());
                    results[i] = null;
                    continue;
                }
                pInfo.companionKey = CompanionUtils.hexStringToBytes(pListItem.getString("key"));
                try {
                    pInfo.targetName = pListItem.getString("name");
                } catch (JSONException je1) {
                    pInfo.targetName = "";
                }
                // "key", "Id" and "tabletId" are required, and a missing one nulls the entry.
                // "name", "IsInHome" and "enc" have defaults.
                pInfo.targetId = pListItem.getString("Id");
                pInfo.tabletId = pListItem.getString("tabletId");
                try {
                   boolean isInHome = pListItem.getBoolean("IsInHome");
                   pInfo.isInHome = isInHome;
                } catch (JSONException e) {
                   pInfo.isInHome = false;
                }
                try {
                    pInfo.encoding = pListItem.getInt("enc");
                    // Only 1, 98 and 99 are kept. For example, "enc": 5 is logged and replaced by
                    // 1.
                    if (pInfo.encoding != 1 && pInfo.encoding != 98 && pInfo.encoding != 99) {
                        int assumedEnc = 1;
                        Log.w(TAG, "companion/pair: \"enc\" should be one of 1, 98, or 99. Assuming "
                                + Integer.toString(assumedEnc)
                                + " instead of " + Integer.toString(pInfo.encoding));
                        pInfo.encoding = assumedEnc;
                    }
                } catch (JSONException je1) {
                    int assumedEnc = 1;
                    pInfo.encoding = assumedEnc;
                    Log.w(TAG, "companion/pair: \"enc\" is missing in the parameters. "
                            + Integer.toString(assumedEnc)
                            + " is assumed.");
                }
                results[i] = pInfo;
            } catch (JSONException je) {
                Log.e(TAG, "companion/pair json format error: " + je.getMessage());
                results[i] = null;
            }
        }
        return results;
    }

    /**
     * Returns null when the key is missing. Severity only picks the log level: "ignore" logs info,
     * "error" logs an error, "warning" logs a warning, and any other value logs nothing.
     */
    private String getStringValueFromParams(String key, String severity) {
        try {
            return _params.getString(key);
        } catch (JSONException je) {
            if (severity.equals("ignore")) {
                Log.i(TAG, "companion/" + _cmd + ": argument " + key + " is null or missing from the parameters.");
            } else if (severity.equals("error")) {
                Log.e(TAG, "companion/" + _cmd + ": argument " + key + " is missing from the parameters.");
            } else if (severity.equals("warning")) {
                Log.w(TAG, "companion/" + _cmd + ": argument " + key + " is missing from the parameters.");
            }
            return null;
        }
    }

    /**
     * Overwrites any earlier success value, which lets branches replace the default failure. A
     * JSONException here is rethrown unchecked.
     */
    private static void setReturnSuccess(JSONObject json, boolean result) {
        try {
            json.put(SUCCESS_KEY, result);
        } catch (JSONException e) {
            Log.e(TAG, "Caught exception when adding success key to JSONObject: " + e.toString());
            throw new RuntimeException(e);
        }
    }
}

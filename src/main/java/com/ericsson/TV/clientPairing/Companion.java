/*
 * Drives one paired device over HTTP commands and listen events, keeping a static registry of
 * these controllers keyed by target id. Each public send method builds a form-style command string
 * ("op=...&...") and runs it on an AsyncTask. The background step posts it through HttpCompanion
 * with the Pairing. The UI-thread step hands a JSON result, with a "success" flag, back to an
 * IBridgeCallAsyncReturn. Listen registration gives the STB a UDP address, and incoming UDP text
 * reaches MsgHandler on the main looper. It is routed to the matching instance, parsed into JSON
 * events and delivered to the registered web callback as a JavaScript call. pingSTB moves the
 * ready state through WaitingReply to Ready or NotReady, and readyCompanions filters on that
 * state.
 */
package com.ericsson.TV.clientPairing;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ericsson.tv.cloud.client.android.IBridgeCallAsyncReturn;
import ericsson.tv.cloud.client.android.IWebBrowser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Companion {

  /**
   * Starts as Tentative in the constructor, is WaitingReply while pingSTB waits for a hello reply,
   * and ends as Ready or NotReady when pingSTB finishes.
   */
  public enum ReadyState { Tentative, WaitingReply, NotReady, Ready }
  private static final String LISTEN_EVENT_NAMESPACE =
      "urn:microsoft:mediaroom:event:media:state:";

  private static final String TAG = "Companion/STB";

  /**
   * Shared by all instances and not synchronized, so it should only be touched from one thread; a
   * second Companion built for the same target id replaces the earlier entry.
   */
  private static Map<String, Companion> _companions = new HashMap<String, Companion>();
  private HttpCompanion _httpImpl;
  /**
   * Volatile because pingSTB writes it from an AsyncTask background thread while getReadyState and
   * readyCompanions read it from other threads.
   */
  private volatile ReadyState _readyState;

  // callback of the web application for listen event
  private String _onEventCallback;

  // Connects with a WebView UI component
  private IWebBrowser _iWebBrowser;

  /**
   * Registration happens here, so merely constructing a Companion makes it reachable through
   * companionOfSTB and companions().
   */
  public Companion(Pairing pr) {
    _httpImpl = new HttpCompanion(pr);
    _readyState = ReadyState.Tentative;
    _onEventCallback = null;
    _iWebBrowser = null;

    // we keep track of the set of companions
    _companions.put(_httpImpl.getPairing().getTargetId(), this);
  }

  public Pairing getPairing() {
    return _httpImpl.getPairing();
  }

  public ReadyState getReadyState() {
    return _readyState;
  }

  public String getTargetName() {
    return getPairing().getTargetName();
  }

  public String getTargetId() {
    return getPairing().getTargetId();
  }
  public void setReadyState(ReadyState rs) { _readyState = rs; }

  // Gets the current position of the current content
  public void getSeekPositionAsync(GetSeekPositionCallback callback) {
    new GetSeekPositionAsyncTask(callback).execute();
  }

  // Seeks to a certain position of the current content
  public void seekPositionAsync(int seekSeconds) {
    new SeekPositionAsyncTask(seekSeconds).execute();
  }

  // Send Hello command to STB
  public void sendHelloCommand(IBridgeCallAsyncReturn returner, JSONObject param) {
    new SendHelloAsyncTask(returner, /*command*/"op=hello").execute(param);
  }

  // Send open command to STB
  public void sendOpenCommand(IBridgeCallAsyncReturn returner,
                              JSONObject params, String url, String profileId) {
    // The url is appended as given; callers such as playOn must URL-encode it first.
    String command = "op=open&url=" + url;
    if (profileId != null) {
      command += "&profileId=" + profileId;
    }
    new SendOpenAsyncTask(returner, command).execute(params);
  }

  // Send tune command by channel value to STB
  public void sendTuneChannelCommand(IBridgeCallAsyncReturn returner,
                                     JSONObject params, int ch, String profileId) {
    String command = "op=tune&s=" + Integer.toString(ch) + "&type=channel";
    if (profileId != null) {
      command += "&profileId=" + profileId;
    }
    new SendOpenAsyncTask(returner, command).execute(params);
  }

  // Send tune command by media descriptor to STB
  public void sendTuneRecordingCommand(IBridgeCallAsyncReturn returner, JSONObject params,
                                       String mediaDescriptor, long startTime,
                                       String profileId) {
    // Example: descriptor "abc" with startTime 30 gives "tune:mediadescriptor=abc#t30", which is
    // encoded as a whole and sent with type=url.
    String tuneUrl = "tune:" + "mediadescriptor=" + mediaDescriptor + "#t" + startTime;

    try {
      String command = "op=tune&s=" + URLEncoder.encode(tuneUrl, "UTF-8") + "&type=url";
      if (profileId != null) {
        command += "&profileId=" + profileId;
      }
      new SendOpenAsyncTask(returner, command).execute(params);
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "unsupported encoding for tune Url: " + tuneUrl);
    }
  }

  /**
   * Listen state below is read and written on the UI thread only (sendListenCommand and
   * SendListenAsyncTask.onPostExecute), which is what keeps the renewal check consistent without
   * locks.
   */
  private CompanionListen _companionListen = null;
  private Date _lastTimeListenSent = null;
  private int _lastListenExpirationSeconds = 0;
  private int _udpPort = -1;
  // Send listen command to STB
  public void sendListenCommand(int expirationSeconds) {
    if (_companionListen == null) {
      _companionListen = new CompanionListen(this);
    }
    if (!_companionListen.isListening()) {
      // A fresh start yields a new UDP port, so the last-sent time is cleared to force a new
      // listen command for that port.
      _udpPort = _companionListen.start();
      _lastTimeListenSent = null;
    }
    if (_udpPort <= 0) {
      Log.e(TAG, "failed to start the listening thread with a UDP socket.");
      return;
    }
    // Skips sending when the listen already registered outlasts the one requested. Example: sent
    // at T for 1200 s, a request for 600 s at T+300 s gives T+900 s < T+1200 s, so nothing is
    // sent.
    if (_lastTimeListenSent != null &&
        System.currentTimeMillis() + expirationSeconds * 1000 <
            _lastTimeListenSent.getTime() + _lastListenExpirationSeconds * 1000) {
      // No need to renew the listen command
      return;
    }
    if (_companionListen.getUdpAddress() == null) {
      Log.w(TAG, "sendListenCommand: cannot get the ip address");
      return;
    }
    // sendListenCommand should keep within the UI thread because
    // checking _lastTimeListenSent is not thread safe.
    String command = "op=listen&ip=" + _companionListen.getUdpAddress() +
                     "&event=" + LISTEN_EVENT_NAMESPACE + "&exp=" +
                     Integer.toString(expirationSeconds);
    new SendListenAsyncTask(command, expirationSeconds).execute();
  }

  // Simulate remote key command to STB
  public void sendRemoteKeyCommand(IBridgeCallAsyncReturn returner,
                                   JSONObject params, String key) {
    String command = "op=remotekey&key=" + key;
    new SendSimpleCommandAsyncTask(returner, command).execute(params);
  }

  // Send seek command to STB
  public void sendSeekCommand(IBridgeCallAsyncReturn returner,
                              JSONObject params, int seekSeconds) {
    // URLEncoder turns "#90" into "%2390", so the STB receives the seek target as a single s
    // value.
    String seekUrl = "#" + Integer.toString(seekSeconds);
    String encodedSeekUrl;
    try {
      encodedSeekUrl = URLEncoder.encode(seekUrl, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "URL Encoding on " + seekUrl + " throws : " + e.toString());
      throw new RuntimeException();
    }
    String command = "op=tune&type=url&s=" + encodedSeekUrl;
    new SendSimpleCommandAsyncTask(returner, command).execute(params);
  }

  // Send subtitle command to STB
  public void sendSubtitlesCommand(IBridgeCallAsyncReturn returner,
                                   JSONObject params, boolean enabled) {
    // "[cc1]" enables and "[off]" disables subtitles; the brackets are percent-encoded below, e.g.
    // "%5Bcc1%5D".
    String langOption = "[cc1]";
    String encodedOption;
    if (!enabled) {
      langOption = "[off]";
    }

    Log.e(TAG, "Sending subtitle option to [" + langOption + "]");

    try {
      encodedOption = URLEncoder.encode(langOption, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "Sending subtitle option to " + langOption + " throws : " + e.toString());
      throw new RuntimeException();
    }

    String command = "op=subtitles&option=" + encodedOption;
    new SendSimpleCommandAsyncTask(returner, command).execute(params);
  }

  /**
   * Fetches the seekPosition state item and reports it in whole seconds to the callback on the UI
   * thread, or -1 when the request, the XML or the number parsing fails.
   */
  private class GetSeekPositionAsyncTask extends AsyncTask<Void, Void, Integer> {

    private GetSeekPositionCallback _callback;

    public GetSeekPositionAsyncTask(GetSeekPositionCallback callback) {
      _callback = callback;
    }

    protected Integer doInBackground(Void... params) {
      int seekSeconds = -1;
      String position = null;
      Pairing pr = getPairing();
      try {
        String command = "op=state&source=local://tv&path=seekPosition";

        XmlPullParser xpp = HttpCompanion.SendWithXmlResponse(
            new StringEntity(command), pr);
        if (xpp != null) {
          int eventType;
          // Scans start tags for an item whose name attribute is "seekPosition"; the break stops
          // at the first match and leaves any later items unread.
          while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
              final String name = xpp.getName();
              final int numAttributes = xpp.getAttributeCount();
              if (name.equals("item")) {
                int nameIndex = -1;
                int valueIndex = -1;
                for (int i = 0; i < numAttributes; i++) {
                  if (xpp.getAttributeName(i).equals("name")) {
                    nameIndex = i;
                  } else if (xpp.getAttributeName(i).equals("value")) {
                    valueIndex = i;
                  }
                }
                if (nameIndex >= 0 && valueIndex >= 0) {
                  String key = xpp.getAttributeValue(nameIndex);
                  String value = xpp.getAttributeValue(valueIndex); // like "12:1:47"
                  if (key.equals("seekPosition")) {
                    position = value;
                    break; // break out of the while loop
                  }
                }
              }
            }
          } // while
        }

      } catch (ClientProtocolException e) {
        Log.e(TAG, "state/seekPosition http protocol error: " + e.getMessage());
      } catch (IOException e) {
        Log.e(TAG, "state/seekPosition http connection error: " + e.getMessage());
      } catch (XmlPullParserException e) {
        Log.e(TAG, "state/seekPosition http response xml error: " + e.getMessage());
      }

      if (position != null) {
        // todo: move the logic to extract the current position to a common routine
        String[] units = position.split(":", 0);
        int pos = units.length - 1;
        int factor = 1;
        int result = -1;
        try {
          do {
            if (pos < 0 || factor > 3) {
              break;
            }
            switch (factor) {
              case 1:
                result = Integer.parseInt(units[pos]);
                break;
              case 2:
                result += Integer.parseInt(units[pos]) * 60;
                break;
              case 3:
                result += Integer.parseInt(units[pos]) * 3600;
                break;
              default:
                break;
            }
            factor++;
            pos--;
          } while(true);
          // Stays -1 when the split leaves no parts; a non-numeric part jumps to the catch and
          // leaves seekSeconds at -1.
          seekSeconds = result;
        } catch (NumberFormatException e) {
          Log.e(TAG, "seekPosition exception " + e.toString());
        }
      }
      return Integer.valueOf(seekSeconds);
    }

    protected void onPostExecute(Integer currentPosition) {
      // Runs on the UI thread; the callback is always called, with -1 meaning no position was
      // obtained.
      _callback.currentPosition(currentPosition);
    }
  }

  /**
   * Same seek command as sendSeekCommand but fire-and-forget: there is no returner, and the status
   * code is only logged.
   */
  private class SeekPositionAsyncTask extends AsyncTask<Void, Void, Void> {

    int _seekSeconds;
    public SeekPositionAsyncTask(int seekSeconds) {
      _seekSeconds = seekSeconds;
    }

    protected Void doInBackground(Void... params) {
      String seekUrl = "#" + Integer.toString(_seekSeconds);
      String encodedSeekUrl;
      try {
        encodedSeekUrl = URLEncoder.encode(seekUrl, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, "URL Encoding on " + seekUrl + " throws : " + e.toString());
        throw new RuntimeException();
      }
      String command = "op=tune&type=url&s=" + encodedSeekUrl;

      Log.i(TAG, "Sending command to STB: " + command + ". " +
                 "Receive status code " + sendRequestWaitStatusCode(command));

      return null;
    }
  }

  /**
   * Base for commands answered through a bridge returner: subclasses put "success" into the first
   * JSON parameter and return its string form, which onPostExecute forwards on the UI thread.
   */
  private abstract class SendAsyncTask extends AsyncTask<JSONObject, Void, String> {
    protected String _command;
    protected IBridgeCallAsyncReturn _returner;
    public SendAsyncTask(IBridgeCallAsyncReturn returner, String command) {
      _returner = returner;
      _command = command;
    }
    protected void onPostExecute(String result) {
      // Null returners come from playOn's power and exit key presses, whose results nobody waits
      // for.
      if (_returner != null) {
        _returner.ReturnFromMainThread(result);
      }
    }
    protected void setSuccessKey(JSONObject inout, boolean success) {
      try {
        inout.put(SUCCESS_KEY, success);
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private class SendHelloAsyncTask extends SendAsyncTask {
    public SendHelloAsyncTask(IBridgeCallAsyncReturn returner,
        String command) {
      super(returner, command);
    }
    protected String doInBackground(JSONObject... params) {
      // pingSTB also updates the ready state; the JSON's success reflects whether the STB
      // answered, not whether it ended Ready.
      boolean succeeded = pingSTB(_command);
      JSONObject json = params[0];
      setSuccessKey(json, succeeded);
      return json.toString();
    }
  }

  private class SendSimpleCommandAsyncTask extends SendAsyncTask {
    public SendSimpleCommandAsyncTask(IBridgeCallAsyncReturn returner,
        String command) {
      super(returner, command);
    }
    protected String doInBackground(JSONObject... params) {
      boolean succeeded = true;
      Log.i(TAG, "Sending command to STB: " + _command);
      Integer statusCode = sendRequestWaitStatusCode(_command);
      // Only 204 counts as success; a null status means the request threw and was logged in
      // sendRequestWaitStatusCode.
      if (statusCode == null || statusCode.intValue() != 204) {
        succeeded = false;
      }
      JSONObject json = params[0];
      setSuccessKey(json, succeeded);
      return json.toString();
    }
  }

  // todo: it may not need to be asynctask
  private class SendListenAsyncTask extends AsyncTask<Void, Void, Integer> {
    private String _command;
    private int _expirationSeconds;
    public SendListenAsyncTask(String command, int expirationSeconds) {
      _expirationSeconds = expirationSeconds;
      _command = command;
    }

    protected Integer doInBackground(Void... params) {
      // Will send a listen command with port #
      // and receive onEvent() callback
      Log.i(TAG, "Sending command to STB: " + _command);
      Integer statusCode = sendRequestWaitStatusCode(_command);
      return statusCode;
    }

    /**
     * Runs on the UI thread, so the renewal time and expiration are updated on the same thread
     * that reads them in sendListenCommand. A failed listen leaves them unchanged, so the next
     * call sends again.
     */
    protected void onPostExecute(Integer statusCode) {
      boolean succeeded = false;
      if (statusCode != null && statusCode.intValue() == 204) {
        // There is no data in the body response
        succeeded = true;
      }
      if (succeeded) {
        _lastTimeListenSent = new Date(System.currentTimeMillis());
        _lastListenExpirationSeconds = _expirationSeconds;
      }
    }
  }

  private class SendOpenAsyncTask extends SendSimpleCommandAsyncTask {
    private boolean _success = false;
    public SendOpenAsyncTask(IBridgeCallAsyncReturn returner,
        String command) {
      super(returner, command);
    }
    /**
     * onPreExecute runs on the UI thread before doInBackground, which keeps sendListenCommand on
     * the UI thread as it requires and registers the listen before the open or tune request goes
     * out.
     */
    protected void onPreExecute() {
      final int listenExpirationSeconds = 1200;

      // Listen for 20 minutes when start executing sendOpenCommand
      // in case of the STB returns with errors.
      // It will be cancelled right after the sending.
      sendListenCommand(listenExpirationSeconds);
    }
    protected void onPostExecute(String result) {
      // The returner gets its result first; the zero-second listen follows when _success is false.
      super.onPostExecute(result);
      if (! _success) {
        // Cancel the listen if the send failed.
        sendListenCommand(0);
      }
    }
  }

  /**
   * Receives a position in seconds, or -1 when it could not be read.
   */
  interface GetSeekPositionCallback {
    void currentPosition(int val);
  }

  public static Companion companionOfSTB(String targetId) {
    return _companions.get(targetId);
  }

  public static Collection<Companion> companions() {
    // Returns the map's live values view, so later constructions and removals show through it.
    return _companions.values();
  }

  public static Collection<Companion> readyCompanions() {
    // Copies into a new list, so callers get a snapshot filtered to Ready at the time of the call.
    List<Companion> list = new ArrayList<Companion>();
    for (Companion comp : companions()) {
      if (comp.getReadyState() == ReadyState.Ready) {
        list.add(comp);
      }
    }
    return list;
  }

  public static Companion removeCompanion(String targetId) {
    Companion cmp = null;
    try {
      cmp = _companions.remove(targetId);
    } catch (Exception e) {
      Log.e(TAG, "Companion.removeCompanion() throws " + e.getMessage());
    }
    return cmp;
  }

  private static final String SUCCESS_KEY = "success";


  /**
   * Sends hello and checks that the reply's device cid equals this tablet's id, ignoring case. It
   * returns true when a reply arrived and was checked, even on a cid mismatch, and false on no
   * reply, I/O or XML failure, or bad seq or tags. The finally block sets Ready unless a step
   * cleared pinged, so Ready can be reached even when false is returned.
   */
  boolean pingSTB(String helloCmd) {
    boolean pinged = true;
    boolean succeeded = false;
    Pairing pr = getPairing();
    try {
      setReadyState(ReadyState.WaitingReply);
      Log.v(TAG, "start pinging with hello " + pr.getTargetId());

      XmlPullParser xpp = HttpCompanion.SendWithXmlResponse(
          new StringEntity(helloCmd), pr);

      if (xpp != null) {
        int eventType;
        String tabletId = "";
        String seq = "";
        String tags = "";
        // The last device tag wins when several appear; if none appears, the empty defaults force
        // a mismatch below.
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG &&
              xpp.getName().equals("device")) {
            tabletId = xpp.getAttributeValue(null, "cid");
            seq = xpp.getAttributeValue(null, "seq");
            tags = xpp.getAttributeValue(null, "tags");
          }
        }
        // When the device tag lacks cid, getAttributeValue returns null and toLowerCase throws,
        // which the generic catch turns into NotReady.
        if (! CompanionUtils.BytesToGuidString(pr.getTabletId()).toLowerCase()
            .equals(tabletId.toLowerCase()) ) {
          // the cid shall be the same as this tablet's id.
          // failed the first check
          Log.w(TAG, "hellp http call respoonse has mismatch of the tabletId (" +
              pr.getTargetId() + ")");
          pinged = false;
        } else {
          try {
            // seq is read as hexadecimal, e.g. "1a" becomes 26.
            pr.setSequence(Integer.parseInt(seq, 16));
            pr.setSTBTags(tags);
          } catch (Exception e) {
            // The ready state is still set from pinged.
            Log.e(TAG, "other exception (" + pr.getTargetId() + "): " + e.getMessage());
            return succeeded;
          }
        }
        // The STB has answered the hello command.
        succeeded = true;
      } else {
        Log.w(TAG, "hello http call receives no response (" +
            pr.getTargetId() + ")");
        pinged = false;
      }
    } catch(ClientProtocolException e) {
      Log.e(TAG, "hello http protocol error (" + pr.getTargetId() + "): " +
          e.getMessage());
      pinged = false;
    } catch(ConnectTimeoutException e) {
      Log.e(TAG, "hello http connection timed out error (" +
                 pr.getTargetId() + "): " + e.getMessage());
      pinged = false;
    } catch(SocketTimeoutException e) {
      Log.e(TAG, "hello http socket timed out error (" + pr.getTargetId() + "): " +
                 e.getMessage());
      pinged = false;
    } catch(IOException e) {
      Log.e(TAG, "hello http connection error (" + pr.getTargetId() + "): " +
          e.getMessage());
      pinged = false;
    } catch(XmlPullParserException e) {
      Log.e(TAG, "hello http response xml error (" + pr.getTargetId() + "): " +
          e.getMessage());
      pinged = false;
    } catch(Exception e) {
      Log.e(TAG, "other exception (" + pr.getTargetId() + "): " + e.getMessage());
      pinged = false;
    } finally {
      if (pinged) {
        setReadyState(ReadyState.Ready);
      } else {
        setReadyState(ReadyState.NotReady);
      }
    }
    return succeeded;
  }

  /**
   * param1 receives the results and is returned as JSON; only the keys of param2 are used, to
   * choose which properties to query.
   */
  public void getState(IBridgeCallAsyncReturn returner,
      JSONObject param1, JSONObject param2) {
    String command = "op=state";
    new GetStateAsyncTask(returner, command).execute(param1, param2);
  }

  /**
   * Every call first queues poweron and exit key presses with no returner. The type then decides
   * the request: "open" sends the playback page with title, assetId and itemId. "tune" uses
   * channel when present, else mediaDescriptor with an optional startTime. For any other type only
   * the key presses are sent and the returner is never called.
   */
  public void playOn(String type, IBridgeCallAsyncReturn returner,
      JSONObject param1, Map<String, String> param2) {
    // Before the TV app is launched, we need to make sure the STB is turned on.
    // Simulate power on command.
    {
      JSONObject param = new JSONObject();
      try {
        param.put("command", "companion/remotekey");
        param.put("key", "poweron");
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
      sendRemoteKeyCommand(null, param, "poweron");
    }
    {
      JSONObject param = new JSONObject();
      try {
        param.put("command", "companion/remotekey");
        param.put("key", "exit");
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
      sendRemoteKeyCommand(null, param, "exit");
    }
    if (type.equals("open")) {
      // The URL includes vod page and title, assetId and itemId
      String url = "page:storage://device/store/cpf/vodv8/vodplayback.xml";
      // The parameter values are inserted raw; the whole page URL is encoded once below, so it
      // survives as the single url value of the command.
      url += "?title=" + param2.get("title");
      url += "&assetId=" + param2.get("assetId");
      url += "&itemId=" + param2.get("itemId");
      String encodedUrl;
      try {
        encodedUrl = URLEncoder.encode(url, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, "URL Encoding throws on " + url + ": " + e.toString());
        throw new RuntimeException();
      }
      sendOpenCommand(returner, param1, encodedUrl, param2.get("profileId"));
    } else if (type.equals("tune")) {
      String channelStr = param2.get("channel");
      if (channelStr != null) {
        int channel = 0;
        try {
          channel = Integer.parseInt(channelStr);
        } catch (NumberFormatException e) {
          Log.e(TAG, "companion/tune channel " + channelStr +
              " must be a number");
          throw new RuntimeException(e);
        }
        sendTuneChannelCommand(returner, param1, channel, param2.get("profileId"));
      } else {
        // Try media descriptor
        String mediaDescriptor = param2.get("mediaDescriptor");
        // Tune needs either a numeric channel or a media descriptor; missing both, or non-numeric
        // channel or startTime, throws RuntimeException to the caller.
        if (mediaDescriptor == null) {
          Log.e(TAG, "Neither channel nor media descriptor provided.");
          throw new RuntimeException();
        }
        String st = param2.get("startTime");
        long startTime = 0;
        if (st != null) {
          try {
            startTime = Long.parseLong(st);
          } catch (NumberFormatException e) {
            Log.e(TAG, "companion/tune startTime " + st +
                " must be a number");
            throw new RuntimeException(e);
          }
        }
        sendTuneRecordingCommand(returner, param1, mediaDescriptor,
                                 startTime, param2.get("profileId"));
      }
    }
  }

  // request sent to STB and plan to receive response
  // some operation does not have reply from STB.
  public Integer sendRequestWaitStatusCode(
      String command) {
    Integer statusCode = null;
    try {
      statusCode = HttpCompanion.SendWithStatusResponse(
          new StringEntity(command), getPairing());
    } catch(ClientProtocolException e) {
      Log.e(TAG, "HTTP request, " + command + " encounters protocol error: " +
          e.getMessage());
    } catch(IOException e) {
      Log.e(TAG, "HTTP request, " + command + " encounters connection error: " +
          e.getMessage());
    }
    return statusCode;
  }

  // ------------------------------------------------------------------------
  // others
  public void registerEvent(String onNotify, IWebBrowser iWebBrowser) {
    if (onNotify == null || onNotify.isEmpty()) {
      _onEventCallback = null;
      _iWebBrowser = null;
    } else {
      _onEventCallback = onNotify;
      _iWebBrowser = iWebBrowser;
    }
  }

  /**
   * Tags the event with this companion's target id and calls the registered JavaScript function
   * with the JSON as one single-quoted string. Example: callback "onNotify" produces
   * onNotify('{\"seekbar\":...,\"Id\":\"...\"}').
   */
  private void onEvent(final JSONObject eventObject) {
    if (_iWebBrowser != null && _onEventCallback != null) {
      String eventParam;
      try {
        eventObject.put("Id", getTargetId());
      } catch(JSONException e) {
        throw new RuntimeException(e);
      }
      eventParam = eventObject.toString();
      final String js = _onEventCallback + "('" + escapeJsString(eventParam) + "')";
      Log.v(TAG, "Sending event to the web app: " + js);
      _iWebBrowser.evaluateJavascript(js, null);
    } else {
      Log.v(TAG, "Attempt to send event: " + eventObject.toString() +
            "from " + getTargetId() + ".");
    }
  }

  private static String escapeJsString(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\') {
        sb.append("\\\\");
      } else if (c == '\'') {
        sb.append("\\'");
      } else if (c == '"') {
        sb.append("\\\"");
      } else if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Delivers a failure to the web app as {"error": causedBy} through the same path as other
   * events.
   */
  private void onError(String causedBy) {
    JSONObject errEvent = new JSONObject();
    try {
      errEvent.put("error", causedBy);
    } catch(JSONException e) {
      throw new RuntimeException(e);
    }
    onEvent(errEvent);
  }

  /**
   * Inverse of extractCompanion: e.g. target "tv1" and text "hello" give "tv1 hello", so the
   * handler can route the message.
   */
  public static String buildMsgForCompanion(
      Companion companion, String text) {
    String msg = companion.getTargetId() + spaceChar + text;
    return msg;
  }

  /**
   * msg is an in/out parameter: on success its single element is replaced by the text after the
   * first space. Returns null when there is no space or the text starts with one; it also returns
   * null for an unregistered id.
   */
  private static Companion extractCompanion(String[] msg) {
    // Extract the target companion
    final int separatorIdx = msg[0].indexOf(spaceChar);
    if (separatorIdx <= 0) {
      return null;
    }
    String id = msg[0].substring(0, separatorIdx);
    if (separatorIdx + 1 < msg[0].length()) {
      msg[0] = msg[0].substring(separatorIdx + 1);
    } else {
      msg[0] = "";
    }
    return Companion.companionOfSTB(id);
  }

  private static final char spaceChar = " ".charAt(0);
  public static final int Msg_Udp = 0;
  public static final int Msg_UdpSocketClosed = 1;

  /**
   * Bound to the main looper, so handleMessage, and through it handleSTBListenEvent and onEvent,
   * run on the UI thread; msg.obj must be a String produced by buildMsgForCompanion.
   */
  public static class MsgHandler extends Handler {
    public MsgHandler(Looper looper) {
      super(looper);
    }
    @Override
    public void handleMessage(Message msg) {
      String[] textMsg = new String[1];
      textMsg[0] = (String)msg.obj;
      Companion cmp = extractCompanion(textMsg);
      if (cmp == null) {
        Log.e(TAG, "CompanionListen message missing companion target id");
        return;
      }
      final String event = textMsg[0].trim();
      switch (msg.what) {
        case Msg_Udp:
          // Got a listen message from the TV.
          cmp.handleSTBListenEvent(event);
          break;
        case Msg_UdpSocketClosed:
          // Udp socket is closed.
          // Will make the listen command for the next companion/open call.
          cmp._udpPort = -1;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Created during class initialization on the main looper, so the first use of Companion fixes
   * the handler thread regardless of the calling thread.
   */
  private static MsgHandler _msgHandler =
      new MsgHandler(Looper.getMainLooper());

  public static MsgHandler getMsgHandler() {
    return _msgHandler;
  }

  /**
   * Parses a header-style message split on CR/LF: "USN:" gives the target id and "NTS:" gives the
   * event key, optionally followed by "#" and comma-separated args. Only a seekbar event with four
   * or five numeric args reaches onEvent. Example: NTS value "<namespace>seekbar#1,20,0,100"
   * yields {"seekbar":{"speed":1,"position":20,"start":0,"end":100}}.
   */
  private void handleSTBListenEvent(String lines) {
    String[] tokens = lines.split("[\r\n]+");
    String target = null;
    String key = null;
    String args = "";
    for (String token : tokens) {
      if (token.startsWith("USN:")) {
        target = token.substring("USN:".length());
      } else if (token.startsWith("NTS:")) {
        // the format of a NTS message is like
        // NTS:<event namespace><key>#<comma separated args>
        key = token.substring("NTS:".length());
        final int seperatorIdx = key.indexOf('#');
        // An index of 0 (a key starting with "#") is not split, leaving the whole text as the key.
        if (seperatorIdx > 0) {
          args = key.substring(seperatorIdx + "#".length());
          key = key.substring(0, seperatorIdx);
        }
      }
    }
    if (target == null || key == null) {
      Log.w(TAG, "Listen event message is incomplete: " + lines);
      return;
    }
    if (!target.equals(getTargetId())) {
      // Rare case
      Log.w(TAG, "Listen event message contains wrong target id: " +
                  "companion's target id, " + getTargetId() +
                  " vs message's target id, " + target);
      return;
    }
    if (key.startsWith(LISTEN_EVENT_NAMESPACE)) {
      key = key.substring(LISTEN_EVENT_NAMESPACE.length());
    }
    int numArgs = 0;
    JSONObject event = new JSONObject();
    try {
      JSONObject arg = null;
      if (!args.isEmpty()) {
        if (key.equals("seekbar")) {
          // Name each seekbar value by its position.
          final String[] placeHolders = {"speed", "position", "start", "end",
              "ntpPosition", "unknown"};
          String[] values = args.split(",");
          final int seekbarArgsSize = values.length;
          // A fifth value is stored as ntpPosition; other counts leave arg null, so no event is
          // sent.
          if (4 <= seekbarArgsSize && seekbarArgsSize <= 5) {
            arg = new JSONObject();
            try {
              for (int p = 0; p < values.length; p++) {
                arg.put(placeHolders[Math.min(p, placeHolders.length - 1)],
                        Long.parseLong(values[p]));
              }
            } catch (NumberFormatException e) {
              Log.w(TAG, "event seekbar argument format error " + e.toString());
              arg = null;
            }
          }
        }
      }
      if (arg != null) {
        event.put(key, arg);
        numArgs = 1;
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    Log.v(TAG, "Event is " + event.toString() + "num of Args " + numArgs);
    if (numArgs > 0) {
      onEvent(event);
    }
  }

  /**
   * Queries each supported property requested by the keys of params[1] in parallel and fills
   * params[0]. position is converted to seconds and channel to a number, and a parse failure
   * becomes "". For tuneUrl, the text after the last occurrence of the character code passed to
   * lastIndexOf is stored as mediaDescriptor. success is always set true, even when every request
   * failed.
   */
  private class GetStateAsyncTask extends SendAsyncTask {

    /**
     * Written by the fetch threads under its own lock; it is read after the joins below, which
     * make those writes visible.
     */
    Map<String, String> _props = new HashMap<String, String>();

    public GetStateAsyncTask(IBridgeCallAsyncReturn returner, String command) {
      super(returner, command);
    }

    protected String doInBackground(JSONObject... params) {
      JSONObject controllerInput = params[0];
      String command;
      // An AsyncTask executes only once, so this suffix is added once per task.
      _command += "&source=local://tv";
      Iterator<String> keys = params[1].keys();
      List<Thread> fetchingPropThreads = new ArrayList<Thread> ();
      while (keys.hasNext()) {
        String key = keys.next();
        if (key.equals("position")) {
          command = _command + "&path=seekPosition";
        } else if (key.equals("assetId")) {
          command = _command + "&path=assetId";
        } else if (key.equals("channel")) {
          command = _command + "&path=channel";
        } else if (key.equals("mediaDescriptor")) {
          command = _command + "&path=tuneUrl";
          Log.d("TAG", "command " + command);
        } else {
          continue; // Not supported for this property key
        }
        final String itemCommand = command;

        // use multiple threads to fetch a property
        Thread thread = new Thread(new Runnable() {
          public void run() {
            try {
              XmlPullParser xpp = HttpCompanion.SendWithXmlResponse(
                  new StringEntity(itemCommand), getPairing());
              if (xpp != null) {
                int eventType;
                while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
                  if (eventType == XmlPullParser.START_TAG) {
                    final String name = xpp.getName();
                    final int numAttributes = xpp.getAttributeCount();
                    if (name.equals("item")) {
                      int nameIndex = -1;
                      int valueIndex = -1;
                      for (int i = 0; i < numAttributes; i++) {
                        if (xpp.getAttributeName(i).equals("name")) {
                          nameIndex = i;
                        } else if (xpp.getAttributeName(i).equals("value")) {
                          valueIndex = i;
                        }
                      }
                      if (nameIndex >= 0 && valueIndex >= 0) {
                        // save the result
                        synchronized (_props) {
                          // The item's own name becomes the key (seekPosition, assetId, channel or
                          // tuneUrl), and the loops below branch on those names rather than on the
                          // request keys.
                          _props.put(xpp.getAttributeValue(nameIndex),
                                     xpp.getAttributeValue(valueIndex));
                        }
                      }
                    }
                  }
                }
              }
            } catch (ClientProtocolException e) {
              Log.e(TAG, _command + " http protocol error: " +
                  e.getMessage());
            } catch (IOException e) {
              Log.e(TAG, _command + " http connection error: " +
                  e.getMessage());
            } catch (XmlPullParserException e) {
              Log.e(TAG, _command + " http response xml error: " +
                  e.getMessage());
            }
          }
        });
        thread.start();
        fetchingPropThreads.add(thread);
      }
      // Wait until all threads return.
      for (Thread thread : fetchingPropThreads) {
        try {
          thread.join();
        } catch (InterruptedException e) {
          // The thread is interrupted. Nothing happens.
          Log.w(TAG, "The thread is interrupted.");
        }
      }
      Set<Entry<String, String>> mappings = _props.entrySet();
      for(Entry<String, String> mapping : mappings) {
        if (mapping.getKey().equals("seekPosition")) {
          // Piloting of making the seekPosition property converted to
          // the seconds unit.
          // todo: move the logic to extract the current position to a common routine
          String[] units = mapping.getValue().split(":");
          int pos = units.length - 1;
          int factor = 1;
          int result = -1;
          try {
            do {
              if (pos < 0 || factor > 3) {
                break;
              }
              switch (factor) {
                case 1:
                  result = Integer.parseInt(units[pos]);
                  break;
                case 2:
                  result += Integer.parseInt(units[pos]) * 60;
                  break;
                case 3:
                  result += Integer.parseInt(units[pos]) * 3600;
                  break;
              }
              factor++;
              pos--;
            } while(true);
          } catch (NumberFormatException e) {
            Log.e(TAG, "seekPosition exception " + e.toString());
            result = -1;
          }
          try {
            if (result >= 0) {
              controllerInput.put("position", result);
            } else {
              controllerInput.put("position", "");
            }
          } catch(JSONException e) {
            throw new RuntimeException(e);
          }
        } else if (mapping.getKey().equals("channel")) {
          int ch = -1;
          try {
            ch = Integer.parseInt(mapping.getValue());
          } catch (NumberFormatException e) {
          }
          try {
            if (ch >= 0) {
              controllerInput.put("channel", ch);
            } else {
              controllerInput.put("channel", "");
            }
          } catch(JSONException e) {
            throw new RuntimeException(e);
          }
        } else if (mapping.getKey().equals("tuneUrl")) {
          String url = mapping.getValue();
          Log.d("TAG", "STB returned is " + url);
          String key = "mediadescriptor";
          try {
            if (url.contains(key)) {
              String mediaDescriptorValue = url.
                  substring(url.lastIndexOf(61) + 1 );
              controllerInput.put("mediaDescriptor", mediaDescriptorValue);
            } else {
              controllerInput.put("mediaDescriptor", "");
            }
          } catch(JSONException e) {
            throw new RuntimeException(e);
          }
        } else {
          try {
            // Properties without a conversion, such as assetId, are copied as the returned string.
            controllerInput.put(mapping.getKey(), mapping.getValue());
          } catch(JSONException e) {
            throw new RuntimeException(e);
          }
        }
      }
      setSuccessKey(controllerInput, true);
      return controllerInput.toString();
    }
  }
}

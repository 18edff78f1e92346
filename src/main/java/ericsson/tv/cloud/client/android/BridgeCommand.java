package ericsson.tv.cloud.client.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for bridge commands.
 *
 */
public abstract class BridgeCommand implements Runnable, IBridgeCallAsyncReturn
{
    protected static final String NAME = "Name";
    protected static final String COMMAND = "command";
    private static final String SUCCESS_KEY = "success";

    protected IWebBrowser webBrowser;
    protected String cmd;
    protected JSONObject cmdReturn;
    protected JSONObject params;
    /**
     * Created on the main looper so every post() below runs its JavaScript on the UI thread,
     * whichever thread the command itself runs on.
     */
    Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    private String log_tag = "bridge://";

    public BridgeCommand(String logTag, IWebBrowser brs, String cmd,
                         JSONObject cmdReturn, JSONObject params)
    {
        this.webBrowser = brs;
        this.cmd = cmd;
        this.params = params;
        this.log_tag += logTag;

        try
        {
            cmdReturn.remove(NAME);
            cmdReturn.put(COMMAND, this.log_tag + "/" + cmd);
            this.cmdReturn = cmdReturn;

            Log.d(this.log_tag, "Return command " + cmdReturn.toString());
        }
        catch (JSONException ex)
        {
            // A JSON failure while building the return header aborts construction instead of
            // leaving a half-built command.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Must be called on the main thread; use ReturnFromThread from any other thread.
     */
    public void ReturnFromMainThread(String json)
    {
        // The json text is spliced raw into the script, so it must already be a valid JavaScript
        // expression such as a JSON object literal.
        String feedback = "window.Communicator.messageReceived(" + json + ")";
        webBrowser.evaluateJavascript(feedback, null);
    }
    // The Return method will hand the result back to the web page
    // on the main thread
    public void ReturnFromThread(final String json)
    {
        uiThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ReturnFromMainThread(json);
            }
        });
    }

    public void JSCallback(final String fName, final String json)
    {
        uiThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(log_tag, fName + "(\'" + json + "\')");

                // JSONObject.quote turns json into a quoted, escaped string literal, so the
                // callback receives a string and not a parsed object.
                webBrowser.evaluateJavascript(fName + "(" + JSONObject.quote(json) + ")", null);
            }
        });
    }

    // Run is where we will place our implementation code. In the base
    // class,
    // we will leave it up to the subclasses to implement it.
    public abstract void run();

    // Here we will place a bunch of different functions to help with extracting
    // parameter information from the params JSONObject

    // This function will do all of the error handling associated with
    // extracting parameters from the JSONObject
    protected String getStringValueFromParams(String name, String handlingError)
    {
        String ret;
        try
        {
            // getString also fails when the value is JSON null, so both a missing key and a null
            // value end up as a null return.
            ret = params.getString(name);
        }
        catch (JSONException ex)
        {
            // Handle the errors in the way that the user specified
            if ("ignore".equals(handlingError))
            {
                Log.i(log_tag, "/" + cmd + ": argument " + name + " is null or missing from the parameters.");
            }
            else if ("warning".equals(handlingError))
            {
                Log.w(log_tag, "/" + cmd + ": argument " + name + " is missing from the parameters.");
            }
            else if ("error".equals(handlingError))
            {
                Log.e(log_tag, "/" + cmd + ": argument " + name + " is missing from the parameters.");
            }
            // Any handlingError other than the three known words logs nothing but still returns
            // null.
            ret = null;
        }
        return ret;
    }

    /**
     * Missing arguments are logged at error level by default.
     */
    protected String getStringValueFromParams(String name)
    {
        // Default handling error
        return getStringValueFromParams(name, "error");
    }

    protected boolean getBooleanValueFromParams(String name, boolean defaultValue)
    {
        try
        {
            // If we can't find it in the JSON it will simply roll
            // back to the default value
            if (params.has(name))
            {

                defaultValue = params.getBoolean(name);
            }
        } catch (JSONException ex)
        {
            // A value that is not a boolean is logged and the default is returned.
            Log.e(log_tag, "Caught exception while parsing Json: " + ex.toString());
        }
        return defaultValue;
    }

    /**
     * These setters rethrow JSON failures unchecked, so a bad key or value stops the command
     * rather than sending a partial result.
     */
    protected void setValue(JSONObject object, String key, String value)
    {
        try
        {
            object.put(key, value);
        }
        catch (JSONException ex)
        {
            Log.e(log_tag, "Caught exception when adding key & value to JSONObject: " + ex.toString());
            throw new RuntimeException(ex);
        }
    }

    protected void setValue(JSONObject object, String key, int value)
    {
        try
        {
            object.put(key, value);
        }
        catch (JSONException ex)
        {
            Log.e(log_tag, "Caught exception when adding key & value to JSONObject: " + ex.toString());
            throw new RuntimeException(ex);
        }
    }

    protected void setValue(JSONObject object, String key, JSONObject value)
    {
        try
        {
            object.put(key, value);
        }
        catch (JSONException ex)
        {
            Log.e(log_tag, "Caught exception when adding key & Object to JSONObject: " + ex.toString());
            throw new RuntimeException(ex);
        }
    }

    protected void setValue(JSONObject object, String key, JSONArray value)
    {
        try
        {
            object.put(key, value);
        }
        catch (JSONException ex)
        {
            Log.e(log_tag, "Caught exception when adding key & JSONArray to JSONObject: " + ex.toString());
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the "success" flag that the page reads from the returned object.
     */
    protected void setReturnSuccess(JSONObject object, boolean success)
    {
        try
        {
            object.put(SUCCESS_KEY, success);
        }
        catch (JSONException ex)
        {
            Log.e(log_tag, "Caught exception when adding success key to JSONObject: " + ex.toString());
            throw new RuntimeException(ex);
        }
    }
}

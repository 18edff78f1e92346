package com.ericsson.MediaFirstUC.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that implements the UCEventDispatcher system
 */
public class UCEventDispatcher {

    private static final String TAG = "UCEventDispatcher";
    /**
     * Shared by all callers. Every read and write locks on this map.
     */
    private static Map<String, List<IUCEventHandler>> sHandlers = new HashMap<String, List<IUCEventHandler>>();

    private IUCEventHandler handler;

    private UCEventDispatcher() {
        handler =  new UCEventHandlerImpl();
    }

    // Registers the built-in handler for the playback events.
    static {
        UCEventDispatcher m = new UCEventDispatcher();

        on("WebEnterPlayback", m.handler);
        on("WebLeavingPlayback", m.handler);
    }

    /**
     * Define an action to be invoked for the event named eventName
     * @param eventName Name of the event
     * @param handler Function to invoke when the event has occurred
     */
    public static void on(String eventName, IUCEventHandler handler) {
        // A null handler is ignored here, whereas off treats null as "remove all".
        if (handler == null)
            return;

        synchronized (sHandlers) {
            List<IUCEventHandler> handlers = sHandlers.get(eventName);
            if (handlers == null) {
                handlers = new ArrayList<IUCEventHandler>();
                sHandlers.put(eventName, handlers);
            }
            // Duplicates are allowed: the same handler added twice is invoked twice and needs two
            // off calls to remove.
            handlers.add(handler);
        }
    }

    /**
     * Remove the binding of an event with a function so that when the event be triggered
     * the function will not be invoked
     * @param eventName Name of the event of binding which needs to be removed
     * @param handler Function to be removed from the set of associated functions with the event named eventName
     * @return true iff there if a function was removed from the event handler set
     */
    public static boolean off(String eventName, IUCEventHandler handler) {
        synchronized (sHandlers) {
            List<IUCEventHandler> handlers = sHandlers.get(eventName);

            //if there are no handlers with that name
            if (handlers == null) {
                return false;
            }

            int size = handlers.size();

            //if there no handler was given, remove all functions for this event
            if (handler == null) {
                handlers.clear();
            } else {
                int i = 0;
                // Matches by identity, not equals, and removes only the first occurrence.
                for (i=0; i < handlers.size(); i++) {
                    if (handlers.get(i) == handler)
                        break;
                }

                //if the function was found, remove it
                if (i < handlers.size()) {
                    handlers.remove(i);
                }
            }

            //if there are no more handlers for this event, remove the entry from the map
            if (handlers.size() == 0) {
                // Dropping the empty list lets trigger and off treat the event as unregistered.
                sHandlers.remove(eventName);
            }

            return handlers.size() < size;
        }
    }

    /**
     * @param eventName The name of the event to invoke
     * @param data Data to be passed to the associated function
     * @param dataContentType The MIME content type of the data parameter
     * @return false if there are no handlers registered for the given event, true otherwise
     */
    public static boolean trigger(String eventName, String data, String dataContentType) {
        Log.d(TAG, "triggered for eventName: " + eventName);

        synchronized (sHandlers){
            List<IUCEventHandler> handlers = sHandlers.get(eventName);

            if (handlers == null || handlers.size() == 0) {
                return false;
            }
         
            // Handlers run while the lock is held. A handler that calls on or off for the same
            // event from inside handleDispatch throws ConcurrentModificationException, and
            // handlers that block stall other callers.
            for (IUCEventHandler handler: handlers) {
                handler.handleDispatch(eventName, data, dataContentType);
            }
        }
        return true;
    }

    /**
     *
     * Interface that EventHandler should implement
     */
    public interface IUCEventHandler {
        void handleDispatch(String eventName, String data, String dataContentType);
    }

    private class UCEventHandlerImpl implements IUCEventHandler {
        /**
         * Makes sure orientation is restored on leaving playback only if it was changed on
         * entering. Other device types still set the flag, but no orientation is requested for
         * them.
         */
        boolean hasAdjustedOrientation = false;
        @Override
        public void handleDispatch(String eventName, String data, String dataContentType) {
            Activity activity = Helper.getMainActivity();
            if(eventName.equals("WebEnterPlayback")) {
                if (NativeHelper.ScreenRotationPlaybackInLandscape()) {
                    if (Helper.DevType() == Helper.DeviceType.PHONE || Helper.DevType() == Helper.DeviceType.TAB) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    hasAdjustedOrientation = true;
                }
            }
            else if(eventName.equals("WebLeavingPlayback")){
                if (hasAdjustedOrientation){
                    if(Helper.DevType() == Helper.DeviceType.PHONE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    else if(Helper.DevType() == Helper.DeviceType.TAB){
                        // Tablets go back to the system default instead of being locked to
                        // portrait.
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    hasAdjustedOrientation = false;
                }
            }
        }
    }
}

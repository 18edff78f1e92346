package com.ericsson.MediaFirstUC.core;

/**
 * Implementation of IEventBroadcaster using native call back functions
 *
 */
public class NativeEventBroadcaster implements IEventBroadcaster{
    /**
     * Broadcast event using NativeHelper.BroadcastEvent
     * @param eventName event name
     * @param dispatchGroup dispatch group
     * @param eventData event data
     * @param keepPersistent keep this event in persistent storage?
     */
    @Override
    public void broadcastEvent(String eventName, String dispatchGroup, String eventData, boolean keepPersistent) {
        // Delegates straight to the native layer. Arguments are passed through unchanged and
        // unchecked.
        NativeHelper.BroadcastEvent(eventName, dispatchGroup, eventData, keepPersistent);
    }

    /**
     * Send event using NativeHelper.SendEvent
     * @param eventName event name
     * @param srcId source id
     * @param destId destination id
     * @param eventData event data
     * @param keepPersistent keep this event in persistent storage?
     */
    @Override
    public void sendEvent(String eventName, String srcId, String destId, String eventData, boolean  keepPersistent) {
        // Sends to one destination id, unlike broadcastEvent, which addresses a dispatch group.
        NativeHelper.SendEvent(eventName, srcId, destId, eventData, keepPersistent);
    }
}

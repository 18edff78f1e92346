/*
 * Contract for sending event data from a source to every listener or to one target, synchronously
 * or not.
 */
package com.ericsson.MediaFirstUC.core;

public interface IEventBroadcaster 
{
	void broadcastEvent(final String eventSource, final String createdName, final String eventData, boolean sync);
	void sendEvent(final String eventSource, final String createdName, final String targetGuid, String eventData, boolean sync);	
}

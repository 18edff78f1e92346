package com.ericsson.MediaFirstUC.core;

import android.content.Context;
import android.content.Intent;

/**
 * Implemented by components that get broadcast intents and may answer through the broadcaster.
 */
public interface IEventReceiver 
{
	/**
     * Receive a broadcasted event
     *
     * @param context
     *            - The context in which the receiver is running.
     * @param intent
     *            - The Intent being received.
	 * @param broadcaster
	 *            - The event broadcaster.
     */
	void handleEvent(Context context, Intent intent, IEventBroadcaster broadcaster);	
}

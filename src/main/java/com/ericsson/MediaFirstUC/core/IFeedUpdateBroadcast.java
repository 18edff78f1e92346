/*
 * Single-method contract for announcing that a feed has been updated.
 */
package com.ericsson.MediaFirstUC.core;

public interface IFeedUpdateBroadcast
{
	void broadcastUpdate();
}

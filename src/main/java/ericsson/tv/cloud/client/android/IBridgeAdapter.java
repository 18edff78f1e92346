/*
 * Registers a named callback handler for a given event type.
 */
package ericsson.tv.cloud.client.android;

public interface IBridgeAdapter {
	public void subscribeEvent(String eventType, String callBackHandler);
}

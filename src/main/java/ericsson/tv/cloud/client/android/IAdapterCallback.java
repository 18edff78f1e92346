/*
 * Receives string messages through two separate callback methods.
 */
package ericsson.tv.cloud.client.android;

public interface IAdapterCallback {
	void onBridgeCommunicationCallback(String arg0);
	void PostJSBridgeCallback(String arg0);
}

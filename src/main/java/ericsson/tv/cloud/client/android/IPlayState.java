/*
 * Reports the current PlayerController.PlaybackAppState of the implementing object.
 */
package ericsson.tv.cloud.client.android;

public interface IPlayState {
	public PlayerController.PlaybackAppState getCurrentState();
}

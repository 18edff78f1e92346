/*
 * Takes a Runnable and leaves it to the implementation to run.
 */
package ericsson.tv.cloud.client.android;

public interface IRunner {
	void run(Runnable runnable);
}

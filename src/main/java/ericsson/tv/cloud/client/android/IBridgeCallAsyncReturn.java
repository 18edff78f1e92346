/*
 * Hands back a string result from a worker or main thread.
 */
package ericsson.tv.cloud.client.android;

public interface IBridgeCallAsyncReturn{
    public void ReturnFromThread(String result);
    public void ReturnFromMainThread(String result);
}

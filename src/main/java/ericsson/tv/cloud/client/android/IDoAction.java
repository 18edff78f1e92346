/*
 * Runs an action on a parameter string and returns a string.
 */
package ericsson.tv.cloud.client.android;

public interface IDoAction{
    public String DoAction(String params);
}

/*
 * Declares a single callback for asking the application to quit.
 */
package ericsson.tv.cloud.client.android;

public interface UserInterface {
    void quitApp();
}

package com.ericsson.MediaFirstUC.web;

import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;

/**
 * This is the API that web browser need to implement in order to be used by MediaFirstUC
 */
public interface IWebBrowser {

    /**
     * Loads a URL.
     * @param url
     * The URL
     * @param eventAddress
     * Name of the event address (must be put in JS to have the capability to SendEvent when the page has loaded completely).
     * If the value is null, no event will be send.
     */
    void load(String url, String eventAddress);

    /**
     * Loads a URL.
     * @param url
     * The URL
     * @param eventAddress
     * Name of the event address (must be put in JS to have the capability to SendEvent when the page has loaded completely).
     * If the value is null, no event will be send.
     * @param whenLoaded
     * Action to be performed when the URL is fully loaded
     */
    void load(String url, String eventAddress, Runnable whenLoaded);

    /**
     * Indicates to the browser that an activity result was received.
     * @param requestCode
     * The request code associated with the activity result
     * @param resultCode
     * The result code associated with the activity result
     * @param intent
     * The activity result
     */
    void onActivityResult(int requestCode, int resultCode, Intent intent);

    /**
     * Indicates to the browser that an new Intent was received.
     * @param intent
     * The intent that was received
     */
    void onNewIntent(Intent intent);

    /**
     * Destroy the resources allocated by the browser.
     */
    void onDestroy();

    /**
     * Pause the browser.
     */
    void onPause();

    /**
     * Resume the browser.
     */
    void onResume();

    /**
     * Hide the browser.
     */
    void hide();

    /**
     * Show the current browser.
     */
    void show();

    /**
     * Returns the URL currently loaded.
     * @return The URL loaded.
     */
    String getUrl();

    /**
     * Evaluates JavaScript code in the browser.
     * @param script
     * The JavaScript code.
     * @param resultsReceiver
     * A callback to receive the result of executing the code.
     */
    void evaluateJavascript(String script, ValueCallback<String> resultsReceiver);

    /**
     * Gets the native JavaScript interface of the browser exposed to JavaScript code executed as part of the loaded page.
     * @return The JavaScript interface
     */
    WebBridge getJSInterface();

    /**
     * Gets the native WebView.
     * @return The native WebView.
     */
    View getContentView();

    /**
     * Gets the value of a specific cookie from the browser.
     * @param urlName
     * The URL for which the cookie is requested.
     * @param cookieName
     * The name of the cookie to retrieve.
     * @return The value of the cookie or null if the cookie does not exist on the page for the provided URL.
     */
    String getCookie(String urlName, String cookieName);

    /**
     * Removes all the cookies from the browser.
     */
    void removeAllCookies();

    /**
     * Gets the class of the WebView exposed to JavaScript code.
     * @return The class for the WebView.
     */
    Class getWebViewClass();

    /**
     * Executes an action when the current page has completed loading.
     * @param action
     * The action to execute
     */
    void whenPageIsLoaded(Runnable action);
}

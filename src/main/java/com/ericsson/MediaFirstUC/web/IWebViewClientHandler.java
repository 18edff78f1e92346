package com.ericsson.MediaFirstUC.web;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The API that a class must implement in in order to receive navigation requests associated with the WebView used by the UCWebBrowser object.
 * The WebView navigation requests are handled by {@link com.ericsson.MediaFirstUC.web.UCWebViewClient}.
 */
public interface IWebViewClientHandler {
    /**
     * Allows the class that implements this method to handle the creation of HttpUrlConnection objects.
     * If the implementation of this method returns null, UCWebViewClient will create the HttpUrlConnection object.
     * @param url The URL for which the HttpUrlConnection must be created.
     * @return The HttpUrlConnection object for the provided URL.
     */
    public abstract HttpURLConnection createConnection(URL url);

    /**
     * Allows the class that implements this method to handle the creation of the WebResourceResponse to be handled by the WebView.
     * If the implementation of this method returns null, UCWebViewClient will create the WebResourceResponse object.
     * @param contentType The content-type of the requested URL.
     * @param encoding The encoding of the requested URL.
     * @param statusCode The status code of the requested URL.
     * @param reason The reason associated with the request of the requested URL.
     * @param responseHeaders The response headers associated with the request of the requested URL.
     * @param data The content of the requested URL.
     * @return The WebResourceResponse to be handled by the WebView for the provided parameters.
     */
    public abstract WebResourceResponse createWebResourceResponse(String contentType, String encoding, int statusCode, String reason, Map<String, String> responseHeaders, InputStream data);

    /**
     * Retrieves the value of a cookie from the browser.
     * @param url The URL for which the cookie is requested.
     * @param key The name of the cookie to retrieve.
     * @return The value of the cookie or null if the cookie does not exist on the page for the provided URL.
     */
    public String getCookieFromBrowser(String url, String key);

    /**
     * Gets the folder containing browser files.
     * @return The folder containing browser files.
     */
    public File getOfflineFilesFolder();

}

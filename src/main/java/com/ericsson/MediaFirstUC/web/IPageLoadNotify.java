package com.ericsson.MediaFirstUC.web;

/**
 * Declares the API used to be notified by the UCWebBrowser when an URL is loaded
 */
public interface IPageLoadNotify {

    /**
     * Notification when an URL is loaded.
     * @param url
     * The URL that is loaded.
     */
    public void onPageLoading(String url);
}

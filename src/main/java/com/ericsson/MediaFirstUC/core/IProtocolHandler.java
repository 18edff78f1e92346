/*
 * Contract for serving URLs under a base URI, answering each with a browser data response.
 */
package com.ericsson.MediaFirstUC.core;

import android.content.Context;

import com.ericsson.MediaFirstUC.web.UCWebBrowser;

public interface IProtocolHandler {
    String getBaseUri();
    UCWebBrowser.DataResponse handleUrl(Context ctx, String urlStr);
}

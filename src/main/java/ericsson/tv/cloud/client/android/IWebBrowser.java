/*
 * Wraps a web view: loading pages with optional injected script and load callbacks, running
 * JavaScript, cookie access, showing and hiding, back navigation, and forwarding lifecycle,
 * activity-result and intent calls. Login drives it through removeAllCookies, load,
 * whenPageIsLoaded and evaluateJavascript.
 */
package ericsson.tv.cloud.client.android;

import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;

public interface IWebBrowser {
	void load(String htmlFile, String injectJavaScript);
	void load(String htmlFile, String injectJavaScript, Runnable callback);
	
	void evaluateJavascript(String javascript, ValueCallback<String> resultCallback);
	String getUrl();
	void whenPageIsLoaded(Runnable callback);

	Class getWebViewClass();
	
	MainActivity.JSInterface getJSInterface();
	
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();

	void removeAllCookies();
	String getCookie(String url, String name);

	void hide();
	void show();
	
	void goBack();
	boolean canGoBack();

	View getContentView();
    
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onNewIntent(Intent intent);

}

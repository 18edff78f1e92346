/*
 * Hosts the app's web UI in a platform WebView, configures it, and routes every resource request
 * through UCWebViewClient. Requests for the ucres and reach schemes are answered in memory by
 * registered protocol handlers, package icons or a redirect. When offline mode is enabled,
 * expected-host requests are either fetched and copied into an offline folder beside external
 * storage, or, while offline, served from that folder. The offline config loaded into
 * WebRequestHandler decides which requests are cached and which files must exist before
 * reloadOnNetworkChange may switch the page offline. The offline and offlineModeEnabled flags are
 * shared by the UI thread, request threads and the background threads started here, and load,
 * error and restart events go out as NativeHelper broadcasts.
 */
package com.ericsson.MediaFirstUC.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ericsson.MediaFirstUC.core.BaseActivity;
import com.ericsson.MediaFirstUC.core.FileTeeInputStream;
import com.ericsson.MediaFirstUC.core.FileUtilities;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.Helper.DeviceType;
import com.ericsson.MediaFirstUC.core.HttpUtilities;
import com.ericsson.MediaFirstUC.core.IProtocolHandler;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.Utilities;
import com.ericsson.MediaFirstUC.web.WebRequestHandler.HandleRequestType;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Each instance owns one WebView, but the protocol handler map and packageName are static, so
 * every instance shares them.
 */
public class UCWebBrowser implements IWebBrowser {
	/**
	 * Values put under the after-load broadcast's status key for host errors and for generic
	 * network errors.
	 */
	private final static int WEBVIEW_STATUS_ERROR_HOST = 17;
	private final static int WEBVIEW_STATUS_ERROR_NETWORKERROR = 1;
	private static final int HOST_LOOKUP_ERROR = -2;
	private static final int HTTP_SERVER_ERROR_MAX = 599;

	private static final String TAG = "UCWebBrowser";

	/**
	 * Folder placed in the parent of the app's external files directory; it holds cached offline
	 * copies, with offline.json inside it as the offline config.
	 */
	private static final String offlineFolder = "offline";
	private static final String offlineConfigFile = "offline.json";

	// request headers
	private static final String requestHeaderAuthorization = "Authorization";
	private static final String requestHeaderOrigin = "Origin";
	private static final String requestHeaderRequestedWith = "X-Requested-With";

	private static final String BCM7XX_TEST_SETTOP = "BCM7XXX_TEST_SETTOP";
	private static final String BCM_PLATFORM = "bcm_platform";

	/**
	 * modifyUrlForOffline uses these markers to decide which part of a loaded URL an offline
	 * reload keeps.
	 */
	private static final String ExpiresUrlParameter = "?expires";
	private static final String RedirectUrlParameter = "redirect_uri=";

	/**
	 * Request URLs containing either marker are treated as ignorable load errors by
	 * isIgnoreRequestURL.
	 */
	private static final String CATALOGCACHE_ERROR = "catalogcache";
	private static final String REATIMELOGS_ERROR = "realtimelogs";

	/**
	 * Sent as Access-Control-Allow-Headers when an ignored OPTIONS request is answered locally
	 * while offline, so cross-origin preflights carrying these headers succeed without the
	 * network.
	 */
	private static final String OFFLINE_ACCESS_CONTROL_ALLOW_HEADERS = "Origin,Content-Type,Accept,x-tv3-transactionid,authorization,LogFormat,X-Adult-AuthToken,X-Requested-With,x-tv3-profiles,x-clientconfig";

	// Intercept for URL
	public static final String unclResourceScheme = "https://ucres/";
	/**
	 * URLs starting with either scheme never reach the network; shouldInterceptRequest answers
	 * them through handleUnclResourceRequest and handleReachProtocolRequest.
	 */
	private static final String reachProtocolScheme = "reach://";

	// Package name sent as the X-Requested-With header on proxied requests.
	private static String packageName;

	// Number of milliseconds to wait to verify offline files
	private final int waitToVerifyOfflineFilesMs = 60000;

	/**
	 * Set by onDestroy and by onRenderProcessGone; while true, evaluateJavascript drops scripts
	 * instead of calling into a dead WebView.
	 */
	private boolean webviewDestroyed = false;

	/**
	 * Only the first URL passed to load is kept, and onRenderProcessGone restarts the WebView with
	 * it rather than with the current page.
	 */
	private String initialUrl = null;
	/**
	 * Page that reloadOnNetworkChange loads in both directions, derived from a loaded URL by
	 * modifyUrlForOffline.
	 */
	private String offlineUrl = null;
	private final WebBridge jsInterface;
	private final CookieManager cookieManager;

	/**
	 * offlineModeEnabled means offline caching is active for this session; a failed config load or
	 * file check turns it off. offline means pages are currently served from local files.
	 * shouldInterceptRequest needs offlineModeEnabled to route expected-host requests at all, and
	 * offline to choose local files over the network.
	 */
	private boolean offlineModeEnabled = false;
	private boolean offline = false;
	/**
	 * Restart throttling state for onRenderProcessGone. The time is in epoch milliseconds and
	 * starts at zero, so the first crash always falls outside the monitor window.
	 */
	private int webViewRestartCount = 0;
	private long lastWebViewRestartTime;

	private static final int maximumWebViewRestartsInPeriod = 3; // maximum number of restarts
	private static final int webViewRestartMonitorPeriodInSeconds = 5000; // monitor period for restarts in ms

	// static registered protocol handlers
	private static HashMap<String, IProtocolHandler> protocolHandlerHashMap = new HashMap<String, IProtocolHandler>();

	/**
	 * Result of a ucres protocol handler or an icon lookup: a status plus an optional body stream,
	 * which handleUnclResourceRequest uses as the body only when the status is OK.
	 */
	public static class DataResponse {

		public DataResponse(ResponseCode responseCode, InputStream inputStream) {
			this.responseCode = responseCode;
			this.inputStream = inputStream;
		}

		public ResponseCode responseCode() {
			return responseCode;
		}

		public InputStream inputStream() {
			return inputStream;
		}

		private ResponseCode responseCode;
		private InputStream inputStream;

	}

	/**
	 * Status codes and reason phrases copied into WebResourceResponse objects that are returned to
	 * the WebView.
	 */
	public enum ResponseCode {
		PermanentRedirect(301, "Moved Permanently"),
		Redirect(302, "Found"),
		BadRequest(400, "Bad Request"),
		NotFound(404, "Not Found"),
		InternalServerError(500, "Internal Server Error"),
		OK(200, "OK");

		private int value;

		private String reason;

		ResponseCode(int value, String reason) {
			this.value = value;
			this.reason = reason;
		}

		public int value() {
			return value;
		}

		public String reason() {
			return reason;
		}
	}

	private static final String headerFieldLocation = "Location";
	/**
	 * Host name that marks the app's own service. Some checks use contains on the host or on the
	 * whole URL, while isExpectedHostUrl requires an exact or dot-suffix match.
	 */
	private static final String expectedHost = "tv3cloud.com";
	private static final String requestPropertyCookie = "Cookie";
	private static final String requestPropertyAccessToken = "access-token";
	private static final String requestAuthorizationFormat = "MRCSRF csrf_token=\"%s\"";
	private final UCWebView webview;

	/**
	 * Builds and configures the WebView before any page is loaded. Both configuration flags stay
	 * false when NativeHelper has no entry for them.
	 */
	@TargetApi(21)
	public UCWebBrowser(BaseActivity activity, WebBridge jsi, boolean removeCookies, boolean clearCache) {
		Log.i(TAG, "Using OS WebView");

		boolean mixedContentEnabled = false;
		boolean migrateStorage = false;

		// Both lookups share one try, so if the first entry is missing, migrateStorage also stays
		// false even when its own entry exists.
		try {
			mixedContentEnabled = NativeHelper.getConfigurationInteger(20, 12) == 1;
			migrateStorage = NativeHelper.getConfigurationInteger(20, 13) == 1;
		} catch (NoSuchElementException ex) {
			Log.d(TAG, ex.getMessage());
		}

		jsInterface = jsi;

		boolean isDebuggable = NativeHelper.ShowDebugUI();
		Log.v(TAG, "isRemoteDebuggable: " + isDebuggable);

		// This switch is static and applies to every WebView in the process, not only this one.
		WebView.setWebContentsDebuggingEnabled(isDebuggable);

		webview = new UCWebView(activity);
		webviewDestroyed = false;

		// Storage migration runs after the WebView exists and before anything is loaded into it.
		if (migrateStorage) {
			XwalkMigration.migrateStorageIfNeeded(activity);
		}

		final UCWebViewClient webViewClient = new UCWebViewClient(activity);
		webview.setWebViewClient(webViewClient);
		/* For console.log support */
		webview.setWebChromeClient(new WebChromeClient() {
			// Console output is logged only in debuggable builds; the super call keeps the default
			// handling and return value.
			public boolean onConsoleMessage(ConsoleMessage cm) {
				if (isDebuggable)
					Log.v(TAG, "Console Log " + cm.message() + " -- From line "
							+ cm.lineNumber() + " of "
							+ cm.sourceId());
				return super.onConsoleMessage(cm);
			}
		});

		// On TV devices the two platform tokens are each appended only when missing, compared
		// case-insensitively. A user agent that already carries both is therefore not rewritten,
		// and the tokens are never duplicated.
		if (DeviceType.TV == Helper.DevType()) {
			String agentString = webview.getSettings().getUserAgentString();
			boolean agentUpdated = false;
			if (!agentString.toLowerCase().contains(BCM7XX_TEST_SETTOP.toLowerCase())) {
				agentString += " " + BCM7XX_TEST_SETTOP;
				agentUpdated = true;
			}
			if (!agentString.toLowerCase().contains(BCM_PLATFORM.toLowerCase())) {
				agentString += " " + BCM_PLATFORM;
				agentUpdated = true;
			}

			if (agentUpdated) {
				webview.getSettings().setUserAgentString(agentString);
				Log.v(TAG, "Setting user agent to: " + agentString);
			}
		}

		// Apart from this start-up case, the offline config is loaded on each page start by
		// broadcastPageReadyToLoad.
		if (NativeHelper.isOfflineModeEnabled()) {
			offlineModeEnabled = true;

			if (this.offline) {
				Log.d(TAG, "Starting browser in offline mode");
				File offlineFilesFolder = webViewClient.getOfflineFilesFolder();
				WebRequestHandler.initialize(FileUtilities.readFileData(new File(offlineFilesFolder, offlineConfigFile)));
			} else {
				Log.d(TAG, "Starting browser caching offline files");
			}
		}

		// A transparent colour plus zero background alpha lets whatever is drawn behind the
		// WebView show through; the Z value raises it above its siblings.
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setZ(100.0f);
		if (webview.getBackground() != null) {
			webview.getBackground().setAlpha(0);
		}
		// Page scripts reach jsInterface through the global name AndroidBridge.
		webview.addJavascriptInterface(jsInterface, "AndroidBridge");

		webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webview.setInitialScale(1);

		if (mixedContentEnabled) {
			Log.v(TAG, "Enabling mixed content in webview");
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// Third-party cookies are accepted for this WebView, so cookies set by other origins
		// during page loads are stored.
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(webview, true);

		// Passing true also removes the cached files on disk, not only the in-memory cache.
		if (clearCache) {
			Log.d(TAG, "Clearing cache");
			webview.clearCache(true);
		}

		if (removeCookies) {
			Log.d(TAG, "Clearing cookies");
			cookieManager.removeAllCookies(null);
		}

	}

	/**
	 * Only sets the flag; the page itself changes on a later load or reload.
	 */
	public void setOfflineFlag() {
		this.offline = true;
	}

	public boolean getOfflineFlag() {
		return this.offline;
	}

	/**
	 * Called before switching to offline pages: tells every video player to stop and sends the
	 * app-terminating status event.
	 */
	private static void stopAllPlayback() {
		NativeHelper.SendEvent(
				"videoPlayerEventAddress",
				"videoPlayerEventAddress",
				"stopAll",
				null,
				false
		);

		NativeHelper.SendEvent(
				"PlatformApplicationEventAddress",
				"AppLifecycleEventAddress",
				"AppStatusTerminatingEvent",
				null,
				false
		);
	}

	/**
	 * Switches the page between online and offline content when the network changes. Returns true
	 * only when it actually reloaded offlineUrl; when offline mode is disabled it does nothing and
	 * returns false.
	 */
	public boolean reloadOnNetworkChange(BaseActivity baseActivity, boolean networkUp) {
		Log.d(TAG, String.format("reloadOnNetworkChange - %s", networkUp ? "online" : "offline"));
		if (NativeHelper.isOfflineModeEnabled()) {
			Log.d(TAG, "reloadOnNetworkChange: offlineMode is enabled");
			if (networkUp) {
				// Recover from an earlier offline failure.
				offlineModeEnabled = true;
			}

			// offline != networkUp means the page already matches the network: for example,
			// offline=true with networkUp=false, or offline=false with networkUp=true.
			if (this.offline != networkUp) {
				Log.d(TAG, String.format("Reloading page unnecessary as page is already %s", this.offline ? "offline" : "online"));
				Log.d(TAG, "App queryable " + baseActivity.isAppQueryable());

				// If the app is queryable and the network went down, stop the offline mode timeout timer
				if (!networkUp && baseActivity.isAppQueryable()) {
					baseActivity.stopOfflineModeTimeoutTimer();
				}
			} else {
				// A switch needs a saved offlineUrl and, through hasRequiredOfflineFiles, the
				// offline config plus every required file on disk. For example, offline=false with
				// networkUp=false reaches this line and flips offline to true.
				if (offlineUrl != null && hasRequiredOfflineFiles(baseActivity.getApplicationContext())) {
					Log.d(TAG, String.format("Reloading page from %s to %s", this.offline ? "offline" : "online", networkUp ? "online" : "offline"));
					this.offline = !networkUp;

					if (this.offline) {
						stopAllPlayback();
					}

					webview.clearCache(true);

					webview.loadUrl(offlineUrl);
					return true;
				} else if (!networkUp && baseActivity != null) {
					// No offline page can be shown, so when the network went down the activity
					// opens its own offline view instead.
					Log.d(TAG, "Cannot reload page with no offline URL");
					baseActivity.openOfflineView();
				}
			}
		}

		return false;
	}

	/**
	 * Registers a handler for ucres URLs, keyed by its base URI, which is the first path segment
	 * after the scheme. The map is static, so registrations outlive this instance, and for a
	 * repeated base URI the first handler stays.
	 */
	public void registerProtocolHandler(final IProtocolHandler protocolHandler) {
		if (protocolHandler == null) {
			throw new IllegalArgumentException("protocolHandler");
		}

		String baseUri = protocolHandler.getBaseUri();

		if (!protocolHandlerHashMap.containsKey(baseUri)) {
			protocolHandlerHashMap.put(protocolHandler.getBaseUri(), protocolHandler);
			Log.d(TAG, "Protocol handler '" + baseUri + "' has been successfully registered.");
		} else {
			Log.w(TAG, "Protocol handler is already registered: " + baseUri);
		}
	}

	public UCWebView getWebView() {
		return webview;
	}

	/**
	 * The offline URL is recomputed on every online load. While offline it is set only if none
	 * exists yet, so offline navigation does not replace the page that reloadOnNetworkChange
	 * reloads.
	 */
	@Override
	public void load(final String urlString, String extraHeaders) {
		Log.d(TAG, "browser loading URL: " + urlString);

		if (this.initialUrl == null) {
			this.initialUrl = urlString;
		}

		if (!this.offline || this.offlineUrl == null) {
			this.offlineUrl = modifyUrlForOffline(urlString);
			Log.d(TAG, "saving offline modified URL: " + this.offlineUrl);
		}

		this.webview.loadUrl(urlString);
	}

	/**
	 * whenPageIsLoaded runs the callback at once, so the callback runs before loadUrl is even
	 * called, not after the page finishes.
	 */
	@Override
	public void load(String url, String additionalHeaders, Runnable callback) {
		whenPageIsLoaded(callback);
		load(url, additionalHeaders);
	}

	@Override
	public View getContentView() {
		return webview;
	}

	@TargetApi(19)
	public void evaluateJavascript(String expression, ValueCallback<String> resultCallback) {

		// Scripts sent after onDestroy or after a render process crash are logged and dropped.
		if (!webviewDestroyed) {
			webview.evaluateJavascript(expression, resultCallback);
		} else {
			Log.e(TAG, "Attempt to run javascript on destroyed webview. Ignore");
		}
	}

	/**
	 * Focus is requested on show so key events reach the page.
	 */
	public void setVisibility(int visibility) {
		this.webview.setVisibility(visibility);

		if (visibility == View.VISIBLE) {
			this.webview.requestFocus();
		}
	}

	/**
	 * pauseTimers and resumeTimers act on all WebViews in the process, not just this one.
	 */
	@Override
	public void onPause() {
		this.webview.pauseTimers();
	}

	@Override
	public void onResume() {
		this.webview.resumeTimers();
		this.webview.requestFocus();
	}

	/**
	 * The flag is set after destroy so later evaluateJavascript calls are refused.
	 */
	@Override
	public void onDestroy() {
		webview.destroy();
		webviewDestroyed = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public Class getWebViewClass() {
		return WebView.class;
	}

	@Override
	public void hide() {

	}

	@Override
	public void show() {

	}

	/**
	 * Receives every request and lifecycle callback of the WebView. It also implements
	 * IWebViewClientHandler, so the static request handlers below open connections, build
	 * responses, read cookies and find the offline folder through it.
	 */
	@TargetApi(23)
	private class UCWebViewClient extends WebViewClient implements IWebViewClientHandler {

		private Context context = null;
		/**
		 * Last error code from onReceivedError; showErrorDialog does nothing while it is 0.
		 */
		private int pageErrorCode = 0;
		private BaseActivity activity = null;

		UCWebViewClient(BaseActivity baseActivity) {
			super();
			this.activity = baseActivity;
			this.context =  baseActivity.getApplicationContext();

			// Sets the static packageName that the request handlers send as X-Requested-With.
			packageName = this.context.getPackageName();
		}

		/**
		 * Broadcasts the before-load event. When offline mode is on, it first makes sure the
		 * offline config is loaded and, while offline, that every required file exists. That check
		 * runs on a new thread because loadOfflineConfig may download over the network, so in that
		 * case the broadcast is sent from that thread after the check.
		 */
		private void broadcastPageReadyToLoad(
				final IWebViewClientHandler clientHandler,
				final String url,
				final String jsonEventMessage) {

			if (offlineModeEnabled) {
				// Loading the offline config may download it, so do it off the calling thread
				Thread offlineModeThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// The config is loaded only once per process. While online it is
						// downloaded first (doDownloads is !offline); while offline, only the
						// local or asset copy is read.
						if (WebRequestHandler.isInitialized()
								|| loadOfflineConfig(clientHandler, url, !offline)) {
							// Offline pages work only if every required file is already on disk.
							// One missing file turns offline mode off until reloadOnNetworkChange
							// sees the network come back up.
							if (offline) {
								if (!verifyRequiredOfflineFiles(clientHandler, url, false)) {
									Log.e(TAG, "Could not find all required offline files, disabling offline mode");
									offlineModeEnabled = false;
								}
							}
						} else {
							Log.e(TAG, "Could not load offline config, disabling offline mode");
							offlineModeEnabled = false;
						}

						// Broadcast loading if offlineMode is still enabled
						// otherwise, open the offline page
						if (!offlineModeEnabled && activity != null) {
							// The before-load broadcast is skipped in this case, and the
							// activity's offline view replaces the page.
							activity.openOfflineView();
						} else {
							NativeHelper.BroadcastEvent(
									"UCWebView",
									"UCWebViewBeforeLoadBroadcast",
									jsonEventMessage,
									true);
						}
					}
				});
				offlineModeThread.start();
			} else {
				// not in offline mode so we can just broadcast this event
				NativeHelper.BroadcastEvent(
						"UCWebView",
						"UCWebViewBeforeLoadBroadcast",
						jsonEventMessage,
						true);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			Log.d(TAG, "page load started: " + url);
			this.pageErrorCode = 0;
			// send the url out with the notification to the AEL
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("UCWebViewLoadURLParamKey", url);

			// Views implementing IPageLoadNotify learn of the new URL before the before-load
			// broadcast goes out.
			if (view instanceof IPageLoadNotify) {
				((IPageLoadNotify) view).onPageLoading(url);
			}

			broadcastPageReadyToLoad(this, url, jsonObj.toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			Log.d(TAG, "page load finished: " + url);

			// Finished loading, notify AEL
			// send the url out with the notification to the AEL
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("UCWebViewLoadURLParamKey", url);
			NativeHelper.BroadcastEvent("UCWebView", "UCWebViewAfterLoadBroadcast", jsonObj.toString(), true);

			// Hide the splash screen
			try {
				// The splash screen is closed here only for pages whose host does not contain the
				// expected host; for pages on that host, this method leaves it open.
				URL currentURL = new URL(url);
				String currentHost = currentURL.getHost();

				if (!currentHost.toLowerCase().contains(expectedHost)) {
					activity.closeSplashScreenNow();
				}
			} catch (MalformedURLException ex) {
				Log.e(TAG, String.format("Error parsing onPageFinished url '%s'", url));
			}

			// After an online page finishes, missing required files are queued for delayed
			// download. Nothing is queued until the offline config has been initialized.
			if (!offline && offlineModeEnabled) {
				if (WebRequestHandler.isInitialized()) {
					// Required client requests will be delayed to minimize network congestion
					verifyRequiredOfflineFiles(this, url, true);
				}
			}
		}

		/**
		 * Turns HTTP errors into an after-load broadcast. A 5xx response reports the host error
		 * status, online or offline. While offline, other errors report the network error status
		 * only for Initial, Service, ServiceMap and Resource requests. In all remaining cases the
		 * broadcast still goes out with an empty JSON object, except when offline with the main
		 * activity's offline timer running, where nothing is sent.
		 */
		@Override
		public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
			Log.e(TAG, "onReceivedHttpError : errorResonponse is : " + errorResponse.getStatusCode() +
							" url :  "   + view.getUrl() + " request : " + request.getUrl() + " request Type : " + WebRequestHandler.getHandlerRequestType(request) + " offline : " + offline);
			JsonObject jsonObj = new JsonObject();

			// check if the error code is 5xx on request
			if (errorResponse.getStatusCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR
					&& errorResponse.getStatusCode() <= HTTP_SERVER_ERROR_MAX) {
				jsonObj.addProperty("UCWebLoadURLStatusParamKey", WEBVIEW_STATUS_ERROR_HOST);
				jsonObj.addProperty("UCWebViewLoadURLParamKey", view != null ? view.getUrl() : null);
			} else if (offline) {
				// if the app is in offline mode and the device settings got started
				// then return back
				BaseActivity activity = (BaseActivity) Helper.getMainActivity();
				if ((activity != null) && (activity.isOfflineTimerStarted())) {
					Log.i(TAG, "Device Settings timer is started.");
					return;
				}
				if ((WebRequestHandler.getHandlerRequestType(request) != HandleRequestType.Ignore)
					&&
					((WebRequestHandler.getHandlerRequestType(request) == HandleRequestType.Initial) ||
					(WebRequestHandler.getHandlerRequestType(request) == HandleRequestType.Service) ||
					(WebRequestHandler.getHandlerRequestType(request) == HandleRequestType.ServiceMap) ||
					(WebRequestHandler.getHandlerRequestType(request) == HandleRequestType.Resource))) {
					jsonObj.addProperty("UCWebLoadURLStatusParamKey", WEBVIEW_STATUS_ERROR_NETWORKERROR);
					jsonObj.addProperty("UCWebViewLoadURLParamKey", view != null ? view.getUrl() : null);
				}
			}

			NativeHelper.BroadcastEvent("UCWebView", "UCWebViewAfterLoadBroadcast", jsonObj.toString(), true);
		}

		@Override
		public void onReceivedError(
				final WebView view,
				final WebResourceRequest request,
				final WebResourceError error) {

			Uri url = request.getUrl();
			String reqUrl = (url != null) ? url.toString() : null;
			pageErrorCode = error.getErrorCode();

			// The checks run in order: unknown errors in debug builds, ignorable requests, then
			// any error while offline. Only errors that pass all three reach showErrorDialog.
			if (NativeHelper.ShowDebugUI() && pageErrorCode == ERROR_UNKNOWN)
			{
				Log.d(TAG, String.format("Ignore error code '%d' in Debug build, for the request : '%s'", pageErrorCode, url));
			} else if(isErrorIgnorable(reqUrl, request)) {
				Log.e(TAG, String.format("Loading error code: %d (ignoring error) : request '%s'", pageErrorCode, url));
			} else if (offline) {
				Log.e(TAG, String.format("Loading error code: %d (offline, ignoring all errors) : request '%s'", pageErrorCode, url));
			} else {
				Log.e(TAG, String.format("Loading error code: %d : request '%s'", pageErrorCode, url));
				showErrorDialog(view != null ? view.getUrl() : null);
			}
		}

		/**
		 * A required offline file is never ignorable; otherwise, Resource requests and URLs
		 * containing the catalog-cache or realtime-logs markers are.
		 */
		private boolean isErrorIgnorable(String reqUrl, final WebResourceRequest request) {
			return !isRequiredOfflineFile(reqUrl)  && (WebRequestHandler.getHandlerRequestType(request) == HandleRequestType.Resource || isIgnoreRequestURL(reqUrl));
		}

		private boolean isIgnoreRequestURL(String urlPath) {
			if(urlPath != null && (urlPath.toLowerCase().contains(CATALOGCACHE_ERROR) || urlPath.toLowerCase().contains(REATIMELOGS_ERROR))){
				Log.e(TAG, "Error url contains ignorable requests");
				return true;
			}
			return false;
		}

		/**
		 * Matches by suffix only: any request URL ending with a required file name counts,
		 * whatever its host or folder.
		 */
		private boolean isRequiredOfflineFile(String reqUrl) {
			for (String fileName : WebRequestHandler.getRequiredOfflineFiles()) {
				Log.i(TAG, "filename is : " + fileName);
				if (reqUrl != null && !reqUrl.isEmpty() && reqUrl.endsWith(fileName))
					return true;
			}
			return false;
		}

		/**
		 * Shows no dialog itself; it broadcasts an error status or first tries to go offline. Code
		 * 0 (no error recorded) does nothing, and host lookup failures are broadcast at once
		 * without trying offline pages.
		 */
		private void showErrorDialog(String url) {
			Log.e(TAG, "showErrorDialog url is : " + url + " pageErrorCode : " + pageErrorCode);
			JsonObject jsonObj = new JsonObject();
			if (pageErrorCode == 0) {
			} else if (pageErrorCode == HOST_LOOKUP_ERROR /* ERROR_HOST_LOOKUP */) {
				jsonObj.addProperty("UCWebLoadURLStatusParamKey", WEBVIEW_STATUS_ERROR_HOST);
				jsonObj.addProperty("UCWebViewLoadURLParamKey", url);
				NativeHelper.BroadcastEvent("UCWebView", "UCWebViewAfterLoadBroadcast", jsonObj.toString(), true);
				Log.d(TAG, "showErrorDialog: Broadcasting Event: HOST_LOOKUP_ERROR");
			} else  {
				/* All other errors */
				// before showing the error dialog, see if we currently are on expected host, if yes then go offline
				// unless we are already running offline
				if (!offline && url != null && url.toLowerCase().contains(expectedHost)){
					BaseActivity activity = (BaseActivity) Helper.getMainActivity();
					// The activity returning 0 counts as a successful switch to offline pages, and
					// then no error is broadcast.
					if (activity != null && activity.reloadOnNetworkChange(false) == 0/*Success*/)
					{
						Log.d(TAG, "showErrorDialog: reloadOnNetworkChange success!");
						return;
					}
				}

				// If special handling i.e. offline config reload does not handle the error
				// then broadcast generic error
				Log.d(TAG, "showErrorDialog: Broadcasting Event: generic network error");
				jsonObj.addProperty("UCWebLoadURLStatusParamKey", WEBVIEW_STATUS_ERROR_NETWORKERROR);
				jsonObj.addProperty("UCWebViewLoadURLParamKey", url);
				NativeHelper.BroadcastEvent("UCWebView", "UCWebViewAfterLoadBroadcast", jsonObj.toString(), true);
			}
		}

		/**
		 * Every SSL error cancels the load, so no certificate problem is ever let through.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.e(TAG, "onReceivedSslError(): Url = " + error.getUrl() + ", Certificate = " + error.getCertificate());
			handler.cancel();
		}

		/**
		 * Called on a background thread for each request. The order of checks decides the route:
		 * the ucres and reach schemes come first, then expected-host requests when offline mode is
		 * enabled, then default handling. A null result, including after any exception from the
		 * offline or online handler, lets the WebView load the request itself.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
			if (view == null || request == null || request.getUrl() == null) {
				return null;
			}

			WebResourceResponse response;

			if (request.getUrl().toString().startsWith(unclResourceScheme)) {
				response = handleUnclResourceRequest(this, context, request.getUrl().toString());
			} else if (request.getUrl().toString().startsWith(reachProtocolScheme)) {
				response = handleReachProtocolRequest(this, context, view, request.getUrl().toString());
			} else if (offlineModeEnabled && (request.getUrl().getHost() != null) && request.getUrl().getHost().contains(expectedHost)) {
				if (offline) {
					try {
						response = handleOfflineRequest(request, this);
					} catch (Exception e) {
						Log.e(TAG, "Error handling offline request " + request.getUrl().toString(), e);
						response = null;
					}
				} else {
					try {
						response = handleIncomingRequest(request, this);
					} catch (Exception e) {
						Log.e(TAG, "Error handling incoming request " + request.getUrl().toString(), e);
						response = null;
					}
				}
			} else {
				response = super.shouldInterceptRequest(view, request);
			}

			return response;
		}

		/**
		 * Returns null when the URL cannot be opened; downloadRequiredOfflineFile treats that as a
		 * failed download.
		 */
		@Override
		public HttpURLConnection createConnection(URL url) {
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				Log.e(TAG, "Error opening connection " + url, e);
			}

			return connection;
		}

		/**
		 * Null strings become empty and a null body becomes an empty stream, so callers pass nulls
		 * for bodiless responses such as errors and ignored requests.
		 */
		@Override
		public WebResourceResponse createWebResourceResponse(
				String contentType,
				String contentEncoding,
				int statusCode,
				String reasonPhrase,
				Map<String, String> headers,
				InputStream data) {

			WebResourceResponse response;

			response = new WebResourceResponse(
					contentType == null ? "" : contentType,
					contentEncoding == null ? "" : contentEncoding,
					statusCode,
					reasonPhrase == null ? "" : reasonPhrase,
					headers,
					data == null ? Utilities.StringToInputStream("") : data);

			return response;
		}

		@Override
		public String getCookieFromBrowser(String url, String cookieIdToFind) {
			return getCookie(cookieManager, url, cookieIdToFind);
		}

		/**
		 * The folder sits in the parent of the external files directory, not inside it. The result
		 * is null when external storage is unavailable, and hasRequiredOfflineFiles builds the
		 * same path.
		 */
		@Override
		public File getOfflineFilesFolder() {
			File offlineFilesFolder = null;
			File externalStorageFolder = this.context.getExternalFilesDir(null);

			if (externalStorageFolder != null) {
				offlineFilesFolder = new File(externalStorageFolder.getParent(), UCWebBrowser.offlineFolder);
			}

			return offlineFilesFolder;
		}

		/**
		 * A non-interactive screen is treated as sleep.
		 */
		private boolean isDeviceInSleepMode() {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			return !powerManager.isInteractive();
		}

		/**
		 * Handles a crashed or killed render process by restarting the WebView with the first URL
		 * ever loaded, throttled against crash loops. Returning true tells the platform the loss
		 * was handled; returning false lets the platform end the app process.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			webviewDestroyed = true;

			Log.d(TAG, "Check - isDeviceInSleepMode = " + isDeviceInSleepMode());
			if (isDeviceInSleepMode()) {
				Log.d(TAG, "The webView most likely crashed in sleep (didCrash = " + detail.didCrash() + ") - set refresh flag");
				// A crash during sleep also asks the activity to refresh when the device wakes.
				activity.setRefreshOnWakeUpFlag(true);
			}

			final String loadUrl = activity.getWebBrowser().initialUrl;
			Date now = new Date();
			long futureTime = now.getTime();
			long lastTimeDifference = futureTime - lastWebViewRestartTime;

			// Trace: the first crash is measured against 0 and resets the count to 0. Each later
			// crash within 5000 ms of the last restart raises it to 1, 2, then 3, and the one that
			// reaches 3 returns false without restarting and without updating the restart time.
			if (lastTimeDifference < webViewRestartMonitorPeriodInSeconds) {
				webViewRestartCount++;

				if (webViewRestartCount >= maximumWebViewRestartsInPeriod) {
					Log.w(TAG, "restartWebView() stopping webview count: " + webViewRestartCount + " lastTime difference: " + lastTimeDifference);
					return false;
				}
			} else {
				webViewRestartCount = 0;
			}
			lastWebViewRestartTime = now.getTime();
			// restartWebView works on views, so it is posted to the UI thread.
			activity.runOnUiThread(
					new Runnable() {
						public void run() {
							activity.restartWebView(loadUrl);
						}
					});
			return true;
		}

	}

	/**
	 * Serves ucres URLs. The first path segment picks a registered protocol handler, which
	 * receives the rest of the URL; an unregistered segment makes the rest a package name whose
	 * icon is returned. Example: for ucres/x/com.a.b, the cut at 14 scheme characters plus the
	 * slash plus 1 segment character leaves com.a.b.
	 */
	@TargetApi(21)
	protected static WebResourceResponse handleUnclResourceRequest(WebViewClient webViewClient, Context context, String requestUrlString) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		} else if (requestUrlString == null || requestUrlString.isEmpty()) {
			throw new IllegalArgumentException("url is null or empty");
		}

		// URL is in format of https://ucres/{protocolHandler}/{data}
		// the first path segment is matched to a protocol handler

		String trailing = requestUrlString.substring(unclResourceScheme.length());
		DataResponse responseData;

		// split into path segments
		String[] segments = trailing.split("/");

		// At least two segments are required. split drops trailing empty strings, so a URL ending
		// right after the first segment's slash has one segment and gets 400.
		if (2 <= segments.length) {
			Log.d(TAG, "UNCL Resource loading, processing request...");
			String protocolHandlerBaseUri = segments[0];

			requestUrlString = requestUrlString.substring((unclResourceScheme.length() + 1) + protocolHandlerBaseUri.length());

			if (protocolHandlerHashMap.containsKey(protocolHandlerBaseUri)) {
				responseData = protocolHandlerHashMap.get(protocolHandlerBaseUri).handleUrl(context, requestUrlString);
			} else {
				// attempt to get the icon for the package
				responseData = getIconForPackage(context, requestUrlString);
			}
		} else {
			Log.e(TAG, "reach:// URL was improperly formatted: " + requestUrlString);
			responseData = new DataResponse(ResponseCode.BadRequest, null);
		}

		// Any non-OK result becomes a plain-text response with no body, while an OK result is
		// always labelled as a PNG image, whichever handler produced it.
		if (!(ResponseCode.OK == responseData.responseCode())) {
			return new WebResourceResponse(
					"text/plain",
					"UTF-8",
					responseData.responseCode().value(),
					responseData.responseCode().reason(),
					null,
					null);
		} else {
			return new WebResourceResponse(
					"image/png",
					"binary",
					responseData.responseCode().value(),
					responseData.responseCode().reason(),
					null,
					responseData.inputStream());
		}
	}

	@TargetApi(21)
	private static WebResourceResponse handleReachProtocolRequest(WebViewClient webViewClient, Context context, WebView webView, String requestUrlString) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		} else if (requestUrlString == null || requestUrlString.isEmpty()) {
			throw new IllegalArgumentException("url is null or empty");
		}

		// URL is in format of reach://{hostname}/{encodedUrl}
		String trailing = requestUrlString.substring(reachProtocolScheme.length());
		DataResponse responseData;
		HashMap<String, String> headers = null;

		// look for the first slash, split into the hostname and the url
		String[] urlSegments = trailing.split("/", 2);

		// The limit of 2 keeps later slashes inside the encoded part, so host/a/b splits into host
		// and a/b.
		if (2 == urlSegments.length && urlSegments[0].compareToIgnoreCase("reachclient.com") == 0) {
			Log.d(TAG, "reach:// protocol, processing request...");

			try {
				String newUrl = "https://" + URLDecoder.decode(urlSegments[1], "utf-8");

				responseData = new DataResponse(ResponseCode.Redirect, null);
				headers = new HashMap<String, String>();
				headers.put("Location", newUrl);

				NativeHelper.UpdateMediaFirstURL(newUrl);
			} catch (Exception ex) {
				// A decoding failure, such as a malformed percent escape, yields 500 with no
				// Location header.
				responseData = new DataResponse(ResponseCode.InternalServerError, null);
			}
		} else {
			Log.e(TAG, "reach:// URL was improperly formatted: " + requestUrlString);
			responseData = new DataResponse(ResponseCode.BadRequest, null);
		}

		return new WebResourceResponse(
				"text/plain",
				"UTF-8",
				responseData.responseCode().value(),
				responseData.responseCode().reason(),
				headers,
				null);
	}

	/**
	 * Renders the launcher artwork of an installed package as PNG bytes. Returns 404 when the
	 * package or every image is missing, and 500 on other failures, for example a drawable without
	 * an intrinsic size, which Bitmap.createBitmap rejects.
	 */
	@TargetApi(21)
	public static DataResponse getIconForPackage(Context context, String packageName) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		} else if (packageName == null) {
			throw new IllegalArgumentException("package name is null");
		}

		ResponseCode responseCode = ResponseCode.OK;
		InputStream inputStream = null;

		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

			// Whether the leanback or the normal launch intent is used depends on what the main
			// activity reports.
			Intent intent;

			// use leanback launch intent for package when not running on phone or tablet
			if (isLeanbackDevice())
				intent = packageManager.getLeanbackLaunchIntentForPackage(packageInfo.applicationInfo.packageName);
			else
				intent = packageManager.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName);

			Drawable icon;

			// Without a launch intent, the application banner is used. With one, the activity
			// banner, logo and icon are tried in that order.
			if (intent == null) {
				Log.e(TAG, "Could not find launch intent for package:" + packageInfo.applicationInfo.packageName);
				icon = packageInfo.applicationInfo.loadBanner(packageManager);
			} else {
				icon = packageManager.getActivityBanner(intent);
				if (icon == null)
					icon = packageManager.getActivityLogo(intent);
				if (icon == null)
					icon = packageManager.getActivityIcon(intent);
			}

			if (icon == null) {
				Log.e(TAG, "Package failed loadBanner() for package:" + packageName);
				responseCode = ResponseCode.NotFound;
			}

			if (ResponseCode.OK == responseCode) {
				int width = icon.getIntrinsicWidth();
				int height = icon.getIntrinsicHeight();
				// Drawables that are not fully opaque need an alpha channel and get ARGB_8888;
				// opaque ones use the smaller RGB_565.
				Bitmap bitmap = Bitmap.createBitmap(width, height, icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				icon.setBounds(0, 0, width, height);
				icon.draw(canvas);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value has no effect; the bytes are wrapped in a
				// memory stream that becomes the response body.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				inputStream = new ByteArrayInputStream(stream.toByteArray());
			}
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Package not found (" + packageName + "): " + e.toString());
			responseCode = ResponseCode.NotFound;
		} catch (Exception e) {
			Log.e(TAG, "Failed to retrieve icon for package " + packageName + ": " + e.toString());
			responseCode = ResponseCode.InternalServerError;
		}

		return new DataResponse(responseCode, inputStream);
	}

	/**
	 * Relies on the main activity being a BaseActivity, as the cast requires.
	 */
	private static boolean isLeanbackDevice() {
		return ((BaseActivity) Helper.getMainActivity()).isLeanbackDevice();
	}

	/**
	 * Accepts the exact host or any subdomain of it: x.host matches, but a host that merely ends
	 * with the same letters without a dot does not. Null or unparsable URLs give false.
	 */
	private static boolean isExpectedHostUrl(String urlString) {
		if (urlString == null) {
			return false;
		}

		try {
			String host = new URL(urlString).getHost();

			if (host == null) {
				return false;
			}

			host = host.toLowerCase();
			return host.equals(expectedHost) || host.endsWith("." + expectedHost);
		} catch (MalformedURLException e) {
			return false;
		}
	}


	/**
	 * Re-requests the redirect target of an Initial request with the original headers, the cookies
	 * stored for the target URL and the package name, and on 200 saves the body as the local
	 * Initial file. Nothing is returned, so the WebView still loads the original request itself,
	 * and IO failures are only logged.
	 */
	@TargetApi(21)
	protected static void handleIncomingRequestRedirect(
			WebResourceRequest request,
			IWebViewClientHandler clientHandler,
			URL redirectUrl) {

		try {
			Log.d(TAG, String.format("Handling request redirect for request '%s' to url '%s'", request.getUrl(), redirectUrl.toString()));

			HttpURLConnection connection = clientHandler.createConnection(redirectUrl);
			Map<String, String> headers = request.getRequestHeaders();

			for (String key : headers.keySet()) {
				connection.addRequestProperty(key, headers.get(key));
			}

			// Cookies are taken for the redirect target URL, not the original request.
			connection.addRequestProperty(requestPropertyCookie, clientHandler.getCookieFromBrowser(redirectUrl.toString(), null));

			// X-Requested-With is added only when the page sent none and packageName has been set
			// by UCWebViewClient.
			if (!headers.containsKey(requestHeaderRequestedWith) && packageName != null) {
				connection.addRequestProperty(requestHeaderRequestedWith, packageName);
			}

			int responseCode = connection.getResponseCode();
			File offlineFilesFolder = clientHandler.getOfflineFilesFolder();

			// Any status other than 200, including a further redirect, is logged and nothing is
			// saved.
			if (responseCode == ResponseCode.OK.value()) {
				String localFilePath = redirectUrl.getPath();
				File localFile = WebRequestHandler.getLocalFile(HandleRequestType.Initial, offlineFilesFolder, localFilePath);

				Log.d(TAG, String.format("Request '%s' being saved to '%s'", redirectUrl, localFile));
				FileUtilities.writeFile(localFile, Utilities.InputStreamToString(connection.getInputStream()));
			} else {
				Log.e(TAG, String.format("Redirect for request url '%s' failed with response code %d", redirectUrl.toString(), responseCode));
			}
		} catch (IOException ex) {
			Log.e(TAG, "IO Exception in handling redirected request", ex);
		}
	}

	/**
	 * Online path for expected-host requests: fetches the request itself with its own headers and
	 * hands the body to the WebView, writing an offline copy according to the request type from
	 * WebRequestHandler. Returns null, letting the WebView load the request, for ignored requests,
	 * redirects and the caught exceptions.
	 */
	@TargetApi(21)
	protected static WebResourceResponse handleIncomingRequest(WebResourceRequest request, IWebViewClientHandler clientHandler) {

		if (request == null) {
			throw new IllegalArgumentException("request");
		} else if (clientHandler == null) {
			throw new IllegalArgumentException("clientHandler");
		}

		WebResourceResponse wrr = null;
		HandleRequestType dataType = WebRequestHandler.getHandlerRequestType(request);

		// Ignored requests are not proxied at all.
		if (dataType == HandleRequestType.Ignore) {
			return wrr;
		}

		try {
			// Create the connection
			URL url = new URL(request.getUrl().toString());
			HttpURLConnection connection = clientHandler.createConnection(url);

			// Add the original request headers to the connection
			Map<String, String> headers = request.getRequestHeaders();

			for (String key : headers.keySet()) {
				connection.addRequestProperty(key, headers.get(key));
			}

			// Only Service and ServiceMap requests get cookies, and only when their Origin header
			// is on the expected host; the cookies are read for the Origin URL, not the request
			// URL.
			if (dataType == HandleRequestType.ServiceMap || dataType == HandleRequestType.Service) {
				// Fill auth data in the request with cookie data
				String origin = headers.get(requestHeaderOrigin);
				String cookieValue = isExpectedHostUrl(origin) ? clientHandler.getCookieFromBrowser(origin, null) : null;

				if (cookieValue != null) {
					connection.addRequestProperty(requestPropertyCookie, cookieValue);
				} else {
					Log.d(TAG, String.format("Could not add cookie to request '%s'", request.getUrl()));
				}

				if (!headers.containsKey(requestHeaderRequestedWith) && packageName != null) {
					connection.addRequestProperty(requestHeaderRequestedWith, packageName);
				}
			}

			// The thread stats tag is set before the request goes out, so its traffic is counted
			// under that tag.
			TrafficStats.setThreadStatsTag(1000);
			int responseCode = connection.getResponseCode();

			// Do not handle redirects here
			if (responseCode == ResponseCode.PermanentRedirect.value() || responseCode == ResponseCode.Redirect.value()) {
				// Only Initial redirects are fetched and saved by handleIncomingRequestRedirect.
				// Returning null afterwards lets the WebView request the URL and follow the
				// redirect on its own.
				if (dataType == HandleRequestType.Initial) {
					String redirectUrlString = connection.getHeaderField(headerFieldLocation);
					// A relative Location value is resolved against the request URL.
					URL redirectUrl = new URL(url, redirectUrlString);

					handleIncomingRequestRedirect(request, clientHandler, redirectUrl);
				}

				return wrr;
			} else {
				String contentType = connection.getContentType();
				String encoding = connection.getContentEncoding();

				// A status of 400 or above is passed on with its message but no body, and nothing
				// is saved.
				if (responseCode >= ResponseCode.BadRequest.value()) {
					Log.d(TAG, String.format("Request '%s' returned bad request response code: %d", request.getUrl(), responseCode));
					wrr = clientHandler.createWebResourceResponse(contentType, encoding, responseCode, connection.getResponseMessage(), null, null);
					return wrr;
				}

				String fullLocalFilePath = request.getUrl().getPath();
				// getLocalFile may return null; in that case the last branch below passes the
				// stream through without saving it.
				File localFile = WebRequestHandler.getLocalFile(dataType, clientHandler.getOfflineFilesFolder(), fullLocalFilePath);

				if (localFile != null) {
					Log.d(TAG, String.format("Request '%s' being saved to '%s'", request.getUrl(), localFile));
				}

				InputStream inputStream = connection.getInputStream();

				Map<String, String> headerFields;

				// For these types the saved copy differs from what the page gets. The body is read
				// fully into memory, the filtered or extended text is written to disk, and the
				// page receives the original content from a new stream.
				if (dataType == HandleRequestType.ServiceMap) {
					// For service map keep data in memory to pull out the load urls
					String serviceMapContent = Utilities.InputStreamToString(inputStream);

					// Here the service map is recorded under the expected host constant, whereas
					// handleOfflineRequest records it under the request's own host.
					WebRequestHandler.saveServiceMap(serviceMapContent, expectedHost);
					FileUtilities.writeFile(localFile, WebRequestHandler.filterOfflineBootstrapConfigurationJson(serviceMapContent));

					inputStream = Utilities.StringToInputStream(serviceMapContent);

					headerFields = Utilities.MapFromMapList(connection.getHeaderFields());
				} else if (dataType == HandleRequestType.Service && WebRequestHandler.isServiceFiltered(localFile)) {
					// Filter the service json that needs to be saved offline
					String serviceContent = Utilities.InputStreamToString(inputStream);

					FileUtilities.writeFile(localFile, WebRequestHandler.filterOfflineServiceJson(localFile, serviceContent));

					inputStream = Utilities.StringToInputStream(serviceContent);

					headerFields = Utilities.MapFromMapList(connection.getHeaderFields());
				} else if (dataType == HandleRequestType.Configuration) {
					String configurationContent = Utilities.InputStreamToString(inputStream);

					FileUtilities.writeFile(localFile, WebRequestHandler.addOfflineToConfiguration(configurationContent));

					inputStream = Utilities.StringToInputStream(configurationContent);

					headerFields = Utilities.MapFromMapList(connection.getHeaderFields());
				} else if (dataType == HandleRequestType.Initial) {
					// For the initial request wrap the response stream so it is saved to the local file as it is read
					inputStream = new FileTeeInputStream(inputStream, localFile);
					// Initial and other cached bodies are copied to the local file through
					// FileTeeInputStream as the WebView reads them, so they are never buffered
					// whole.
					headerFields = Utilities.MapFromMapList(connection.getHeaderFields());
				} else {
					if (localFile != null) {
						inputStream = new FileTeeInputStream(inputStream, localFile);
					}

					headerFields = Utilities.MapFromMapList(connection.getHeaderFields());
				}

				// Successful responses always carry the OK reason phrase, with the connection's
				// headers converted by Utilities.MapFromMapList.
				wrr = clientHandler.createWebResourceResponse(contentType, encoding, responseCode, ResponseCode.OK.reason(), headerFields, inputStream);
			}

		} catch (MalformedURLException e) {
			Log.e(TAG, "Malformed URL exception", e);
		} catch (NoRouteToHostException e) {
			// A missing route or unknown host makes the main activity try to switch to offline
			// pages; this request then falls back to the WebView's own loading.
			Log.e(TAG, String.format("No route to host exception for request '%s'", request.getUrl().toString()), e);
			((BaseActivity) Helper.getMainActivity()).reloadOnNetworkChange(false);
		} catch (UnknownHostException e) {
			Log.e(TAG, String.format("Unknown host exception for request '%s'", request.getUrl().toString()), e);
			((BaseActivity) Helper.getMainActivity()).reloadOnNetworkChange(false);
		} catch (IOException e) {
			Log.e(TAG, String.format("IO exception for request '%s'", request.getUrl().toString()), e);
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception", e);
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, "UnsupportedOperation exception", e);
		}

		return wrr;
	}


	/**
	 * Offline path for expected-host requests: answers from the offline folder without using the
	 * network. Ignored requests get an empty 200 and missing files a bodyless 404. When the
	 * request has an Origin header, the response allows that origin with credentials.
	 */
	@TargetApi(21)
	protected static WebResourceResponse handleOfflineRequest(WebResourceRequest request, IWebViewClientHandler clientHandler) {

		if (request == null) {
			throw new IllegalArgumentException("request");
		} else if (clientHandler == null) {
			throw new IllegalArgumentException("clientHandler");
		}

		String contentType = null;
		String encoding = null;

		InputStream content = null;
		File localFile = null;

		HandleRequestType dataType = WebRequestHandler.getHandlerRequestType(request);
		ResponseCode responseCode = ResponseCode.OK;

		// Allow cross-origin access for the requesting origin
		Map<String, String> headers = request.getRequestHeaders();
		Map<String, String> responseHeaders = new HashMap<String, String>();

		if (headers.containsKey(requestHeaderOrigin)) {
			responseHeaders.put("Access-Control-Allow-Origin", headers.get(requestHeaderOrigin));
			responseHeaders.put("Access-Control-Allow-Credentials", "true");
		}

		if (dataType == HandleRequestType.Ignore) {
			Log.d(TAG, String.format("Bluffing request '%s' - (%s) (returning 200 - OK)", request.getUrl(), request.getMethod()));

			// OPTIONS preflights for ignored requests are answered with the allowed header list
			// and GET only, so the page's cross-origin calls pass while offline.
			if (request.getMethod().equals("OPTIONS") == true) {
				responseHeaders.put("Access-Control-Allow-Headers", OFFLINE_ACCESS_CONTROL_ALLOW_HEADERS);
				responseHeaders.put("Access-Control-Allow-Methods", "GET");
			}
		} else {

			String fullLocalFilePath = request.getUrl().getPath();
			File localFilesFolder = clientHandler.getOfflineFilesFolder();

			if (localFilesFolder != null && localFilesFolder.exists()) {
				localFile = WebRequestHandler.getLocalFile(dataType, localFilesFolder, fullLocalFilePath);

				if (localFile == null) {
					Log.d(TAG, String.format("No corresponding local file for request '%s'", request.getUrl()));
					responseCode = ResponseCode.NotFound;
				} else if (localFile.exists()) {
					Log.d(TAG, String.format("Serving local file for request '%s' : '%s'", request.getUrl(), localFile));
					// The content type is guessed from the file name and may be null, which
					// createWebResourceResponse turns into an empty string.
					contentType = URLConnection.guessContentTypeFromName(localFile.getName());
					encoding = FileUtilities.getEncoding(localFile);
					content = FileUtilities.readFile(localFile);
				} else {
					Log.d(TAG, String.format("Corresponding local file not found for request '%s' : '%s'", request.getUrl(), localFile));
					responseCode = ResponseCode.NotFound;
				}
			} else {
				Log.d(TAG, String.format("Could not find local files folder for request '%s' : '%s'", request.getUrl(), localFilesFolder == null ? "(null)" : localFilesFolder));
				responseCode = ResponseCode.NotFound;
			}

			// The service map is read fully so WebRequestHandler can record it under the request's
			// host, then replayed to the page from memory with an explicit JSON content type.
			if (dataType == HandleRequestType.ServiceMap) {
				responseHeaders.put("Content-Type", "application/json; charset=utf-8");

				String httpRequestHost = request.getUrl().getHost();
				String serviceMapContent = "";

				try {
					serviceMapContent = Utilities.InputStreamToString(content);
				} catch (IOException e) {
					Log.e(TAG, "Error reading service map file", e);
				}

				WebRequestHandler.saveServiceMap(serviceMapContent, httpRequestHost);
				content = Utilities.StringToInputStream(serviceMapContent);
			}
		}

		WebResourceResponse wrr = clientHandler.createWebResourceResponse(contentType, encoding, responseCode.value(), responseCode.reason(), responseHeaders, content);

		return wrr;
	}

	/**
	 * Downloads one file to localFile. Returns true only for a 200 response with a body, and false
	 * for null arguments, a failed connection, other statuses or IO errors.
	 */
	private static boolean downloadRequiredOfflineFile(IWebViewClientHandler clientHandler, URL requestUrl, File localFile) {
		Log.d(TAG, String.format("Requesting required file '%s' : '%s'", requestUrl, localFile));

		if (clientHandler == null) {
			throw new IllegalArgumentException("clientHandler");
		} else if (requestUrl == null || localFile == null) {
			return false;
		}

		HttpURLConnection connection = clientHandler.createConnection(requestUrl);

		if (connection != null) {
			try {
				if (connection.getResponseCode() == ResponseCode.OK.value()) {
					InputStream inputStream = connection.getInputStream();

					if (inputStream != null) {
						FileUtilities.writeFile(localFile, inputStream);
						return true;
					}
				} else {
					Log.d(TAG, String.format("Request failed for required file '%s' : '%s'", requestUrl, localFile));
				}
			} catch (IOException e) {
				Log.e(TAG, String.format("IO Error in requesting required offline file '%s' : '%s'", requestUrl, localFile), e);
			}
		}

		return false;
	}

	/**
	 * Initializes WebRequestHandler from the offline config, trying in turn a fresh download next
	 * to the page URL (when doDownloads), the copy in the offline folder and the bundled asset. A
	 * failed download just falls back to the older local copy; the result is false only when the
	 * asset cannot be read either.
	 */
	static boolean loadOfflineConfig(final IWebViewClientHandler clientHandler, final String url, boolean doDownloads) {
		if (clientHandler == null) {
			throw new IllegalArgumentException("clientHandler");
		} else if (url == null) {
			throw new IllegalArgumentException("url");
		}

		// The config URL is built by HttpUtilities from the page URL and the config file name.
		URL resourceRequestURL = HttpUtilities.getResourceRequestURL(url, offlineConfigFile);

		File offlineFilesFolder = clientHandler.getOfflineFilesFolder();
		File localFile = new File(offlineFilesFolder, offlineConfigFile);
		String configContent;

		if (doDownloads) {
			TrafficStats.setThreadStatsTag(1001);

			if (!downloadRequiredOfflineFile(clientHandler, resourceRequestURL, localFile)) {
				Log.e(TAG, String.format("Offline manifest not found at %s, using local offline config", url));
			}
		}

		if (localFile.exists()) {
			Log.d(TAG, String.format("Loading local offline config %s", localFile));
			configContent = FileUtilities.readFileData(localFile);
		} else {
			Log.e(TAG, String.format("Local offline config not found %s, loading default config from resources", localFile));
			AssetManager assets = Helper.getMainActivity().getAssets();

			// Load default offline config from assets if got here but cannot find app data file
			try {
				configContent = Utilities.InputStreamToString(assets.open(offlineConfigFile));
			} catch (IOException e) {
				Log.e(TAG, "Failed to read offline manifest from resources", e);
				return false;
			}
		}

		WebRequestHandler.initialize(configContent);
		return true;
	}

	/**
	 * Online (isBrowserOnline true): starts a low-priority thread that waits
	 * waitToVerifyOfflineFilesMs, then downloads each missing required file, and returns true at
	 * once without knowing the outcome. Offline: true only if every required file exists locally,
	 * false if one is missing or no list is loaded. Both return false when the offline folder is
	 * missing.
	 */
	private boolean verifyRequiredOfflineFiles(IWebViewClientHandler clientHandler, String url, boolean isBrowserOnline) {
		if (clientHandler == null) {
			throw new IllegalArgumentException("clientHandler");
		} else if (url == null) {
			throw new IllegalArgumentException("url");
		}

		final File localFilesFolder = clientHandler.getOfflineFilesFolder();

		if (localFilesFolder == null || !localFilesFolder.exists()) {
			Log.e(TAG, "Could not find local files folder when checking required offline files");
			return false;
		}

		if (isBrowserOnline) {
			// Spin off a one-time thread to do the slow network activity of downloading files
			// And start doing it later so that other important startup requests are given priority
			// (i.e. do not block main thread or UI thread)
			Thread offlineFileThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(waitToVerifyOfflineFilesMs);
						TrafficStats.setThreadStatsTag(1004);

						for (String fileName : WebRequestHandler.getRequiredOfflineFiles()) {
							// The loop stops at the first file checked after the page has switched
							// offline.
							if (offline) {
								return;
							}

							// Remote files are requested under the service map's client path,
							// while the local copy uses the bare file name.
							URL requestURL = HttpUtilities.getResourceRequestURL(url, WebRequestHandler.getServiceMapClientPath() + fileName);
							File localFile = new File(localFilesFolder, fileName);

							if (requestURL != null && !localFile.exists()) {
								downloadRequiredOfflineFile(clientHandler, requestURL, localFile);
							}
						}
					} catch (InterruptedException e) {
						Log.e(TAG, "Interruption waiting before starting offline required file requests", e);
					}
				}
			});

			// Set priority as low so it doesn't interfere with other processing
			offlineFileThread.setPriority(Thread.MIN_PRIORITY);
			offlineFileThread.start();

			return true;
		} else {
			if (WebRequestHandler.getRequiredOfflineFiles() != null) {
				for (String fileName : WebRequestHandler.getRequiredOfflineFiles()) {
					File localFile = new File(localFilesFolder, fileName);

					if (!localFile.exists()) {
						return false;
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Static readiness check used before switching offline: true only when offline.json and every
	 * required file exist in the offline folder. It derives the folder like getOfflineFilesFolder
	 * and reads the list from WebRequestHandler's current state.
	 */
	public static boolean hasRequiredOfflineFiles(Context context) {
		Log.d(TAG, "hasRequiredOfflineFiles Enter!");

		if (context == null) {
			throw new IllegalArgumentException("context");
		}

		File offlineFilesFolder = null;
		boolean hasOfflineFiles = false;
		File offlineConfigFile = null;

		File externalStorageFolder = context.getExternalFilesDir(null);

		if (externalStorageFolder != null) {
			offlineFilesFolder = new File(externalStorageFolder.getParent(), UCWebBrowser.offlineFolder);
			// The local offlineConfigFile variable shadows the class constant, so the constant is
			// qualified with the class name.
			offlineConfigFile = new File(offlineFilesFolder, UCWebBrowser.offlineConfigFile);
			hasOfflineFiles = offlineConfigFile.exists();
		}

		Log.d(TAG, String.format("offlineConfigFile: %s : %s ", offlineConfigFile, hasOfflineFiles ? "exists" : "does not exist"));

		if (hasOfflineFiles) {
			for (String fileName : WebRequestHandler.getRequiredOfflineFiles()) {
				File requiredFile = new File(offlineFilesFolder, fileName);

				if (!requiredFile.exists()) {
					Log.d(TAG, "hasRequiredOfflineFiles: local file : " + requiredFile + " : does not exists");
					hasOfflineFiles = false;
					break;
				}
			}
		}

		return hasOfflineFiles;
	}

	protected static String modifyUrlForOffline(String url) {
		if (url == null) {
			throw new IllegalArgumentException("url");
		}

		String modifiedUrl = url.toLowerCase();
		int redirectUrlPosition = modifiedUrl.indexOf(RedirectUrlParameter);

		if (redirectUrlPosition > 0) {
			String redirectUrl = url.substring(redirectUrlPosition + RedirectUrlParameter.length());

			// Partial decode of URL parameter
			redirectUrl = redirectUrl.replace("%25", "%");
			// %25 is decoded first, so a doubly encoded %253A also ends up as a colon.
			redirectUrl = redirectUrl.replace("%3a", ":").replace("%3A", ":");
			redirectUrl = redirectUrl.replace("%2f", "/").replace("%2F", "/");
			redirectUrl = redirectUrl.replace("%23", "#");

			// Strip off any fragment parameters since they will interfere with local file paths
			int redirectUrlFragmentPos = redirectUrl.indexOf("#");

			if (redirectUrlFragmentPos > 0) {
				redirectUrl = redirectUrl.substring(0, redirectUrlFragmentPos);
			}

			modifiedUrl = redirectUrl;
		} else {
			int expiresPosition = modifiedUrl.indexOf(ExpiresUrlParameter);

			if (expiresPosition > 0) {
				modifiedUrl = url.substring(0, expiresPosition);
			} else {
				modifiedUrl = url;
			}
		}

		return modifiedUrl;
	}

	public String getInitialUrl() {
		return this.initialUrl;
	}

	/**
	 * Runs the callback immediately on the calling thread; it does not wait for any page load.
	 */
	@Override
	public void whenPageIsLoaded(Runnable callback) {
		callback.run();
	}

	@Override
	public WebBridge getJSInterface() {
		return jsInterface;
	}

	/**
	 * Any exception from the lookup is logged and reported as null.
	 */
	@Override
	public String getCookie(String sourceUrl, String cookieIdToFind) {

		String result = null;

		try {
			result = getCookie(cookieManager, sourceUrl, cookieIdToFind);
		} catch (Exception ex) {
			Log.e(TAG, "cookie exception", ex);
		}

		return result;
	}

	/**
	 * Reads the cookie header for a URL, always in its https form. With no cookie name it returns
	 * the whole header. Otherwise it returns the value of the first cookie with that exact name,
	 * so b in a=1; b=2 gives 2, or null when the name is absent or the URL has no cookies.
	 */
	protected static String getCookie(CookieManager cookieManager, String sourceUrl, String cookieIdToFind) {

		if (cookieManager == null) {
			throw new IllegalArgumentException("cookieManager");
		}

		if (sourceUrl == null) {
			return null;
		}

		String cookieValue = null;

		// Look up cookies using the https form of the URL
		String hackedUrl = sourceUrl.replace("http:", "https:");

		cookieValue = cookieManager.getCookie(hackedUrl);


		if (cookieIdToFind == null) {
			return cookieValue;
		}

		if (cookieValue != null) {
			for (String cookie : cookieValue.split("; ")) {
				if (cookieIdToFind.equals(cookie.substring(0, cookie.indexOf('=')))) {
					cookieValue = cookie.substring(cookie.indexOf('=') + 1);
					return cookieValue;
				}
			}
		}

		return null;
	}

	public String getUrl() {
		return this.webview.getUrl();
	}

	/**
	 * Clears every stored cookie, not only those of the current page; null means no completion
	 * callback.
	 */
	@Override
	@TargetApi(21)
	public void removeAllCookies() {
		cookieManager.removeAllCookies(null);
	}
}

/*
 * Intercepts WebView requests to the hard-coded service domain so pages can be captured into a
 * local offline folder while online and served from it while offline. shouldInterceptRequest sends
 * each matching request to handleOfflineRequest, which reads files located by
 * WebRequestHandler.getLocalFile, or to handleOnlineRequest, which replays the request over
 * HttpURLConnection with browser cookies added, writes the body to disk and returns it to the
 * page. onPageStarted loads the offline config on a background thread. Once that config is
 * initialized, onPageFinished fetches the config's list of required files on another thread until
 * the static isOfflineFilesRequired flag is cleared. Global switches are MainActivity statics, and
 * several paths cast context to MainActivity.
 */
package ericsson.tv.cloud.client.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class which customizes the basic WebViewClient implementation to 
 * inject additional instructions that caching logic will be invoked
 * and will produce the web resource response that will not hit the network.
 */
public class DWebViewClient extends WebViewClient {
    /**
     * Used to start external activities, to find the external files directory and, on several
     * failure paths, cast to MainActivity; any other Context type would throw ClassCastException
     * on those paths.
     */
    private Context context = null;
    /**
     * Source of cookie strings for replayed requests; every use checks it for null first.
     */
    private IWebBrowser mBrowser;
    private final String TAG = "DWebViewClient";
    /**
     * Name of the folder created beside the app's external files directory; see
     * getOfflineFilesFolder.
     */
    private final static String offlineFolder = "offline";
    /**
     * Name used both for the remote config path relative to the service host and for the local
     * copy inside the offline folder.
     */
    private final static String offlineConfigFile = "offline_mobile.json";
    /**
     * Static, so it is shared by every client instance. It stays true until a sync thread runs
     * with an initialized config, and then compareAndSet clears it so later page loads skip the
     * sync.
     */
    private static AtomicBoolean isOfflineFilesRequired = new AtomicBoolean(true);

    public DWebViewClient(Context context, IWebBrowser browser) {
        super();
        this.context = context;
        this.mBrowser = browser;
    }

    /**
     * Cancels every request that has a certificate error after logging it, so the load stops at an
     * invalid certificate and the error is not passed through.
     */
    @Override
    public void onReceivedSslError(
            WebView view, final SslErrorHandler handler, SslError error)
    {
        Log.e(TAG, "onReceivedSslError(): Url = " + error.getUrl() + ", Certificate = "
                + error.getCertificate());

        // cancel the request for not going further
        handler.cancel();
    }

    /**
     * WebView calls this for each resource load off the UI thread; a null return lets WebView
     * fetch the resource itself. Any exception is logged below and null is returned, so
     * interception failures fall back to normal loading.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        WebResourceResponse response = null;
        try {
            if ((view != null) && (request != null) && (request.getUrl() != null)) {

                // getQueryParameter returns null when the parameter is absent, and the match is
                // exact, so a value such as "TRUE" is not matched.
                String openInBrowser = request.getUrl().getQueryParameter("openInBrowser");
                if (openInBrowser != null && openInBrowser.equals("true")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                    this.context.startActivity(browserIntent);
                    // The URL is handed to an external viewer, and the WebView gets an empty 200
                    // text/plain reply so it does not load the target itself.
                    response = new WebResourceResponse("text/plain", "UTF-8", 200, "OK", null, null);
                }

                else if(MainActivity.SHELL_OFFLINE_CACHING_ENABLED && isServiceHost(request.getUrl().getHost()))
                {
                    MainActivity activity = (MainActivity) this.context;
                    if(MainActivity.isOffline()){
                        response = handleOfflineRequest(request);}
                    else {
                        try {
                            // When this flag is false the response stays null while online, and
                            // the page loads straight from the network.
                            if (MainActivity.isOnlineInterceptionEnabled.get())
                                response = handleOnlineRequest(request);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Error handling incoming request "+ request.getUrl().toString(), e);
                        }
                    }
                }
            }
        } catch(Exception e){
            // Catches anything the branches above did not handle, so a failed interception still
            // returns null instead of breaking the load.
            Log.e(TAG, "Exception in shouldInterceptRequest: " + e.getMessage());
            e.printStackTrace();
        }
        return response;
    }
    /**
     * WebView passes the page URL as the second argument, so host holds a full URL, not just a
     * host name.
     */
    public void onPageStarted(WebView view, String host, Bitmap favicon)
    {
        Log.d(TAG, "page load started: " + host);

        broadcastPageReadyToLoad(host);
    }


    /**
     * Runs only while caching is enabled and the config is not yet initialized. Each qualifying
     * page start spawns a thread, because loadOfflineConfig does blocking network I/O. The method
     * is synchronized and checks for an initialized config first, so these threads run one at a
     * time and the later ones return at once.
     */
    private void broadcastPageReadyToLoad(final String host)

    {

        if(MainActivity.SHELL_OFFLINE_CACHING_ENABLED && !WebRequestHandler.isOfflineConfigInitialized()){
            Thread webViewActivityReadyThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // This is a substring test on the whole URL text, looser than
                        // isServiceHost's exact host match.
                        if (host.contains("tv3cloud.com")) {
                            // On failure the feature toggle is saved as off and the static switch
                            // is cleared, so shouldInterceptRequest and later page starts stop
                            // using offline handling.
                            if(!loadOfflineConfig(host))
                            {
                                Log.e(TAG, "Could not load offline config, disabling offline mode");
                                Utils.setDownloadAndGoFeatureToggleStatus(context,false);
                                MainActivity.SHELL_OFFLINE_CACHING_ENABLED = false;
                            }

                        }
                    }catch(IllegalArgumentException e){
                        // Exceptions from loadOfflineConfig are only logged here; the caching
                        // switch stays enabled.
                        Log.e(TAG, "Exception in loading offline config file" + e);
                    }

                }
            });

            webViewActivityReadyThread.start();
        }
    }
    /**
     * Returns true early when the config is already initialized. Otherwise it downloads the config
     * from the service host into the offline folder, following at most one redirect. If the
     * download fails, it falls back to a copy already saved at the same path.
     * MalformedURLException, IOException and JsonParseException are all rethrown as
     * IllegalArgumentException for the caller to log.
     */
    synchronized boolean loadOfflineConfig(String serviceMapHost) throws IllegalArgumentException
    {
        boolean retVal = false;

        if(WebRequestHandler.isOfflineConfigInitialized()){
            Log.v(TAG, "Offline config already downloaded and initialized");
            return true;
        }

        if(serviceMapHost == null)throw new IllegalArgumentException("URL is Null");

        try {


            URL configFileURL = HttpUtilities.getResourceRequestURL(serviceMapHost, offlineConfigFile);

            File offlineFolder = getOfflineFilesFolder();
            File configFile = new File(offlineFolder, offlineConfigFile);

            String offlineConfigJson = null;

            // The download writes straight into configFile, so on failure readFileData reads
            // whatever an earlier successful run left in the offline folder.
            if(!downloadRequiredOfflineFile(configFileURL, configFile, false))
            {
                Log.e(TAG, "Offline manifest not found at " + serviceMapHost + " loading default file from resources");
                offlineConfigJson = FileUtilities.readFileData(configFile);
                // A null result is treated as having no saved copy. The user sees the connectivity
                // alert and offline mode is switched off by the caller.
                if(offlineConfigJson == null){
                    MainActivity activity = ((MainActivity)context);
                    activity.showConnectivityAlertExt();
                    return false;
                }
            }
            else {
                offlineConfigJson = FileUtilities.readFileData(configFile);
            }

            // Parsing may throw JsonParseException, which is mapped below.
            WebRequestHandler.initializeOfflineConfig(offlineConfigJson);
            retVal = true;
        }

        catch (MalformedURLException e) {
            Log.e(TAG,"Error loading offline config ",e);
            throw new IllegalArgumentException("Offline loading failed. Malformed URL exception");
        } catch (IOException e) {
            Log.e(TAG,"Error writing file ",e);
            throw new IllegalArgumentException("Offline loading failed. IO Exception");
        } catch (JsonParseException e){
            Log.e(TAG, "Could not parse offline config json", e);
            throw new IllegalArgumentException("Offline json parse failed");
        }
        return retVal;
    }

    /**
     * Resolves a sibling of the app's external files directory. For example, if
     * getExternalFilesDir(null) is /storage/emulated/0/Android/data/app/files, the result is
     * /storage/emulated/0/Android/data/app/offline. It returns null when external storage is
     * unavailable and never creates the folder.
     */
    public File getOfflineFilesFolder() {
        File result = null;
        File externalDirectory = context.getExternalFilesDir(null);
        if (externalDirectory != null) {
            result = new File(externalDirectory.getParent(), offlineFolder);
        }

        return result;
    }

    /**
     * Performs a GET and, on a 200 response, writes the body to destinationFile. On either
     * redirect code it follows the Location header once, passing retry=true so a second redirect
     * returns false. Connection, I/O and argument errors all produce false.
     */
    private boolean downloadRequiredOfflineFile(URL url, File destinationFile, boolean retry){
        Log.d(TAG, "Requesting required file " + url + " : " + destinationFile);

        if(url == null || destinationFile == null)
            return false;

        boolean retVal = false;

        HttpURLConnection connection = createConnection(url);

        if (connection != null ) {
            try {
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Request Connection response" + responseCode);
                if (responseCode == WebRequestHandler.ResponseCode.OK.value()) {
                    InputStream responseInputStream = connection
                            .getInputStream();
                    if (responseInputStream != null) {
                        FileUtilities.writeFileSync(destinationFile,
                                responseInputStream);
                        retVal = true;
                    }
                } else if(responseCode == WebRequestHandler.ResponseCode.PermanentRedirect.value() || responseCode == WebRequestHandler.ResponseCode.Redirect.value()) {
                    if(!retry) {
                        String redirectLocation = connection.getHeaderField("Location");
                        retVal = downloadRequiredOfflineFile(new URL(url, redirectLocation), destinationFile, true);
                    }
                }
                else {
                    Log.d(TAG, "Request failed for required file " + url + " : " + destinationFile);
                }
            } catch (IOException e) {
                Log.e(TAG, "IO Error in requesting required offline file "
                        + url + " : " + destinationFile
                        + " exception : ", e);
                return retVal;
            }  catch(IllegalArgumentException e){
                Log.e(TAG, "IllegalArgumentException for required offline file "
                        + url + " : " + destinationFile
                        + " exception : ", e);
                return retVal;
            }

        }
        return retVal;
    }

    /**
     * openConnection only creates the connection object; the network is first used at
     * getResponseCode. It returns null when openConnection throws IOException. The cast assumes an
     * http or https URL.
     */
    public HttpURLConnection createConnection(URL url){
        HttpURLConnection connection = null;
        try {
            Log.v(TAG, "Opening connection for :" + url);
            connection = (HttpURLConnection) url.openConnection();
            return connection;
        } catch (IOException e) {
            Log.e(TAG,"Error opening connection :" + url, e);
        }

        return connection;
    }

    /**
     * Handle online request
     * Returns null if WebRequestHandler does not handle this particular URL
     */
    protected WebResourceResponse handleOnlineRequest(WebResourceRequest request) throws IllegalArgumentException {
        WebResourceResponse response = null;

        if(request == null) throw new IllegalArgumentException("request");

        try{
            // Ignore-type requests return null, so WebView fetches them normally without any
            // capture.
            WebRequestHandler.HandleRequestType requestType = WebRequestHandler.getHandlerRequestType(request);
            if(requestType == WebRequestHandler.HandleRequestType.Ignore) {
                return response;
            }

            URL url = new URL(request.getUrl().toString());
            HttpURLConnection connection = createConnection(url);
            Map<String,String> requestHeaders = request.getRequestHeaders();

            // Copies the WebView's request headers onto the replayed connection so the server sees
            // an equivalent request.
            for (String header : requestHeaders.keySet()) {
                connection.addRequestProperty(header, requestHeaders.get(header));
            }

            // Service map and service calls get the browser's cookie string for the Origin
            // header's site, added explicitly rather than relying on HttpURLConnection's own
            // cookie handling.
            if(requestType == WebRequestHandler.HandleRequestType.ServiceMap ||
                    requestType == WebRequestHandler.HandleRequestType.Service){
                String originUrl = requestHeaders.get("Origin");
                String cookie = null;

                if(mBrowser!=null){
                    cookie = mBrowser.getCookie("COMPLETE-COOKIE",originUrl);
                }
                if(cookie != null){
                    connection.addRequestProperty("Cookie", cookie);
                }
                else{
                    Log.d(TAG, "Could not add cookie to request " + request.getUrl());
                }

                // A preflight-style request also gets an allowed-methods header on the outgoing
                // call.
                if(requestHeaders.containsKey("Access-Control-Request-Method")){
                    connection.addRequestProperty(
                            "Access-Control-Allow-Methods",
                            "GET, OPTIONS, POST");
                }
            }

            if(requestType == WebRequestHandler.HandleRequestType.ServiceMap){
                // An existing Authorization header is kept. Otherwise one is built from the
                // access-token cookie, for example a cookie value abc gives MRCSRF
                // csrf_token="abc".
                if(!requestHeaders.containsKey("Authorization")){

                    String originUrl = requestHeaders.get("Origin");
                    String cookie = null;

                    if(mBrowser!=null){
                        cookie = mBrowser.getCookie("access-token",originUrl);
                    }

                    if(cookie != null){
                        String csrfTokenVal = String.format("MRCSRF csrf_token=\"%s\"",cookie);
                        connection.addRequestProperty("Authorization", csrfTokenVal);
                    }
                    else{
                        Log.d(TAG, "Could not add authorization header to request " + request.getUrl());
                    }
                }

            }

            // getResponseCode sends the request, so all request properties must be added before
            // this line; adding them after connecting throws IllegalStateException.
            int responseCode = connection.getResponseCode();
            // For Initial requests the redirect target is fetched and saved to disk, but the
            // response stays null. WebView then loads the original URL itself and follows the
            // redirect. Redirects of other types also return null.
            if(responseCode == WebRequestHandler.ResponseCode.PermanentRedirect.value()||responseCode == WebRequestHandler.ResponseCode.Redirect.value()) {
                if(requestType == WebRequestHandler.HandleRequestType.Initial){
                    String redirectUrl = connection.getHeaderField("Location");
                    handleOnlineRequestRedirect(request, new URL(url, redirectUrl));
                }
            }
            else {
                String contentType = connection.getContentType();
                String contentEncoding = connection.getContentEncoding();

                // Error statuses are passed to the page with an empty body. A null stream is given
                // so createWebResourceResponse substitutes an empty one instead of reading the
                // error body.
                if(responseCode >= WebRequestHandler.ResponseCode.BadRequest.value()){
                    Log.d(TAG, "Request " + request.getUrl() + " returned bad request response code: " + responseCode);
                    InputStream is = null;
                    final String reason = connection.getResponseMessage();
                    response = createWebResourceResponse(contentType,contentEncoding,responseCode,reason,null,is);
                }
                else if(responseCode < HttpURLConnection.HTTP_MULT_CHOICE){
                    String urlPath = request.getUrl().getPath();
                    File requestFile = WebRequestHandler.getLocalFile(requestType,getOfflineFilesFolder(), urlPath);

                    if(requestFile != null){
                        Log.d(TAG, "Request " + request.getUrl() + " being saved to " + requestFile);
                        InputStream is = connection.getInputStream();
                        String filteredStringContent = null;
                        byte[] filteredByteContent = null;

                        // The body is read fully into memory because the stream can be consumed
                        // only once, and the same data must go to disk and to the page. The
                        // service map is also stored through saveServiceMap under the fixed
                        // service domain. Java strings are immutable, so the page receives the
                        // text as downloaded, while the file receives whatever
                        // filterResponseAndWriteFile writes.
                        if(requestType == WebRequestHandler.HandleRequestType.ServiceMap){
                            String serviceMapJson = Utils.inputStreamToString(is);
                            WebRequestHandler.saveServiceMap(serviceMapJson,"tv3cloud.com",context);
                            WebRequestHandler.filterResponseAndWriteFile(serviceMapJson, requestFile, WebRequestHandler.HandleRequestType.ServiceMap);
                            filteredStringContent = serviceMapJson;
                        }
                        else if (requestType == WebRequestHandler.HandleRequestType.Service && WebRequestHandler.isServiceFiltered(requestFile)){
                            filteredStringContent = Utils.inputStreamToString(is);
                            WebRequestHandler.filterResponseAndWriteFile(filteredStringContent,requestFile, WebRequestHandler.HandleRequestType.Service);
                        }
                        else if (requestType == WebRequestHandler.HandleRequestType.Configuration){
                            filteredStringContent = Utils.inputStreamToString(is);
                            WebRequestHandler.filterResponseAndWriteFile(filteredStringContent,requestFile, WebRequestHandler.HandleRequestType.Configuration);
                        }
                        else
                        {
                            // Non-text content is buffered as bytes, so binary resources are not
                            // altered by string conversion.
                            byte[] responseData = Utils.inputStreamToByteArray(is);
                            ByteArrayInputStream responseInputStream = new ByteArrayInputStream(responseData);
                            FileUtilities.writeFile(requestFile, responseInputStream);
                            filteredByteContent = responseData;
                        }

                        InputStream responseInputStream = null;
                        if(filteredStringContent != null){
                            responseInputStream = Utils.stringToInputStream(filteredStringContent);
                        }
                        else if(filteredByteContent != null){
                            responseInputStream = new ByteArrayInputStream(filteredByteContent);
                        }
                        else{
                            responseInputStream = is;
                        }

                        // Multi-valued server headers are flattened into the single-valued map
                        // WebResourceResponse takes. The reason phrase is always OK's, even for
                        // other 2xx codes.
                        Map<String,String> responseHeaders = Utils.mapFromMapList(connection.getHeaderFields());
                        response = createWebResourceResponse(contentType,contentEncoding,responseCode,WebRequestHandler.ResponseCode.OK.getReason(),responseHeaders,responseInputStream);
                    }
                }


            }
        }catch (MalformedURLException mue) {
            Log.e(TAG,"Malformed URL exception",mue);
        } catch (NoRouteToHostException nrthe){
            // When the host is unreachable, the activity is asked to reload once the network
            // changes. The response stays null.
            Log.e(TAG,"No route to host exception for request " + request.getUrl() + " exception : ",nrthe);
            MainActivity activity = (MainActivity) context;
            activity.reloadOnNetworkChangeIfRequired(false);
        } catch (UnknownHostException uhe){
            Log.e(TAG,"Unknown host exception for request " + request.getUrl() + " exception : ",uhe);
            MainActivity activity = (MainActivity) context;
            activity.reloadOnNetworkChangeIfRequired(false);
        } catch (IOException e) {
            Log.e(TAG,"IO exception for request " + request.getUrl() + " exception : ", e);
        } catch (SecurityException e){
            Log.e(TAG,"Security exception for request" + request.getUrl() + " exception : ", e);
        }  catch (UnsupportedOperationException e) {
            Log.e(TAG, "UnsupportedOperation exception for request " + request.getUrl() + " exception : ", e);
        }  catch(IllegalArgumentException e){
            Log.e(TAG,"IllegalArgumentException for request " + request.getUrl() + " exception : ", e);
        } catch(NullPointerException e){
            Log.e(TAG,"NullPointerException for request " + request.getUrl() + " exception : ", e);
        }

        return response;
    }

    /**
     * Runs synchronously inside shouldInterceptRequest. It fetches the redirect target with the
     * original headers plus the cookie for the original URL and, on 200 only, stores the body as
     * text in the Initial-type file for the target's path. Nothing is returned to the WebView.
     */
    protected void handleOnlineRequestRedirect(WebResourceRequest request, URL redirectUrl) {
        try {
            Log.d(TAG,"Handling request redirect for request " + request.getUrl() + " " + redirectUrl);
            HttpURLConnection connection = createConnection(redirectUrl);
            Map<String,String> requestHeaders = request.getRequestHeaders();

            for (String header : requestHeaders.keySet()) {
                connection.addRequestProperty(header, requestHeaders.get(header));
            }
            // This looks up the cookie by the full request URL, whereas handleOnlineRequest looks
            // it up by the Origin header.
            connection.addRequestProperty("Cookie",
                    (mBrowser!=null?
                            mBrowser.getCookie("COMPLETE-COOKIE",request.getUrl().toString()):
                            null));


            int responseCode = connection.getResponseCode();
            File offlineFilesFolder = getOfflineFilesFolder();
            if(responseCode == WebRequestHandler.ResponseCode.OK.value()) {
                String urlPath = redirectUrl.getPath();
                File requestFile = WebRequestHandler.getLocalFile(WebRequestHandler.HandleRequestType.Initial, offlineFilesFolder, urlPath);
                if (requestFile != null) {
                    Log.d(TAG, "Request " + redirectUrl + " being saved to " + requestFile);
                    InputStream is = connection.getInputStream();
                    // The body is read as a string, so this path stores page text rather than
                    // binary data.
                    String html = Utils.inputStreamToString(is);
                    FileUtilities.writeFile(requestFile, html);
                }
                else{
                    Log.e(TAG, "Redirect for request for url " + redirectUrl + " could not be saved ");
                }

            }
            else{
                Log.e(TAG, "Redirect for request url " + redirectUrl + " failed with response code " + responseCode);
            }
        }  catch (IOException e){
            Log.e(TAG, "IO Exception in handling redirected request", e);
        }
    }

    /**
     * Replaces a null content type, encoding or reason with an empty string, and a null stream
     * with an empty stream, before building the response with explicit status and headers.
     */
    public WebResourceResponse createWebResourceResponse(String contentType,String contentEncoding, int responseCode,String reasonPhase, Map<String,String> responseHeaders,InputStream respInputStream){
        WebResourceResponse response;
        if(contentType == null)
            contentType = "";
        if(contentEncoding == null)
            contentEncoding = "";
        if(reasonPhase == null)
            reasonPhase = "";
        if(respInputStream == null) {
            respInputStream = Utils.stringToInputStream("");
        }

        response = new WebResourceResponse(contentType,contentEncoding,responseCode,reasonPhase,responseHeaders, respInputStream);
        return  response;
    }

    /**
     * Handle offline request
     * Serves the request from the local offline files folder
     */
    protected WebResourceResponse handleOfflineRequest(WebResourceRequest request) throws IllegalArgumentException {
        if(request == null) throw new IllegalArgumentException("Request is Null");
        WebResourceResponse response = null;

        InputStream responseInputStream = null;
        String contentType = null;
        String encoding = null;

        WebRequestHandler.HandleRequestType requestType = WebRequestHandler.getHandlerRequestType(request);

        WebRequestHandler.ResponseCode statusCode = WebRequestHandler.ResponseCode.NotFound;

        Map<String,String> requestHeaders = request.getRequestHeaders();
        Map<String,String> responseHeaders = new HashMap<String, String>();
        if(requestHeaders.containsKey("Origin")){
            responseHeaders.put("Access-Control-Allow-Origin",
                    requestHeaders.get("Origin"));
            responseHeaders.put("Access-Control-Allow-Credentials","true");
        }

        if(requestType == WebRequestHandler.HandleRequestType.Ignore) {
            Log.d(TAG, "Bluffing request " + request.getUrl() + " - "+request.getMethod()+" (returning 200 - OK)");
            statusCode = WebRequestHandler.ResponseCode.OK;

            if(request.getMethod().equals("OPTIONS")){
                responseHeaders.put("Access-Control-Allow-Headers","Origin,Content-Type,Accept,x-tv3-transactionid,authorization,LogFormat,X-Adult-AuthToken,X-Requested-With");
                responseHeaders.put("Access-Control-Allow-Methods","GET");
            }
        }
        else {

            String urlPath = request.getUrl().getPath();

            File offlineFilesFolder = getOfflineFilesFolder();
            if (offlineFilesFolder != null && offlineFilesFolder.exists()) {
                File requestFile = WebRequestHandler.getLocalFile(requestType, offlineFilesFolder, urlPath);

                if (requestFile != null && requestFile.exists()) {
                    Log.d(TAG, "Serving local file for request " + request.getUrl() + " : " + requestFile);
                    // The content type comes from the file extension, for example index.html gives
                    // text/html. An unknown extension yields null, which createWebResourceResponse
                    // turns into an empty string.
                    contentType = URLConnection.guessContentTypeFromName(requestFile.getName());
                    try {
                        encoding = FileUtilities.getEncoding(requestFile);
                        responseInputStream = FileUtilities.readFile(requestFile);
                        statusCode = WebRequestHandler.ResponseCode.OK;
                    } catch (IOException e) {
                        Log.e(TAG, "Error reading the file " + e);
                    }
                } else {
                    Log.d(TAG, "No corresponding local file for request " + urlPath);
                    statusCode = WebRequestHandler.ResponseCode.NotFound;
                }
            } else {
                Log.d(TAG, "Could not find local files folder for request " + request.getUrl());
                statusCode = WebRequestHandler.ResponseCode.NotFound;
            }
        }
        // Only a missing Initial page raises the connectivity alert; a missing subresource just
        // gets a 404.
        if(statusCode == WebRequestHandler.ResponseCode.NotFound && requestType == WebRequestHandler.HandleRequestType.Initial){
            MainActivity activity = (MainActivity) context;
            activity.showConnectivityAlertExt();
        }

        // The stored service map is read once into a string, registered under the request's host,
        // and wrapped in a new stream because the file stream is consumed by the read. Its content
        // type is forced to JSON.
        if(requestType == WebRequestHandler.HandleRequestType.ServiceMap){
            responseHeaders.put("Content-Type","application/json; charset=utf-8");

            String serviceMapJson = "";
            try {
                serviceMapJson = Utils.inputStreamToString(responseInputStream);
            } catch (IOException e) {
                Log.e(TAG,"Error reading service map file",e);
            }

            WebRequestHandler.saveServiceMap(serviceMapJson,request.getUrl().getHost(),context);
            responseInputStream = Utils.stringToInputStream(serviceMapJson);
        }
        response = createWebResourceResponse(contentType,encoding,statusCode.value(),statusCode.getReason(),responseHeaders,responseInputStream);

        return  response;
    }


    /**
     * Starts the required-file sync only when caching is on, the device is online, the shared flag
     * is still set and the page's host is a service host. A URL with no parsable host gives null,
     * which isServiceHost rejects.
     */
    public void onPageFinished (WebView view, String url){
        super.onPageFinished(view, url);
        if (MainActivity.SHELL_OFFLINE_CACHING_ENABLED && !MainActivity.isOffline()
                && isOfflineFilesRequired.get() && isServiceHost(Uri.parse(url).getHost())) {
                downloadRequiredOfflineFilesIfNeeded(url);
        }
    }

    /**
     * Accepts the domain itself or any subdomain. A host that merely ends with the domain text
     * without a dot before it is rejected.
     */
    private static boolean isServiceHost(String host) {
        return host != null && (host.equals("tv3cloud.com") || host.endsWith(".tv3cloud.com"));
    }

    /**
     * Does nothing until the config is initialized, and the flag stays set so the next finished
     * page tries again. Files that already exist are skipped, so only missing ones are downloaded.
     * The flag is cleared after the loop even if individual downloads failed.
     */
    private void downloadRequiredOfflineFilesIfNeeded(final String url){
        Thread offlineFilesSyncThread = new Thread(new Runnable()
        {
            @Override
            public void run() {

                if (WebRequestHandler.isOfflineConfigInitialized()) {

                    if (WebRequestHandler.requiredOfflineFiles != null && WebRequestHandler.requiredOfflineFiles.length > 0) {
                        File offlineFilesFolder = getOfflineFilesFolder();
                        for (String fileName : WebRequestHandler.requiredOfflineFiles) {
                            File destinationFile = new File(offlineFilesFolder, fileName);

                            // Entries from the config that resolve outside the offline folder, for
                            // example through .. segments or absolute paths, are skipped.
                            if (!isInsideFolder(offlineFilesFolder, destinationFile)) {
                                Log.e(TAG, "Offline file is outside the offline folder: " + fileName);
                            } else if (destinationFile.exists()) {
                                Log.d(TAG, "Offline file already exist: " + fileName);
                            } else {
                                downloadRequiredFiles(url, destinationFile, fileName);
                            }
                        }
                    }
                    isOfflineFilesRequired.compareAndSet(true, false);
                }
            }
        });
        offlineFilesSyncThread.start();
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // A null folder is replaced by new File(""), whose canonical path is the process
            // working directory.
            String base = (folder != null ? folder : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that /data/offline does not prefix-match
            // /data/offline2/x.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as outside the folder.
            return false;
        }
    }

    /**
     * The hostname parameter receives the full page URL from onPageFinished, and HttpUtilities
     * builds the file's URL from it. Unlike downloadRequiredOfflineFile, this method does not
     * follow redirect codes itself. Failures are only logged, so the file stays missing.
     */
    private void downloadRequiredFiles(final String hostname, File destinationFile, String fileName) {

        URL resourceURL = null;
        try {
            resourceURL = HttpUtilities.getResourceRequestURL(hostname, fileName);
            Log.d(TAG, "Downloading required offline file: " + resourceURL);
            HttpURLConnection connection = createConnection(resourceURL);

            if (connection != null) {
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Request Connection response" + responseCode);

                if (responseCode == WebRequestHandler.ResponseCode.OK.value()) {
                    InputStream responseInputStream = connection
                            .getInputStream();
                    if (responseInputStream != null) {
                        FileUtilities.writeFileSync(destinationFile,
                                responseInputStream);
                    }
                } else {
                    Log.d(TAG, "Request failed for required file " + resourceURL + " : " + destinationFile);
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG,"Error creating resource url: " + fileName + " ",e);
        } catch (IOException e){
            Log.e(TAG,"Error writing file: " + fileName + " ",e);
        }
    }
}

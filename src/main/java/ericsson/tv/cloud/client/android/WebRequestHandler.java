package ericsson.tv.cloud.client.android;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceRequest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds static offline configuration and service-map state shared by every caller; all request
 * classification and file lookups read these fields, so initializeOfflineConfig must run before
 * getHandlerRequestType or getLocalFile.
 */
public abstract class WebRequestHandler {
	private static final String TAG = "WebRequestHandler";
	private static final String[] emptyArray = new String[0];
	private static String serviceMapClientPath = null;
	private static Map<String, String> onlineServiceMap = null;
	private static WebRequestHandler.DownloadAndGoFeatureToggleCallback mDownloadAndGoFeatureToggleCallback;

	static Map<String, String> serviceFileNames = null;
	static String[] featuresToRemove = null;
	static String[] filteredServices = null;
	static String[] ignoreRequests = null;
	static String[] keywordsForServicesToRemove = null;
	static String[] requiredOfflineFiles = null;
	static String[] resourceFileExtensions = null;
	private static boolean isOfflineConfigInitialized = false;
	public static synchronized boolean isOfflineConfigInitialized() {
		return isOfflineConfigInitialized;
	}
	
	/**
	 * Runs once per process: later calls return early even with a different JSON. Missing keys
	 * become empty arrays or an empty map, so the loops that read these fields never see null
	 * after a successful call.
	 */
	public static synchronized void initializeOfflineConfig(String offlineJson) throws JsonParseException, IllegalArgumentException {
		if (isOfflineConfigInitialized) {
			Log.v(TAG, "Json configuration already isOfflineConfigInitialized");
			return;
		}
		
		if(offlineJson == null) { throw new IllegalArgumentException("JSON is Null"); }
		
		// A JSON array or primitive throws IllegalStateException here rather than reaching the
		// null check below, and isOfflineConfigInitialized stays false so a later call can retry.
		JsonObject json = new JsonParser().parse(offlineJson).getAsJsonObject();
		if(json == null) {
			Log.e(TAG, "Parsed offline config json is Null");
			throw new IllegalArgumentException("Invalid JSON");
		}
		
		Gson gson = new Gson();
		
		Type type = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
		// Starts as an empty map so getLocalFile can iterate it when the key is absent;
		// LinkedHashMap keeps the JSON key order, which decides which key matches first.
		serviceFileNames = new LinkedHashMap<String, String>();
		if(json.has("serviceFileNames")) {
			serviceFileNames = gson.fromJson(json.getAsJsonObject("serviceFileNames"), type);
		}
		
		type = new TypeToken<String[]>(){}.getType();
		featuresToRemove = json.has("featuresToRemove") ? (String[])gson.fromJson(json.get("featuresToRemove"), type) : emptyArray;
		filteredServices = json.has("filteredServices") ? (String[])gson.fromJson(json.get("filteredServices"), type) : emptyArray;
		ignoreRequests = json.has("ignoreRequests") ? (String[])gson.fromJson(json.get("ignoreRequests"), type) : emptyArray;
		keywordsForServicesToRemove = json.has("keywordsForServicesToRemove") ? (String[])gson.fromJson(json.get("keywordsForServicesToRemove"), type) : emptyArray;
		requiredOfflineFiles = json.has("requiredOfflineFiles") ? (String[])gson.fromJson(json.get("requiredOfflineFiles"), type) : emptyArray;
		resourceFileExtensions = json.has("resourceFileExtensions") ? (String[])gson.fromJson(json.get("resourceFileExtensions"), type) : emptyArray;
		// Set last, so a parse failure on any field leaves the flag false and the whole config is
		// parsed again on the next call.
		isOfflineConfigInitialized = true;
		return;
	}
	
	public enum HandleRequestType
	{
		Unknown,
		Configuration,
		Ignore,
		Initial,
		Resource,
		ServiceMap,
		Service
	}
	
	public enum ResponseCode { 
		PermanentRedirect(301, "Moved Permanently"), 
		Redirect(302, "Found"), 
		BadRequest(400, "Bad Request"),
		NotFound(404, "Not Found"), 
		InternalServerError(500, "Internal Server Error"), 
		OK(200, "OK");
				
	    private int _value;
	    private String _reason;
	    ResponseCode(int value, String reason) {      
	        this._value = value;
	        this._reason = reason;
	    }
	
	    public int value() { return _value; }
	    public String getReason() { return _reason; }
	}
	
	public interface DownloadAndGoFeatureToggleCallback {
		void onDownloadAndGoFeatureToggleCall(boolean downloadAndGoEnabled);
	}

	/**
	 * Service request types can only be derived if a service map is already known, i.e. a bootstrap request
	 * has already been handled by the WebView.
	 * @param request WebResourceRequest to be handled
	 * @return resulting request type 
	 */
	public static HandleRequestType getHandlerRequestType(WebResourceRequest request) throws IllegalArgumentException {
		if(request == null){ throw new IllegalArgumentException("Request is Null"); }

		// Ignore is the default, so non-GET, non-http(s) and unmatched requests all fall through
		// to it.
		HandleRequestType rType = HandleRequestType.Ignore;
		//Handle only http(s) GET requests
		if (request.getMethod().equalsIgnoreCase("GET") &&
				(request.getUrl().getScheme().equalsIgnoreCase("http") || request.getUrl().getScheme().equalsIgnoreCase("https"))) {
			String lowerPath = request.getUrl().getPath().toLowerCase();
			//Special check for the initial request for "/"
			if(lowerPath.isEmpty() || lowerPath.equals("/")) {
				rType = HandleRequestType.Initial;
			} else if (lowerPath.equals("/landing.json")) {
				rType = HandleRequestType.Configuration;
			} else if (lowerPath.contains("/bootstrap")) {
				rType = HandleRequestType.ServiceMap;
			} else {
				//Check if in ignore list
				for (String ignoreRequest : ignoreRequests) {
					if (lowerPath.contains(ignoreRequest)) { return HandleRequestType.Ignore;}
				}
				
				//Check it is one of the main resources
				int extStart = lowerPath.lastIndexOf('.');
				// Index 0 would be a path that is only an extension, so it is skipped;
				// "/js/app.min.js" gives ".js" to compare against resourceFileExtensions, which
				// must include the dot.
				if (extStart > 0) {
					lowerPath = lowerPath.substring(extStart);
					
					if(Arrays.asList(WebRequestHandler.resourceFileExtensions).contains(lowerPath)) {
						rType = HandleRequestType.Resource;
					}
				}
				
				//If the type is still Ignore, check whether the url belongs to a known service
				if (onlineServiceMap != null && rType == HandleRequestType.Ignore) {
					String lowerUri = request.getUrl().toString().toLowerCase();
					for (String serviceAddress : onlineServiceMap.values()) {
						if (lowerUri.startsWith(serviceAddress)) {
							rType = HandleRequestType.Service;
						}
					}
				}
			}
		} 
		return rType;
	}

	public static File getLocalFile(HandleRequestType resourceType, File rootPath, String localPath) {
		//Cannot find the local path if the root is null or this is an ignored resource
		if (rootPath == null || resourceType == HandleRequestType.Ignore) { return null; }

		String offlineLocalPath = null;
		// Initial requests will always point to the Landing.html inside resources
		if (resourceType == HandleRequestType.Initial) {
			return new File(rootPath, "/Landing.html");
		} else if (resourceType == HandleRequestType.ServiceMap || resourceType == HandleRequestType.Service) {
			//We have service map request or the resource is a service request, deal with these the same way
			for (String key : serviceFileNames.keySet()) {
				if (localPath.contains(key)) {
					offlineLocalPath = serviceFileNames.get(key);
					//If the service is not available offline there is no local file
					if (offlineLocalPath == null) {
						return null;
					} else {
						//Try get the file from cache
						File offlineSub = new File(rootPath, "/config/");
						return new File(offlineSub, offlineLocalPath);
					}
				}
			}
		} if (resourceType == HandleRequestType.Configuration || resourceType == HandleRequestType.Resource) {
			//Try get the file from cache remove any offset from root of url for other services
			offlineLocalPath = (serviceMapClientPath != null) ? localPath.replace(serviceMapClientPath, "") : localPath;
			return new File(rootPath, offlineLocalPath);
		}
		return null;
	}

	public static void saveServiceMap(String jsonServiceMap, String actSuffix, Context context) throws IllegalArgumentException {
		
		if(jsonServiceMap == null) { throw new IllegalArgumentException("Json is Null"); }
		
		// Replaces any earlier map wholesale; the client path is then derived from the new map so
		// both fields stay consistent.
		onlineServiceMap = parseServiceMap(jsonServiceMap, actSuffix, context);
		serviceMapClientPath = getServiceMapClientPath(onlineServiceMap);
	}	
	
	protected static Map<String, String> parseServiceMap( String jsonServiceMap, String actSuffix, Context context ) throws JsonParseException {
		Map<String, String> onlineServiceMap = new LinkedHashMap<String, String>();
		JsonElement root = new JsonParser().parse(jsonServiceMap);
		JsonObject jsonWhole = root.getAsJsonObject();
		JsonElement obj = jsonWhole.get("ServiceMap");
		JsonObject json = obj.getAsJsonObject();
		JsonElement clientProperties = json.get("ClientProperties");
		JsonElement clientConnectionPrefixes = clientProperties.getAsJsonObject();
		clientConnectionPrefixes = clientConnectionPrefixes.getAsJsonObject().get("ClientConnectionPrefixes");
		
		//use the 2ft prefix on tablets, the 1ft prefix otherwise
		final String prefix = Utils.isTablet(context)
				? clientConnectionPrefixes.getAsJsonObject().get("2ft").getAsString()
				: clientConnectionPrefixes.getAsJsonObject().get("1ft").getAsString();
		
		JsonObject services = json.get("Services").getAsJsonObject();	
		for (Map.Entry<String, JsonElement> entry : services.entrySet()) {
			String serviceUri = entry.getValue().getAsString().toLowerCase();
			//Force ALL services to use secure protocol 
			serviceUri = serviceUri.replace("http://", "https://").replace("https://", "https://" + prefix);
			boolean add = true;
			if(actSuffix != null && !actSuffix.isEmpty() && ( serviceUri.endsWith(actSuffix) || serviceUri.endsWith(actSuffix + "/"))) {
				add = false;
			}
			if(add) {
				onlineServiceMap.put(entry.getKey(), serviceUri);
			}
		}
		return onlineServiceMap;
	}
	
	protected static String getServiceMapClientPath(Map<String, String> serviceMapToParse) {
		String serviceMapClientPath = null;
		if (serviceMapToParse != null && serviceMapToParse.containsKey(KEY_CLIENT_SERVICE_LINK)) {
			try {
				String clientRoot = serviceMapToParse.get(KEY_CLIENT_SERVICE_LINK);
				URL clientUrl = new URL(clientRoot);
				File clientFile = new File(clientUrl.getPath());
				serviceMapClientPath = clientFile.getParent();
				if (serviceMapClientPath == null || serviceMapClientPath.isEmpty() || serviceMapClientPath.equals("/")) {
					serviceMapClientPath = null;
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "Service map client URL invalid format", e);
			}
		}
		return serviceMapClientPath;
	}

	private final static String GROUP_NAME_SERVICE = "ServiceMap";

	private final static String KEY_SERVICES_SERVICE = "Services";

	private final static String KEY_CHANNEL_MAP_ID = "ChannelMapId";

	private final static String KEY_CHANNEL_MAP_GROUP_NAME = "ChannelMapGroupName";

	private static final String KEY_CLIENT_SERVICE_LINK = "client";

	/**
	 * The method loops through service map services and removes services with uri containing at least one keywords in the strings array.
	 * @param originalServiceJson bootstrap string
	 * @return filtered json string, or null if the json has an unexpected structure
	 */
	public static String filterOfflineBootstrapConfigurationJson(String originalServiceJson) throws IllegalArgumentException, JsonParseException {

		if(originalServiceJson == null){ throw new IllegalArgumentException("Json is Null"); }
		
		JsonElement root = null;
		JsonObject json = null;
		Set<Map.Entry<String, JsonElement>> set = null;
		JsonObject services = null;
		String jsonString = null;
		try {
			root = new JsonParser().parse(originalServiceJson);
			json = root.getAsJsonObject();
			JsonElement obj = json.get(GROUP_NAME_SERVICE);
			obj = obj.getAsJsonObject();
			services = obj.getAsJsonObject().get(KEY_SERVICES_SERVICE).getAsJsonObject();

			//Collect the names of the services that need to be removed.
			List<String> stillContainsKeywords = new ArrayList<String>(); // serviceName set
			set = services.entrySet(); 			
			for (Map.Entry<String, JsonElement> entry : set) {		
				String serviceUrl = entry.getValue().getAsString().toLowerCase();
				for(String key : keywordsForServicesToRemove) {
					if(serviceUrl.contains(key)) {
						stillContainsKeywords.add(entry.getKey()); // add serviceName
					}
				}
			}
			for(String cleanedURL : stillContainsKeywords) {
				services.remove(cleanedURL);
			}

			try {
				String appPathUrl = services.get("client").getAsString();
				URL theUrl = new URL(appPathUrl);
				File theFile = new File(theUrl.getPath());
				String dirPath = theFile.getParent();
				// Same offset rule as getServiceMapClientPath, so the offline client link points
				// at the root where getLocalFile stores resources.
				if (dirPath != null && !(dirPath.isEmpty()) && !(dirPath.equals("/"))) {
					//Modify client path to remove the offset
					services.addProperty(KEY_CLIENT_SERVICE_LINK, appPathUrl.replace(dirPath, ""));
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "Service map client URL invalid format", e);
			}

			//Set channel group to offline
			json.addProperty(KEY_CHANNEL_MAP_ID, "0");
			json.addProperty(KEY_CHANNEL_MAP_GROUP_NAME, "offline");
			
			//Remove any features that are not needed from bootstrap
			JsonArray features = json.get("Features").getAsJsonArray(); 
			JsonArray featureToggles = json.get("FeatureToggles").getAsJsonArray(); 
			// Only the first occurrence of each name is removed from each array.
			for(String featureName : featuresToRemove) {
				int foundIndex = findFeatureIndex(features, featureName);
				if(foundIndex >= 0){ features.remove(foundIndex); }
				
				foundIndex = findFeatureToggleIndex(featureToggles, featureName);
				if(foundIndex >= 0){ featureToggles.remove(foundIndex); }
			}
			
			//Check if Download & Go is enabled
			int foundIndex = findFeatureIndex(features, "DownloadAndGo");
			if (mDownloadAndGoFeatureToggleCallback != null) {
				mDownloadAndGoFeatureToggleCallback.onDownloadAndGoFeatureToggleCall(foundIndex >= 0);
			}

			jsonString = json.toString();
		} catch (IllegalStateException ise) {
			Log.e(TAG, "Json parsing offline bootstrap state exception ", ise);
		} catch (ClassCastException cce) {
			Log.e(TAG, "Json parsing offline bootstrap casting exception ", cce);
		}

		return jsonString;
	}
	
	/**
	 * Finds and returns index of the feature found inside featureList 
	 * @return non-negative index if found, -1 if not or nullpointer
	 */
	private static int findFeatureIndex( JsonArray featureList, String featureName) {
		if(featureList != null && featureName != null) {
			for( int i = 0; i < featureList.size(); i++) {
				if( featureList.get(i).getAsString().equals(featureName)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Finds and returns index of the featureToggle found inside featureToggleList 
	 * @return non-negative index if found, -1 if not or nullpointer
	 */
	private static int findFeatureToggleIndex( JsonArray featureToggleList, String featureToggleName) {
		if(featureToggleList != null && featureToggleName != null) {
			for( int i = 0; i < featureToggleList.size(); i++) {
				// Each toggle must be an object with a string Name, otherwise the cast fails and
				// the bootstrap filter returns null.
				if( featureToggleList.get(i).getAsJsonObject().get("Name").getAsString().equals( featureToggleName)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean isServiceFiltered(File serviceFile) {
		if(serviceFile == null) { return false; }
		// The file name is lower-cased, so only lower-case entries in filteredServices can match.
		return Arrays.asList(WebRequestHandler.filteredServices).contains(serviceFile.getName().toLowerCase());
	}

	/**
	 * In case this is called for a service that needs no filtering
	 * the original string will be returned
	 * @param serviceFile destination file
	 * @param originalDataString downloaded data string
	 * @return parsed data string, can be the original if no modifications where done
	 */
	public static String filterOfflineServiceJson(File serviceFile, String originalDataString) throws IllegalArgumentException, JsonParseException {
		if(serviceFile == null){ throw new IllegalArgumentException("serviceFile is Null"); }
		if(originalDataString == null){ throw new IllegalArgumentException("Json is Null"); }
		
		String resultJsonString = originalDataString;

		// The match is case-sensitive on the file name, unlike isServiceFiltered.
		switch (serviceFile.getName()) {
		case "stores.json":
			break;

		case "hubs.json":
			resultJsonString = filterOfflineHubsJson(originalDataString);
			break;

		case "channelmap.json":
			resultJsonString = filterOfflineChannelMapJson(originalDataString);
			break;

		default:
			//No filtering for all other services
			break;
		}

		return resultJsonString;
	}

	/**
	 * Filters the hubs JSON by removing all the feeds which do not match the following pattern:
	 * "Uri": "udl://downloads*"
	 * 
	 * All hubs which have no feeds after filtering are remove as well.
	 * 
	 * @param hubsJsonString
	 *            The hubs JSON as a string
	 * @return The filtered hubs JSON string
	 * @throws JsonParseException
	 */

	private final static String FEED_URI_PREFIX = "udl://downloads";
	private final static String KEY_HUB_FEEDS_SERVICE = "Feeds";
	private final static String KEY_HUB_URI_SERVICE = "Uri";
	private static String filterOfflineHubsJson(String hubsJsonString) throws JsonParseException {
		JsonParser parser = new JsonParser();
		JsonArray jsonHubs = parser.parse(hubsJsonString).getAsJsonArray();
		JsonArray result = new JsonArray();
		for (int hubIndex = 0; hubIndex < jsonHubs.size(); hubIndex++) {
			JsonObject currentHub = jsonHubs.get(hubIndex).getAsJsonObject();
			JsonArray currentHubFeeds = currentHub.getAsJsonArray(KEY_HUB_FEEDS_SERVICE);
			boolean hubHasFeeds = false;
			// Walks backwards so removing a feed does not shift the indexes still to be visited.
			for (int feedIndex = currentHubFeeds.size() - 1; feedIndex >= 0; feedIndex--) { // From size - 1 down to 0
				JsonObject currentFeed = currentHubFeeds.get(feedIndex).getAsJsonObject();
				JsonElement uriElement = currentFeed.get(KEY_HUB_URI_SERVICE);
				// A feed without Uri makes get return null and this call throw, ending the whole
				// filter with an exception.
				String uri = uriElement.getAsString();
				if (uri != null && uri.contains(FEED_URI_PREFIX)) {
					hubHasFeeds = true; // Keep the feed, as it has a URI matching the pattern
				} else {
					currentHubFeeds.remove(feedIndex); // Remove the feed, as the URI is null or does not match the pattern
				}
			}
			if (hubHasFeeds) { // Keep the hub only if it has at least 1 Feeds element
				result.add(currentHub);
			}
		}
		return result.toString();
	}

	private static String filterOfflineChannelMapJson(String channelMapJsonString) throws JsonParseException {
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(channelMapJsonString).getAsJsonObject();
		// Keeps the rest of the channel map but replaces channels with an empty object.
		json.remove("channels");
		json.add("channels", new JsonObject());
		return json.toString();
	}
	
	public static String addOfflineToConfiguration( String configurationJson) throws IllegalArgumentException, JsonParseException {
		if(configurationJson == null){ throw new IllegalArgumentException("Json is Null"); }
		
		JsonElement root = new JsonParser().parse(configurationJson);
		root.getAsJsonObject().addProperty("offline", true);
		return root.toString();
	}
	
	public static void filterResponseAndWriteFile(String responseDataString, File localFile, HandleRequestType reqType) {	  
	    // Filtering and writing run on a new thread per call, so the caller returns before the
	    // file exists; exceptions from filtering end only that thread.
	    new Thread(new FilterResponseRunnable(responseDataString, localFile, reqType)).start();  
	}

	public static void setDownloadAndGoFeatureToggleListener(final DownloadAndGoFeatureToggleCallback callback) {
		mDownloadAndGoFeatureToggleCallback = callback;
	}
	
	private static class FilterResponseRunnable implements Runnable {
		private String json;
		private HandleRequestType requestType;
	    private File localFile;
	    public FilterResponseRunnable(String json, File localFile, HandleRequestType requestType) {
			this.json = json;
			this.requestType = requestType;
			this.localFile = localFile;
		}
	    
	    @Override
		public void run() {
			String offlineJson = null;
			
			switch (requestType) {
				case ServiceMap:
					offlineJson = filterOfflineBootstrapConfigurationJson(json);
					break;
			
				case Service:
					offlineJson = filterOfflineServiceJson(localFile, json);
					break;
					
				case Configuration:
					offlineJson = addOfflineToConfiguration(json);
					break;
					
				default:
					Log.d(TAG, "Unknown type for filtering. Ignore");
					break;
			}
			
			//Write the file if anything needs to be written
			if(offlineJson != null) {
				try {
					FileUtilities.writeFileSync(localFile, offlineJson);
				} catch (IOException e) {
					Log.e(TAG, "Error writing offline json for file " + localFile);
				}
			}
		}
	}
}

/*
 * Classifies WebView GET requests, maps them to files under a local root so a saved copy of the
 * web app can be served, and rewrites the app's bootstrap and service JSON for offline use.
 * initialize must run first: it fills the static lists (ignore patterns, resource extensions,
 * service file names, and features and keywords to remove) that the other methods read.
 * saveServiceMap then stores the online service map and client path. getHandlerRequestType uses
 * the map to recognise service calls, and getLocalFile uses the client path to strip the /htmlapp/
 * segment. All state is static and shared by every caller.
 */
package com.ericsson.MediaFirstUC.web;

import android.annotation.TargetApi;
import android.util.Log;
import android.webkit.WebResourceRequest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * WebResourceRequest, read by getHandlerRequestType, exists only from API level 21.
 */
@TargetApi(21)
public abstract class WebRequestHandler
{
	private static final String TAG = "WebRequestHandler";

	/**
	 * Category assigned by getHandlerRequestType, from which getLocalFile picks a file location;
	 * getHandlerRequestType does not produce Unknown.
	 */
	public enum HandleRequestType
	{
		Unknown,
		Configuration,
		Ignore,
		Initial,
		Resource,
		ServiceMap,
		Service,
	}

	/**
	 * getCustomizedBuildId cuts the build id at the first occurrence of this text.
	 */
	private static final String CUSTOMIZED_BLOB_SUFFIX = "-v2-c";
	private static final String PREFIX_HTML_APP = "/htmlapp/";
	/**
	 * Lazy match up to the next slash, so "/htmlapp/abc/js/app.js" loses "/htmlapp/abc/" and
	 * becomes "js/app.js".
	 */
	private static final String SERVICE_CLIENT_PATH_REGEX = "/htmlapp/(.*?)/";

	private static final String httpAddressPrefix = "http://";
	private static final String httpsAddressPrefix = "https://";

	private static final String httpAddressScheme = "http";
	private static final String httpsAddressScheme = "https";

	private static final String objectTitleClient = "client";
	private static final String objectTitleClientProperties = "ClientProperties";
	private static final String objectTitleClientConnectionPrefixes = "ClientConnectionPrefixes";
	private static final String propertyTitleAndroidStb = "10ft-android-stb";
	private static final String objectTitleServiceMap = "ServiceMap";
	private static final String objectTitleServices = "Services";
	private static final String objectTitleChannelMapId = "ChannelMapId";
	private static final String objectTitleChannelMapGroupName = "ChannelMapGroupName";
	private static final String objectTitleFeatures = "Features";
	private static final String objectTitleFeatureToggles = "FeatureToggles";
	private static final String objectTitleVersionSet = "VersionSet";
	private static final String objectTitleVersions = "Versions";
	private static final String objectTitleDefaultStore = "IsDefaultStore";
	private static final String objectTitleCustomizedBuildId = "CustomizedBuildId";
	private static final String objectTitleName = "Name";
	private static final String objectTitleChannels = "channels";
	private static final String applicationHubFlag = "IsApplicationHub";

	private static final String landingPage = "/Landing.html";
	private static final String requestConfigurationFile = "/landing.json";
	private static final String serviceMapPage = "/bootstrap";
	private static final String feedsPage = "/feeds/";
	private static final String requestMethodGet = "get";
	private static final String offlineConfigFolder = "/config/";

	/**
	 * Set only after a config parses to a JSON object; a failed parse leaves it unchanged.
	 */
	private static boolean initialized = false;
	/**
	 * Both are set together by saveServiceMap and stay null until then.
	 */
	private static String serviceMapClientPath = null;
	private static Map<String, String> onlineServiceMap = null;

	private static final String[] emptyArray = {};

	/**
	 * Keys are URI fragments and values are file names under /config/. It is null until
	 * initialize, and getLocalFile iterates it for ServiceMap and Service requests, so initialize
	 * must come first. LinkedHashMap keeps JSON order, so the first matching key wins.
	 */
	static Map<String, String> serviceFileNames = null;
	/**
	 * Empty defaults make every lookup a no-op before initialize runs.
	 */
	static String[] featuresToRemove = emptyArray;
	static String[] filteredServices = emptyArray;
	static String[] keywordsForServicesToRemove = emptyArray;
	static String[] ignoreRequests = emptyArray;
	static String[] requiredOfflineFiles = emptyArray;
	static String[] resourceFileExtensions = emptyArray;

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static void initialize(String json)
	{
		if (json == null)
		{
			throw new IllegalArgumentException("json");
		}

		// A parse error leaves body null, so the method returns early and keeps all earlier
		// settings.
		JsonObject body = null;
		try
		{
			JsonParser parser = new JsonParser();
			JsonElement je = parser.parse(json);
			body = je.getAsJsonObject();
		}
		catch (JsonParseException e)
		{
			Log.e(TAG, "Could not parse offline config json", e);
		}

		if (body == null)
		{
			Log.e(TAG, "Parsed offline config json is null");
			return;
		}

		// Replaced on each successful call; every value must be a JSON string.
		serviceFileNames = new LinkedHashMap<String, String>();
		if (body.has("serviceFileNames"))
		{
			JsonObject treeObj = body.getAsJsonObject("serviceFileNames");
			Set<Entry<String, JsonElement>> entries = treeObj.entrySet();
			for (Entry<String, JsonElement> entry : entries)
			{
				serviceFileNames.put(entry.getKey(), entry.getValue().getAsString());
			}
		}

		Gson gson = new Gson();
		// The anonymous subclass lets Gson see the String[] target type.
		Type stringListType = new TypeToken<String[]>()
		{
		}.getType();
		// A missing key resets its list to empty, so a later config without a key clears that
		// list.
		featuresToRemove = body.has("featuresToRemove") ? gson.fromJson(body.get("featuresToRemove"), stringListType) : emptyArray;
		filteredServices = body.has("filteredServices") ? gson.fromJson(body.get("filteredServices"), stringListType) : emptyArray;
		ignoreRequests = body.has("ignoreRequests") ? gson.fromJson(body.get("ignoreRequests"), stringListType) : emptyArray;
		keywordsForServicesToRemove = body.has("keywordsForServicesToRemove") ? gson.fromJson(body.get("keywordsForServicesToRemove"), stringListType) : emptyArray;
		requiredOfflineFiles = body.has("requiredOfflineFiles") ? gson.fromJson(body.get("requiredOfflineFiles"), stringListType) : emptyArray;
		resourceFileExtensions = body.has("resourceFileExtensions") ? gson.fromJson(body.get("resourceFileExtensions"), stringListType) : emptyArray;

		initialized = true;
	}

	public static String[] getRequiredOfflineFiles()
	{
		return requiredOfflineFiles;
	}

	/**
	 * Adds "offline": true, overwriting any existing value; the input must be a JSON object.
	 */
	public static String addOfflineToConfiguration(String json)
	{
		if (json == null)
		{
			throw new IllegalArgumentException("json");
		}

		JsonObject body = new JsonParser().parse(json).getAsJsonObject();
		body.addProperty("offline", true);
		return body.toString();
	}

	public static void saveServiceMap(String json, String blackHole)
	{
		if (json == null)
		{
			throw new IllegalArgumentException("json");
		}

		// The map must be stored first because the client path is read from its "client" entry.
		onlineServiceMap = parseServiceMap(json, blackHole);
		serviceMapClientPath = getServiceMapClientPath(onlineServiceMap, json);
	}

	/*
	Rewrites service addresses to https and inserts the 10ft-android-stb client connection prefix after the scheme.
	Removes any services with addresses ending in 'blackHole'.
	*/
	protected static Map<String, String> parseServiceMap(String json, String blackHole)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();

		JsonParser parser = new JsonParser();
		JsonElement le = parser.parse(json);
		JsonObject root = le.getAsJsonObject();
		JsonObject serviceMap = root.get(objectTitleServiceMap).getAsJsonObject();
		String clientPrefix = serviceMap.get(objectTitleClientProperties).getAsJsonObject()
			.get(objectTitleClientConnectionPrefixes).getAsJsonObject()
			.get(propertyTitleAndroidStb).getAsString();

		JsonObject services = serviceMap.get(objectTitleServices).getAsJsonObject();
		for (Entry<String, JsonElement> entry : services.entrySet())
		{
			String value = entry.getValue().getAsString().toLowerCase()
				.replace(httpAddressPrefix, httpsAddressPrefix)
				.replace(httpsAddressPrefix, httpsAddressPrefix + clientPrefix);
			boolean skip = false;
			if (blackHole != null && !blackHole.isEmpty())
			{
				skip = value.endsWith(blackHole) || value.endsWith(blackHole + "/");
			}
			if (!skip)
			{
				result.put(entry.getKey(), value);
			}
		}

		return result;
	}

	/** Returns the service map client path, or an empty string if none available. */
	public static String getServiceMapClientPath()
	{
		return serviceMapClientPath != null ? serviceMapClientPath : "";
	}

	protected static String getServiceMapClientPath(Map<String, String> serviceMap, String json)
	{
		if (serviceMap == null || !serviceMap.containsKey(objectTitleClient))
		{
			return null;
		}
		try
		{
			String clientUri = serviceMap.get(objectTitleClient);
			URL url = new URL(clientUri);
			String pathString = new File(url.getPath()).getParent();
			if (pathString == null || pathString.isEmpty() || pathString.equals("/"))
			{
				return null;
			}
			// A customized build id from the default store replaces the client path
			String customBuildId = getCustomizedBuildId(json);
			// Build id "xyz-v2-c" yields "/htmlapp/xyz".
			if (customBuildId != null)
			{
				pathString = PREFIX_HTML_APP + customBuildId;
			}
			return pathString;
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "Service map client URL invalid format", e);
		}
		return null;
	}

	/*
	Replaces the client path in the client service address with a relative path.
	Removes any services whose addresses contain the keywords in keywordsForServicesToRemove.
	Adds a ChannelMapGroupName and ChannelMapId indicating we're offline.
	Removes any features listed in featuresToRemove from both Features and FeatureToggles.
	Sets VersionSet to null.
	*/
	public static String filterOfflineBootstrapConfigurationJson(String jsonString)
	{
		if (jsonString == null)
		{
			throw new IllegalArgumentException("json");
		}

		try
		{
			JsonObject body = new JsonParser().parse(jsonString).getAsJsonObject();

			JsonObject serviceMap = body.get(objectTitleServiceMap).getAsJsonObject();
			JsonObject services = serviceMap.get(objectTitleServices).getAsJsonObject();

			// Keys are gathered first so that the object is not modified while its entry set is
			// being iterated. A key that matches several keywords is listed more than once, and
			// the extra removals do nothing.
			List<String> keysToRemove = new ArrayList<>();
			for (Entry<String, JsonElement> entry : services.entrySet())
			{
				String jsonPropertyValue = entry.getValue().getAsString().toLowerCase();
				// Keywords are compared with the lowercased address, so only lowercase keywords
				// can match.
				for (String keyword : keywordsForServicesToRemove)
				{
					if (jsonPropertyValue.contains(keyword))
					{
						keysToRemove.add(entry.getKey());
					}
				}
			}
			for (String key : keysToRemove)
			{
				services.remove(key);
			}

			try
			{
				String clientUri = services.get(objectTitleClient).getAsString();
				URL url = new URL(clientUri);
				String pathString = new File(url.getPath()).getParent();
				if (pathString != null && !pathString.isEmpty() && !pathString.equals("/"))
				{
					services.addProperty(objectTitleClient, clientUri.replace(pathString, ""));
				}
			}
			catch (MalformedURLException e)
			{
				Log.e(TAG, "Service map client URL invalid format", e);
			}

			body.addProperty(objectTitleChannelMapId, "0");
			body.addProperty(objectTitleChannelMapGroupName, "offline");

			JsonArray features = body.get(objectTitleFeatures).getAsJsonArray();
			JsonArray featuresToggles = body.get(objectTitleFeatureToggles).getAsJsonArray();
			// Only the first occurrence of each name is removed from each array.
			for (String featureToRemove : featuresToRemove)
			{
				int index = findFeatureIndex(features, featureToRemove);
				if (index >= 0)
				{
					features.remove(index);
				}
				index = findFeatureToggleIndex(featuresToggles, featureToRemove);
				if (index >= 0)
				{
					featuresToggles.remove(index);
				}
			}

			// getCustomizedBuildId treats a JSON null VersionSet as having no build id.
			body.add(objectTitleVersionSet, JsonNull.INSTANCE);

			return body.toString();
		}
		catch (IllegalStateException ex)
		{
			// Probably the input JSON is a JSON array without a name (instead of a JSON object)
			Log.e(TAG, "Json parsing offline bootstrap state exception ", ex);
		}
		catch (ClassCastException ex)
		{
			// Probably the input JSON is a JSON primitive or other JSON data type instead of a JSON object
			Log.e(TAG, "Json parsing offline bootstrap casting exception ", ex);
		}

		// Reached when the input is not a JSON object.
		return null;
	}

	/**
	 * Features entries must be strings; returns the first matching index, or -1.
	 */
	private static int findFeatureIndex(JsonArray features, String name)
	{
		for (int i = 0; i < features.size(); ++i)
		{
			String s = features.get(i).getAsString();
			if (s.equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each toggle must be an object with a string Name; returns the first match, or -1.
	 */
	private static int findFeatureToggleIndex(JsonArray featuresToggles, String name)
	{
		for (int i = 0; i < featuresToggles.size(); ++i)
		{
			String s = featuresToggles.get(i).getAsJsonObject().get(objectTitleName).getAsString();
			if (s.equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	public static String filterOfflineServiceJson(File serviceFile, String jsonString)
	{
		if (serviceFile == null)
		{
			throw new IllegalArgumentException("serviceFile");
		}
		if (jsonString == null)
		{
			throw new IllegalArgumentException("json");
		}
		String fileName = serviceFile.getName();
		// Matching is exact and case-sensitive; stores.json and any other name are returned
		// unchanged.
		switch (fileName)
		{
			case "stores.json":
				break;
			case "hubs.json":
				jsonString = filterOfflineHubsJson(jsonString);
				break;
			case "channelmap.json":
				jsonString = filterOfflineChannelMapJson(jsonString);
				break;
		}
		return jsonString;
	}

	/**
	 * Keeps only hubs whose IsApplicationHub is true, and each kept hub must have a Feeds array.
	 */
	private static String filterOfflineHubsJson(String jsonString)
	{
		JsonArray rootArray = new JsonParser().parse(jsonString).getAsJsonArray();
		JsonArray filteredHubsArray = new JsonArray();

		for (int index = 0; index < rootArray.size(); ++index)
		{
			JsonObject aHub = rootArray.get(index).getAsJsonObject();
			if (aHub.has(applicationHubFlag) && aHub.get(applicationHubFlag).getAsBoolean())
			{
				// The hub is added before pruning, but it is the same object, so the removals show
				// in the output.
				filteredHubsArray.add(aHub);

				JsonArray feedsArray = aHub.getAsJsonArray("Feeds");
				// Walking backwards keeps unvisited indexes stable after each removal.
				for (int i = feedsArray.size() - 1; i >= 0; --i)
				{
					String uriString = feedsArray.get(i).getAsJsonObject().get("Uri").getAsString();
					if (!uriString.contains("udl://device") && !uriString.contains("udl://discovery"))
					{
						feedsArray.remove(i);
					}
				}
			}
		}

		return filteredHubsArray.toString();
	}

	private static String filterOfflineChannelMapJson(String jsonString)
	{
		// Other fields are kept, and channels becomes an empty object placed at the end.
		JsonObject root = new JsonParser().parse(jsonString).getAsJsonObject();
		root.remove(objectTitleChannels);
		root.add(objectTitleChannels, new JsonObject());
		return root.toString();
	}

	public static HandleRequestType getHandlerRequestType(WebResourceRequest request)
	{
		if (request == null)
		{
			throw new IllegalArgumentException("request");
		}

		// Checks run in order and the first match wins: "/bootstrap/x.json" is ServiceMap even
		// when ".json" is a resource extension.
		if (!request.getMethod().equalsIgnoreCase(requestMethodGet))
		{
			return HandleRequestType.Ignore;
		}

		if (!request.getUrl().getScheme().equalsIgnoreCase(httpAddressScheme) && !request.getUrl().getScheme().equalsIgnoreCase(httpsAddressScheme))
		{
			return HandleRequestType.Ignore;
		}

		// The path is lowercased, so ignore patterns and extensions from the config must be
		// lowercase to match.
		String path = request.getUrl().getPath().toLowerCase();
		// An empty path from a subframe does not count as Initial and continues through the later
		// checks.
		if ((path.isEmpty() || path.equals("/")) && request.isForMainFrame())
		{
			return HandleRequestType.Initial;
		}

		if (path.equals(requestConfigurationFile))
		{
			return HandleRequestType.Configuration;
		}

		if (path.contains(serviceMapPage))
		{
			return HandleRequestType.ServiceMap;
		}

		// The extension includes its dot: "/a/b.min.js" gives ".js", so config entries need the
		// dot.
		int ix = path.lastIndexOf('.');
		if (ix > 0)
		{
			String ext = path.substring(ix);
			boolean isResource = Arrays.asList(resourceFileExtensions).contains(ext);
			if (isResource)
			{
				return HandleRequestType.Resource;
			}
		}

		for (String ignoreRequest : ignoreRequests)
		{
			if (path.contains(ignoreRequest))
			{
				return HandleRequestType.Ignore;
			}
		}

		// Service addresses were stored lowercased with the client prefix, so only requests to the
		// prefixed host match.
		if (onlineServiceMap != null)
		{
			String uriString = request.getUrl().toString().toLowerCase();
			for (String value : onlineServiceMap.values())
			{
				if (uriString.startsWith(value))
				{
					return HandleRequestType.Service;
				}
			}
		}

		return HandleRequestType.Ignore;
	}

	public static File getLocalFile(HandleRequestType requestType, File root, String uriString)
	{
		if (root == null)
		{
			return null;
		}

		if (requestType == HandleRequestType.Ignore)
		{
			return null;
		}
		// Initial always maps to Landing.html under root.
		if (requestType == HandleRequestType.Initial)
		{
			return new File(root, landingPage);
		}

		if (requestType == HandleRequestType.ServiceMap || requestType == HandleRequestType.Service)
		{
			// The first key contained in the URI decides the file. If no key matches, the later
			// checks do not accept these types, so the method returns null.
			for (String partialFileUri : serviceFileNames.keySet())
			{
				if (uriString.contains(partialFileUri))
				{
					String filename = serviceFileNames.get(partialFileUri);
					if (filename == null)
					{
						return null;
					}
					File file;
					// Feed requests get their own folder named after the URI under /config/, which
					// keeps per-feed files apart.
					if (uriString.contains(feedsPage))
					{
						File parentFolder = new File(root, offlineConfigFolder + uriString + "/");
						file = new File(parentFolder, filename);
					}
					else
					{
						File parentFolder = new File(root, offlineConfigFolder);
						file = new File(parentFolder, filename);
					}
					return fileWithinRoot(root, file);
				}
			}
		}

		if (requestType == HandleRequestType.Configuration || requestType == HandleRequestType.Resource)
		{
			// Removes every "/htmlapp/<id>/" segment, so "/htmlapp/abc/js/app.js" resolves to
			// root/js/app.js.
			if (serviceMapClientPath != null)
			{
				// Remove "/htmlapp/{some id}/" even if default.
				// Use reg ex to not have to know the String value to remove.
				uriString = uriString.replaceAll(SERVICE_CLIENT_PATH_REGEX, "");
			}
			return fileWithinRoot(root, new File(root, uriString));
		}

		return null;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the comparison. The separator is appended
	 * so that root "/data/app" does not accept "/data/app2/x". Returns null when the file is
	 * outside root or a path cannot be resolved.
	 */
	private static File fileWithinRoot(File root, File file)
	{
		try
		{
			String rootPath = root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
			if (filePath.equals(rootPath) || filePath.startsWith(rootPrefix))
			{
				return file;
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not resolve local file path", e);
		}
		return null;
	}

	/**
	 * The file name is lowercased, so filteredServices entries must be lowercase; a null file
	 * gives false.
	 */
	public static Boolean isServiceFiltered(File file)
	{
		if (file == null)
		{
			return false;
		}
		return Arrays.asList(filteredServices).contains(file.getName().toLowerCase());
	}

	/*
	Returns the customized build id of the default store without its CUSTOMIZED_BLOB_SUFFIX,
	or null if there is none or the id doesn't contain the expected suffix.
	 */
	private static String getCustomizedBuildId(String json)
	{
		try
		{
			JsonParser parser = new JsonParser();
			JsonElement le = parser.parse(json);
			JsonObject root = le.getAsJsonObject();
			// Only the first version with IsDefaultStore true is checked. If its id lacks the
			// suffix, the result is null even when a later version has the suffix. "abc-v2-c"
			// gives "abc".
			JsonElement vs = root.get(objectTitleVersionSet);
			// An absent VersionSet is treated the same as a null one.
			if (vs != null && !vs.isJsonNull())
			{
				JsonObject versionSet = vs.getAsJsonObject();
				JsonArray versions = versionSet.get(objectTitleVersions).getAsJsonArray();
				Iterator<JsonElement> iterator = versions.iterator();
				while (iterator.hasNext())
				{
					JsonElement element = iterator.next();
					boolean isDefaultStore = element.getAsJsonObject().has(objectTitleDefaultStore) && element.getAsJsonObject().get(objectTitleDefaultStore).getAsBoolean();
					if (isDefaultStore)
					{
						String versionBuildId = element.getAsJsonObject().get(objectTitleCustomizedBuildId).getAsString();
						int index = versionBuildId.indexOf(CUSTOMIZED_BLOB_SUFFIX);
						if (index < 0)
						{
							return null;
						}
						return versionBuildId.substring(0, index);
					}
				}
			}
		}
		catch (JsonParseException e)
		{
			Log.e(TAG, "JsonParseException occurred while parsing online bootstrap.json", e);
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "IllegalStateException occurred while parsing online bootstrap.json", e);
		}
		return null;
	}
}

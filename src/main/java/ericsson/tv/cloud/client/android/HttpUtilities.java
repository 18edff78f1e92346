package ericsson.tv.cloud.client.android;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtilities {
	private static final String TAG = "HttpUtilities";
	
	/**
	 * Builds the request URL from the protocol, host and port of url followed by
	 * requestFile.
	 * 
	 * @param url
	 *            The request url, could be portal/source url or route url which
	 *            is an absolute URL
	 * @param requestFile
	 *            The request file like masterplaylist file, session source list
	 *            file, source mappings file
	 * @return The processed request file URL
	 * @throws MalformedURLException
	 */
	public static URL getResourceRequestURL(String url, String requestFile)
			throws MalformedURLException {
		// Both arguments are required. Null is rejected with IllegalArgumentException, not
		// MalformedURLException.
		if (url == null)
			throw new IllegalArgumentException("URL is Null");

		if (requestFile == null)
			throw new IllegalArgumentException("RequestFile is NULL");
		URL u1 = new URL(url);
		
	    String requestFileProcessed = String.format("%s://%s%s/%s", u1.getProtocol(), u1.getHost(), u1.getPort() == -1 ? "" : ":" + u1.getPort(), requestFile);
		URL ret = new URL(requestFileProcessed);
		return ret;
	}	
}

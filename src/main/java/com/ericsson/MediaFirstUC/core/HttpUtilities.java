package com.ericsson.MediaFirstUC.core;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpUtilities
{
    private static final String TAG = "HttpUtilities";

    /**
     * Does a web service request.
     * @param url The request URI.
     * @param requestData The data to write to the web service. Can be null if no request data shall be sent.
     * @param requestProperties The request properties to add to the request if any.
     * @param expectedResponseStatus The expected response status code. Unsuccessful operations will be logged on error level.
     * @param timeout The request send and response receive timeout, in seconds.
     * @return The response bytes if request was successful and Content-Encoding, Transfer-Encoding or
     * Content-Length is specified in response header.
     * @throws IOException If request or response handling fails.
     */
    public static byte[] doRequest(URL url, byte[] requestData, Map<String, String> requestProperties, int expectedResponseStatus, Integer timeout) throws IOException
    {
    	HttpURLConnection urlConnection = null;
    	InputStream in = null;
		OutputStream out = null;
		int requestDataLength;

		if (url == null)
		{
		    throw new IllegalArgumentException("url parameter should not be null");
		}

		// A null or empty body means no output stream is opened and no fixed length is set.
		requestDataLength = requestData != null ? requestData.length : 0;
		
		try 
		{
		    urlConnection = (HttpURLConnection) url.openConnection();
		    prepareRequest(urlConnection, requestDataLength, requestProperties, timeout);			
			out = requestDataLength > 0 ? urlConnection.getOutputStream() : null;
			doRequest(urlConnection, out, requestData);
			
			// A body is read only when one of these headers announces it, so a body sent without
			// them is ignored.
			boolean hasResponseData = urlConnection.getHeaderField("Transfer-Encoding") != null
									  || urlConnection.getHeaderField("Content-Encoding") != null
									  || urlConnection.getHeaderField("Content-Length") != null;
			if (hasResponseData)
			{
				in = urlConnection.getInputStream();			
			}
			
			// The status is checked before the body is read, so an unexpected status throws and no
			// body bytes are returned.
			return handleResponse(urlConnection, in, expectedResponseStatus);			
		} 
		catch (IOException ioEx) 
		{
            Log.e(TAG, String.format("Failed sending HTTP request URL: %s", url.toExternalForm()), ioEx);
            throw ioEx;
		}
		finally 
		{
			// Disconnecting before the streams are closed is the existing order; both steps run on
			// success and on failure.
			if (urlConnection != null)
				urlConnection.disconnect();
			try 
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} 
			catch (IOException ex) 
			{
                Log.e(TAG, String.format("Failed closing in/out streams for HTTP request URL: %s", url.toExternalForm()), ex);				
			}
		}
    }

    private static void prepareRequest(HttpURLConnection urlConnection, int requestDataLength, Map<String, String> requestProperties, Integer timeout) 
    {

		if(timeout != null)
		{
			// Seconds are converted to milliseconds, for example 30 gives 30000 for both the
			// connect and read timeouts. A null timeout leaves the connection defaults.
			int timeoutTimeout =  timeout * 1000;
			urlConnection.setConnectTimeout(timeoutTimeout);
		    urlConnection.setReadTimeout(timeoutTimeout);
		}		
		
		if (requestDataLength > 0)
		{
			urlConnection.setDoOutput(true);
			// A fixed length streams the body without buffering it, so exactly requestDataLength
			// bytes must be written.
			urlConnection.setFixedLengthStreamingMode(requestDataLength);
		}
		if (requestProperties != null)
		{
			for (Map.Entry<String, String> entry : requestProperties.entrySet())
			{
				urlConnection.setRequestProperty(entry.getKey(), entry.getValue());	
			}
		}		
	}

	private static byte[] handleResponse(HttpURLConnection urlConnection, InputStream in, int expectedResponseStatus) throws IOException
	{
		String requestDesc = String.format("%s HTTP response with URL: %s", urlConnection.getRequestMethod(), urlConnection.getURL().toExternalForm());
		int statusCode = urlConnection.getResponseCode();
		byte[] result;
		if (statusCode != expectedResponseStatus)
		{
		    Log.e(TAG, String.format("%s couldn't get expected response status code: %d got: %d", requestDesc, expectedResponseStatus, statusCode));
		    throw new IOException(String.format("%s got unsuccessful response status code %d", requestDesc, statusCode));
		}
		
		result = in != null ? Utilities.InputStreamToByteArray(in) : null;
		
		Log.v(TAG, String.format("%s status code: %d body length: %d", requestDesc, statusCode, result != null ? result.length : 0));
				
		return result;		
	}

	/**
	 * The body is written before connect; getOutputStream has already opened the connection when
	 * there is a body.
	 */
	private static void doRequest(HttpURLConnection urlConnection, OutputStream out, byte[] requestData) throws IOException
	{
		String requestDesc = String.format("%s HTTP request with URL: %s", urlConnection.getRequestMethod(), urlConnection.getURL().toExternalForm());
		if (out != null)
		{
			Log.v(TAG, String.format("%s body length: %d", requestDesc, requestData.length));
			out.write(requestData);
		}
		urlConnection.connect();
    }
	
    /**
	 * Does a web service request with a object. The object will be serialized as a JSON object.
	 * 
	 * @param url
	 *            The request URI.
	 * @param requestObject
	 *            The object to write as JSON to the web service.
	 * @param expectedResponseStatus
	 *            The expected response status code. Unsuccessful operations will be logged on error level.
	 * @return The response bytes.
	 * @throws IOException
	 *             If request or response handling fails.
	 * @throws IllegalArgumentException
	 *             If url parameter is null.
	 */
	public static byte[] doJsonPost(URL url, Map requestObject, int expectedResponseStatus, Integer timeout) throws IOException, IllegalArgumentException
	{
		if (url == null)
		{
			throw new IllegalArgumentException("url parameter should not be null");
		}

		Gson gson = new Gson();
		JsonElement requestNode = gson.toJsonTree(requestObject);
		JsonObject jsonNode = requestNode.getAsJsonObject();
		String json;
		byte[] jsonData;
		Map<String, String> headers;

		json = jsonNode.toString();
		jsonData = json.getBytes(StandardCharsets.UTF_8);
		headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");

		return doRequest(url, jsonData, headers, expectedResponseStatus, timeout);
	}

	public static URL getResourceRequestURL(String baseUrl, String requestFile)
	{
		if (baseUrl == null)
		{
			throw new IllegalArgumentException("url");
		}

		if (requestFile == null)
		{
			throw new IllegalArgumentException("requestFile");
		}

		URL urlBase;
		try
		{
			urlBase = new URL(baseUrl);
		}
		catch (MalformedURLException ex)
		{
			Log.e(TAG, String.format("Could not create request URL from '%s'", baseUrl), ex);
			return null;
		}

		String host = urlBase.getPort() != -1 ? urlBase.getHost() + ":" + urlBase.getPort() : urlBase.getHost();
		String urlString = String.format("%s://%s/%s", urlBase.getProtocol(), host, requestFile);
		URL url;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException ex)
		{
			Log.e(TAG, String.format("Could not create request URL from '%s'", urlString), ex);
			return null;
		}

		return url;
	}	
}

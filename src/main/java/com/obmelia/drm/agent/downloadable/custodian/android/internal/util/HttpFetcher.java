/*
 * Downloads the whole body at a URL with one GET and returns it as a byte array, following 302 and
 * 303 answers by calling itself with the Location header. The body is read in 16 KB chunks into an
 * in-memory buffer, and the connection is disconnected in a finally block however the response
 * ends. Any other status, and any exception raised along the way, reaches the caller as a
 * CustodianException with IO_ERROR.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Simple HTTP Request helper.
 */
public final class HttpFetcher {

    public static byte[] fetchBytes(String urlStr) {
    	long ts = System.currentTimeMillis();
    	HttpURLConnection conn = null;
    	
        try {
        	final URL url = new URL(urlStr);
    		
    		conn = (HttpURLConnection)url.openConnection();
    		conn.setRequestMethod("GET");
    		conn.setDoInput(true);
    		conn.setDoOutput(false);
    		// The connection follows same-protocol redirects on its own; the explicit 302 and 303
    		// cases below handle the ones it hands back unresolved, such as a switch between http
    		// and https.
    		conn.setInstanceFollowRedirects(true);
    		conn.connect();
    		
    		new StringBuilder("Connected in ").append(System.currentTimeMillis()-ts).append(" ms");
    		
    		try {
	    		final int responseCode = conn.getResponseCode();
	    		
	    		new StringBuilder("Got response ").append(responseCode).append(" from remote server in ").append(System.currentTimeMillis()-ts).append(" ms");
	    		
	    		switch(responseCode) {
	    		case HttpURLConnection.HTTP_OK:
	    		// A 204 takes the same path and normally yields an empty array, because its stream
	    		// reports end of data on the first read.
	    		case HttpURLConnection.HTTP_NO_CONTENT:
	    			// Downloading the array
	    			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    			{
	    				final InputStream is = conn.getInputStream();
	    				
	    				try {
		    				final byte[] buffer = new byte[16*1024];
		    				
		    				// read returns -1 only at end of stream; a short or zero count is
		    				// written as is and reading goes on.
		    				int length = is.read(buffer, 0, buffer.length);
		    				
		    				while(length != -1) {
		    					baos.write(buffer, 0, length);
		    					length = is.read(buffer, 0, buffer.length);
		    				}
	    				}
	    				finally {
	    					is.close();
	    				}
	    			}
	    			
	    			// Flush and close the stream
	    			baos.flush();
	    			baos.close();
	    			
	    			// Get the final byte array
	    			byte[] data = baos.toByteArray();
	    			
	    			new StringBuilder("Retrieved revocation data: ").append(data.length).append(" bytes");
	    			
	    			return data;
	    		case HttpURLConnection.HTTP_MOVED_TEMP:
	    		case HttpURLConnection.HTTP_SEE_OTHER:
	    			// The target gets a fresh GET on a new connection; this connection is still
	    			// disconnected by the finally below, after the nested call returns.
	    			return fetchBytes(conn.getHeaderField("Location"));
	    		default:
	    			// Unhandled return code...
	    			throw new CustodianException("Unhandled response code: " + responseCode, CustodianError.IO_ERROR);
	    		}
    		}
    		finally {
    			conn.disconnect();
    		}
		} catch (Exception e) {
			// This catch also wraps the CustodianException thrown for an unhandled code, so the
			// caller sees it nested as the cause of a new one.
			throw new CustodianException("Error while handling secure time update: " + e.getMessage(), CustodianError.IO_ERROR, e);
		}
    }
}

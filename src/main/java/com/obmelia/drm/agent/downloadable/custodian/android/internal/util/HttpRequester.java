/*
 * Sends one HTTP request and returns the whole response body as bytes: a GET when requestData is
 * null, otherwise a POST whose body is requestData, both sent with an XML content type. The body
 * is written before connect, the response is read in 16 KB chunks on a 200 or 204, and the
 * connection is disconnected in a finally block. A 302 reissues the same request to the Location
 * header by recursion; a 303, any other code and any exception along the way surface as a
 * CustodianException with IO_ERROR.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Simple HTTP Request helper.
 */
public final class HttpRequester {
	
    public static byte[] sendRequest(String urlStr, byte[] requestData) {
    	long ts = System.currentTimeMillis();
    	HttpURLConnection conn = null;
    	
        try {
        	final URL url = new URL(urlStr);
    		conn = (HttpURLConnection)url.openConnection();
    		// Headers have to be set before getOutputStream below, because opening the output
    		// stream commits the request.
    		conn.addRequestProperty("Content-Type", "application/xml");
    		conn.addRequestProperty("Accept", "*/*");
    		conn.setRequestMethod(requestData == null ? "GET" : "POST");
    		conn.setDoInput(true);
    		// Output is enabled only for a POST; getOutputStream would refuse to open if doOutput
    		// were false.
    		conn.setDoOutput(requestData != null);
    		conn.setInstanceFollowRedirects(true);
    		
    		if(requestData != null) {
    	        // Write the data to the stream.
    			final OutputStream out = conn.getOutputStream();
    			// getOutputStream has already opened the connection, so in the POST case the
    			// connect() below has no further effect.
    			out.write(requestData);
    			out.flush();
    			out.close();
    		}
    		
    		// Connect to the remote server
    		conn.connect();
    		
    		new StringBuilder("Connected in ").append(System.currentTimeMillis()-ts).append(" ms");
    		
    		try {
	    		final int responseCode = conn.getResponseCode();
	    		
	    		new StringBuilder("Got response ").append(responseCode).append(" from remote server in ").append(System.currentTimeMillis()-ts).append(" ms");
	    		
	    		switch(responseCode) {
	    		case HttpURLConnection.HTTP_OK:
	    		case HttpURLConnection.HTTP_NO_CONTENT:
	    			// Downloading the array
	    			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    			{
	    				final InputStream is = conn.getInputStream();
	    				
	    				try {
		    				final byte[] buffer = new byte[16*1024];
		    				
		    				// read returns -1 only at end of stream, so each chunk, even a partial
		    				// one, is appended before the next read.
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
	    			
	    			new StringBuilder("Retrieved secure clock response: ").append(data.length).append(" bytes");
	    			
	    			return data;
	    		// The nested call opens a new connection and writes the same body again; this
	    		// connection stays open until that call returns and the finally runs.
	    		case HttpURLConnection.HTTP_MOVED_TEMP:
	    			// Follow the 302 redirect with the same request data
	    			return sendRequest(conn.getHeaderField("Location"), requestData);
	    		default:
	    			// Unhandled return code...
	    			throw new CustodianException("Unhandled response code: " + responseCode, CustodianError.IO_ERROR);
	    		}
    		}
    		finally {
    			conn.disconnect();
    		}
    		
		} catch (Exception e) {
			// The CustodianException thrown for an unhandled code is caught here too and reaches
			// the caller as the cause of a new one.
			throw new CustodianException("Error while handling secure time update: " + e.getMessage(), CustodianError.IO_ERROR, e);
		}
    }
}

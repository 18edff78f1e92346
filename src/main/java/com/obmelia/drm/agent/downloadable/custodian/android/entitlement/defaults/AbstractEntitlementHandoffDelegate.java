/*
 * Performs one blocking HTTP exchange with the URL carried by an entitlement request and hands the
 * full response body to the entitlement response, reporting the outcome as a CustodianError rather
 * than by throwing. getRequest and postRequest follow the same path: open the connection, add
 * caller headers, connect, optionally write the request bytes, read the status, copy the body into
 * memory, then disconnect. Subclasses pick the method and headers for each entitlement call. Every
 * exception is logged and turned into IO_ERROR, and the response is filled in only when the body
 * was read to its end.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults;

import android.util.Log;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public abstract class AbstractEntitlementHandoffDelegate implements EntitlementHandoffDelegate {
	
	/**
	 * Returns SUCCESS only after the body has been read to end of stream and stored; a malformed
	 * URL, a connection failure or an error status, for which HttpURLConnection's getInputStream
	 * throws, all end in IO_ERROR.
	 */
	public CustodianError getRequest(Custodian.CustodianComponent custodian, EntitlementRequest request, EntitlementResponse response, Map<String, String> headers) {
		Log.d("custodian", "Performing Get Request");
		Log.d("custodian", "  URL: " + request.getServerURL());
		
		final long startTime = System.currentTimeMillis();

		HttpURLConnection connection = null;
		
		try {
			URL url = new URL(request.getServerURL());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			
			// A null or empty map adds nothing; otherwise each map entry is added once, since map
			// keys are unique.
			if (headers != null && (!headers.isEmpty())) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.addRequestProperty(header.getKey(), header.getValue());
				}
			}
			
			Log.d("custodian", "Connecting ...");
			connection.connect();
			Log.d("custodian", "Connected in " + (System.currentTimeMillis() - startTime) + " ms");

			
			try {
				// getResponseCode makes the request go out and reads the status before the body is
				// opened; the timings logged here and below are measured from startTime.
				Log.d("custodian", "Got response " + connection.getResponseCode() + " from remote server in " + (System.currentTimeMillis() - startTime) + " ms");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = connection.getInputStream();

				try {
					final int BLOCK_SIZE = 16 * 1024;
					int len = -1;
					byte[] buffer = new byte[BLOCK_SIZE];
					
					// Copies in blocks of up to 16 KiB until read returns -1; a 40000-byte body
					// takes at least three reads (16384, 16384, 7232) plus the final one that ends
					// the loop.
					while ((len = is.read(buffer, 0, BLOCK_SIZE)) != -1) {
						baos.write(buffer, 0, len);
					}
					
					baos.flush();
					baos.close();
					
					response.setEntitlementResponseData(baos.toByteArray());
				} finally {
					is.close();
				}

			} finally {
					// Runs whether reading succeeded or threw, so the connection is released
					// before any exception reaches the catch blocks below.
					connection.disconnect();
			}
			Log.d("custodian", "Completed");

			Log.d("custodian", "Get request completed  in " + (System.currentTimeMillis() - startTime) + " ms");
			return CustodianError.SUCCESS;
		} catch (final IOException ioe) {
			Log.e("custodian", "Error while doing it: " + ioe.getMessage(), ioe);
		} catch (Exception e) {
			Log.e("custodian", "Error while doing it: " + e.getMessage(), e);
		}
		
		return CustodianError.IO_ERROR;
	}

	
	public CustodianError postRequest(Custodian.CustodianComponent custodian, EntitlementRequest request, EntitlementResponse response, Map<String, String> headers) {
		// Only a null array means no body; an empty array still enables output and writes zero
		// bytes.
		final boolean hasMessageContent = (request.getEntitlementRequestData() != null);
		
		Log.d("custodian", "Performing Post Request");
		Log.d("custodian", "  URL: " + request.getServerURL());
		
		if (hasMessageContent) {
			Log.d("custodian", "  Data Size: " + request.getEntitlementRequestData().length);
		}
		
		final long startTime = System.currentTimeMillis();

		HttpURLConnection connection = null;
		
		try {
			URL url = new URL(request.getServerURL());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			// doOutput has to be set before connect; with no content the POST is sent without a
			// body.
			connection.setDoOutput(hasMessageContent);
			
			if (headers != null && (!headers.isEmpty())) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.addRequestProperty(header.getKey(), header.getValue());
				}
			}
			
			Log.d("custodian", "Connecting ...");
			connection.connect();
			Log.d("custodian", "Connected in " + (System.currentTimeMillis() - startTime) + " ms");

			
			try {
				// The body must be written before getResponseCode, since reading the response ends
				// the request and HttpURLConnection then refuses an output stream.
				if (hasMessageContent) {
					OutputStream os = connection.getOutputStream();
					os.write(request.getEntitlementRequestData());
					os.flush();
					os.close();
				}
				
				Log.d("custodian", "Got response " + connection.getResponseCode() + " from remote server in " + (System.currentTimeMillis() - startTime) + " ms");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = connection.getInputStream();

				try {
					final int BLOCK_SIZE = 16 * 1024;
					int len = -1;
					byte[] buffer = new byte[BLOCK_SIZE];
					
					while ((len = is.read(buffer, 0, BLOCK_SIZE)) != -1) {
						baos.write(buffer, 0, len);
					}
					
					baos.flush();
					baos.close();
					
					response.setEntitlementResponseData(baos.toByteArray());
				} finally {
					is.close();
				}

			} finally {
					connection.disconnect();
			}
			Log.d("custodian", "Completed");

			Log.d("custodian", "Post request completed  in " + (System.currentTimeMillis() - startTime) + " ms");
			return CustodianError.SUCCESS;
		} catch (final IOException ioe) {
			Log.e("custodian", "Error while doing it: " + ioe.getMessage(), ioe);
		} catch (Exception e) {
			Log.e("custodian", "Error while doing it: " + e.getMessage(), e);
		}
		
		return CustodianError.IO_ERROR;
	}
	
	

	// EntitlementHandoffDelegate methods
	
	@Override
	public void cancelEntitlementRequest(Custodian.CustodianComponent custodian) {
		
	}


}

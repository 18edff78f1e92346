/*
 * Shared HTTP POST for entitlement delegates: it opens a connection to the request's server URL,
 * writes the request bytes when there are any, reads the whole reply into the EntitlementResponse
 * and maps the outcome to a CustodianError. The connection in use is kept in a volatile field so
 * that cancelEntitlementRequest can disconnect it from another thread. The blocked read then
 * fails, and postRequest reports IO_ERROR.
 */
package com.ericsson.MediaFirstUC.player.telvinex;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;
import com.telvinex.OSMPUtils.voLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * This class is able to provide a concrete postRequest() implementation to use in classes that implements android entitlement delegates.
 *
 */
public abstract class AbstractEntitlementHandoffDelegate implements EntitlementHandoffDelegate {

    /**
     * Holds the connection most recently opened by postRequest and is not cleared afterwards, so a
     * cancel after completion targets an already finished connection.
     */
    private volatile HttpURLConnection activeConnection;

    /**
     * This method provides a concrete implementation to make a POST request to the request's server URL.
     *
     * @param component           component
     * @param entitlementRequest  entitlement request
     * @param entitlementResponse to put response into
     * @param extraHeaders        headers to add to the request
     * @return success or other custodian error
     */
    public CustodianError postRequest(Custodian.CustodianComponent component,
                                      EntitlementRequest entitlementRequest,
                                      EntitlementResponse entitlementResponse,
                                      Map<String, String> extraHeaders) {

        // A null request body means a POST with output disabled and no stream written, though the
        // reply is still read.
        boolean writeOutput = entitlementRequest.getEntitlementRequestData() != null;
        voLog.d("custodian", "Performing Post Request");
        voLog.d("custodian", "  URL: " + entitlementRequest.getServerURL());
        if (writeOutput)
            voLog.d("custodian", "  Data Size: " + entitlementRequest.getEntitlementRequestData().length);

        long before = System.currentTimeMillis();
        try {
            URL url = new URL(entitlementRequest.getServerURL());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            activeConnection = connection;

            connection.setRequestMethod("POST");

            connection.setDoInput(true);
            // Output is enabled only when there is a body to write. Extra headers must be added
            // before connect(), because HttpURLConnection rejects request property changes once
            // connected.
            connection.setDoOutput(writeOutput);

            if (extraHeaders != null && !extraHeaders.isEmpty()) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.addRequestProperty(header.getKey(), header.getValue());
                }
            }

            voLog.d("custodian", "Connecting ...");
            connection.connect();
            voLog.d("custodian", "Connected in " + (System.currentTimeMillis() - before) + " ms");

            try {
                if (writeOutput) {
                    OutputStream output = connection.getOutputStream();
                    output.write(entitlementRequest.getEntitlementRequestData());
                    output.flush();
                    output.close();
                }

                // getResponseCode waits for the server's status. A status of 400 or above makes
                // the following getInputStream throw, which ends as IO_ERROR.
                voLog.d(
                        "custodian",
                        "Got response " + connection.getResponseCode() + " from remote server in " + (System.currentTimeMillis() - before) + " ms"
                );

                ByteArrayOutputStream dataReceived = new ByteArrayOutputStream();
                InputStream input = connection.getInputStream();
                try {
                    // Reads in 16 KiB chunks until end of stream. The response data is set only
                    // after the full body has arrived, so a failed read leaves the
                    // EntitlementResponse untouched.
                    int read, bufferSize = 16 * 1024;
                    byte[] buffer = new byte[bufferSize];
                    read = input.read(buffer, 0, bufferSize);
                    while (read != -1) {
                        dataReceived.write(buffer, 0, read);
                        read = input.read(buffer, 0, bufferSize);
                    }
                    dataReceived.flush();
                    dataReceived.close();
                    entitlementResponse.setEntitlementResponseData(dataReceived.toByteArray());
                } finally {
                    input.close();
                }
            } catch (Throwable t) {
                // disconnect if an error occurs before completion
                connection.disconnect();
                // Rethrown so the outer handler turns any Exception into IO_ERROR. An Error is not
                // caught there and leaves the method.
                throw t;
            }

            connection.disconnect();
            voLog.d("custodian", "Completed");
        } catch (Exception e) {
            voLog.e("custodian", "Error while doing it: " + e.getMessage(), e);
            return CustodianError.IO_ERROR;
        }

        voLog.d("custodian", "Post request completed  in " + (System.currentTimeMillis() - before) + " ms");
        return CustodianError.SUCCESS;
    }

    /**
     * Disconnects the connection of the request in progress, so a blocked request ends with an
     * I/O failure.
     */
    @Override
    public void cancelEntitlementRequest(Custodian.CustodianComponent component) {
        // The field is read once, so the null check and the disconnect act on the same connection
        // even if postRequest swaps in a new one meanwhile.
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}

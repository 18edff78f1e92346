/*
 * Sends a form-encoded HTTP POST whose body is a URL's query string, optionally tagging its
 * device_id value with a static suffix first, and returns the response body. makeAnalyticsRequest
 * rebuilds the URL without its query, posts the query as UTF-8, reads a 200 or 204 body fully into
 * memory, and recurses on a 302 or 303 Location header. Failures surface as a CustodianException
 * with IO_ERROR.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class NativeHttpCallback {

    private static final String TAG = "NativeHttpCallback";

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * This field is static and public, so setting it affects every later request in the process. A
     * null value leaves the query unchanged.
     */
    public static String customDeviceIdSuffix;

    public static String getCustomDeviceIdSuffix() {
        return customDeviceIdSuffix;
    }

    /**
     * Posts the query of the passed in URL to that URL (without its query).
     *
     * @param url the URL to perform a HTTP POST request on.
     * @return the body of the response.
     */
    public static byte[] makeAnalyticsRequest(String url) {

        // perform a HTTP POST request to the passed in URL
        HttpURLConnection connection = null;
        long start = System.currentTimeMillis();

        String customDeviceIdSuffix = getCustomDeviceIdSuffix();
        new StringBuilder("URL: ").append(url.trim()).append(" and customDeviceIdSuffix: ").append(customDeviceIdSuffix);


        try {

            URL originURL = new URL(url);
            // The suffix is read once per call. Whenever it is non-null, getUrlQuery needs the URL
            // to carry a non-null query.
            String urlQuery = getUrlQuery(originURL.getQuery(), customDeviceIdSuffix);

            // encode the URL to ASCII, without its query
            URI u = new URI(
                    originURL.getProtocol(),
                    originURL.getUserInfo(),
                    originURL.getHost(),
                    originURL.getPort(),
                    originURL.getPath(),
                    null,           // the query is sent as the request body
                    originURL.getRef());
            // The multi-argument URI constructor percent-encodes illegal characters, and
            // toASCIIString also encodes non-ASCII ones; for example, a space in the path becomes
            // %20.
            URL requestURL = new URL(u.toASCIIString());

            new StringBuilder("encoded url: ").append(u.toASCIIString());


            connection = (HttpURLConnection) requestURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(true);

            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.connect();

            new StringBuilder("Connected in ").append(System.currentTimeMillis() - start).append(" ms");

            // write the query to the output stream
            byte[] postData = urlQuery.getBytes("UTF8");
            OutputStream out = connection.getOutputStream();
            out.write(postData);
            out.flush();
            out.close();

            int responseCode = connection.getResponseCode();

            new StringBuilder("Got response ").append(responseCode).append(" from remote server in ").append(System.currentTimeMillis() - start).append(" ms");

            byte[] result;
            // Only 200 and 204 count as success. A 302 or 303 is retried against its Location
            // header, and every other code throws.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {

                // read the response to memory
                ByteArrayOutputStream memory = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();

                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Copies the stream in 16 KiB chunks until read returns -1, so the whole body
                    // ends up in memory whatever its size.
                    for (int len = in.read(buffer, 0, BUFFER_SIZE); len != -1; len = in.read(buffer, 0, BUFFER_SIZE)) {
                        memory.write(buffer, 0, len);
                    }

                    memory.flush();
                    memory.close();

                    result = memory.toByteArray();

                    new StringBuilder("Received response of: ").append(result.length).append(" bytes");
                    new StringBuilder("Received response of: ").append(new String(result, "UTF-8"));


                } finally {
                    in.close();
                }

            } else {
                switch (responseCode) {
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        // A redirect that reaches this point is handled by recursing on its
                        // Location value. The nested result, or the nested exception, passes out
                        // through this call.
                        result = makeAnalyticsRequest(connection.getHeaderField("Location"));
                        break;
                    default:
                        throw new CustodianException("Unhandled response code: " + responseCode, CustodianError.IO_ERROR);

                }
            }
            return result;

        } catch (Exception e) {
            // This also catches the CustodianException thrown above and by nested redirects, and
            // wraps it again. An unhandled 500 therefore surfaces as "Error while making http get
            // request: Unhandled response code: 500".
            throw new CustodianException("Error while making http get request: " + e.getMessage(), CustodianError.IO_ERROR, e);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Appends "-" plus the suffix to the device_id value, just before the next '&' or at the end
     * of the query. For the query a=1&device_id=X&b=2 and suffix s, the cut falls at index 15,
     * giving a=1&device_id=X-s&b=2.
     */
    private static String getUrlQuery(String url, String customDeviceIdSuffix) {

        if (customDeviceIdSuffix != null) {
            int deviceId = url.indexOf("device_id=");
            int deviceIdIndex = url.indexOf("&", deviceId);
            if (deviceIdIndex == -1) {
                // the device id is the last parameter
                deviceIdIndex = url.length();
            }

            String beforeDeviceId = url.substring(0, deviceIdIndex);
            String afterDeviceId = url.substring(deviceIdIndex);
            // insert the new Id which contains the suffix

            return "" + beforeDeviceId + "-" + customDeviceIdSuffix + afterDeviceId;

        } else {
            return url;
        }
    }
}

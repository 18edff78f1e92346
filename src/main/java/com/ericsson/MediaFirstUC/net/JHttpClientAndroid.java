/*
 * Wraps HttpURLConnection for requests driven from native code. Setters record the URL, port, POST
 * body, method, download path and client certificate, and performWithCallback sends one request,
 * passes the body to one of two native callbacks and returns the status code. appendHeader and
 * setTimeOut open the connection early so they can configure it, and performWithCallback reuses
 * that connection, then disconnects and clears it. Headers and timeouts therefore apply to one
 * request only and must come after setURL and setPortNumber, since a connection opened earlier
 * keeps its old URL. Setters return 0 on success and 1 on failure.
 */
package com.ericsson.MediaFirstUC.net;

import android.net.TrafficStats;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpResponseException;

public class JHttpClientAndroid{

        private final String TAG = "JHttpClientAndroid";
        private URL url;
        private String redirectURL;
        private int portNum;
        private boolean useCellular;
        private String filePath;
        /**
         * Held weakly; the strong reference lives in JCertificateAndroid's registry, so after that
         * handle is unregistered get() can return null and the request uses the default socket
         * factory.
         */
        private WeakReference<SSLSocketFactory> sslSocketFactory = null;
        /**
         * Created lazily by appendHeader, setTimeOut or performWithCallback and set back to null
         * after each perform.
         */
        private HttpURLConnection httpConnection;
        private String data = "";
        /**
         * When non-empty this takes priority over the string body in a POST.
         */
        private byte[] dataBytes = null;
        enum RequestMethod{
        	GET,
        	POST,
        }
        private RequestMethod reqMethod = RequestMethod.GET;


        @SuppressWarnings("unused")
        private native void performHttpCallback(long httpClientObject, long httpCallbackObject, String responseBody);

        @SuppressWarnings("unused")
        private native void performHttpCallbackRaw(long httpClientObject, long httpCallbackObject, byte[] responseBody);

        JHttpClientAndroid(){
        }

        /**
         * On a parse failure, such as a string with no scheme, 1 is returned and the previous URL
         * stays in place.
         */
        public int setURL(String url){
                int retVal = 0;
                try{

                        this.url = new URL(url);
                        Log.d(TAG,"JHttpClientAndroid.setURL() - " + this.url.toString());
                }catch(Exception e){
                        Log.e(TAG,"Exception: " + e.getMessage());
                        retVal = 1;
                }
                return retVal;
        }

        public int setFilePath(String filePath){
        	int retVal = 0;
        	try{
        		this.filePath = filePath;
        	}catch(Exception e){
        		Log.e(TAG,"Exception: " + e.getMessage());
        		retVal = 1;
        	}
        	return retVal;
        }

        /**
         * After a perform, redirectURL holds the connection's final URL, which differs from the
         * set URL when redirects were followed; before any perform the set URL is returned.
         */
        public String getURL(){
                if(this.redirectURL==null || this.redirectURL.isEmpty()){
                        return this.url.toString();
                }else{
                        return this.redirectURL;
                }
        }

        /**
         * Handle 0 clears the certificate; any other handle must be registered, otherwise 1 is
         * returned and the previous factory is kept.
         */
        public int setSslCertificate(long jCert){
        	if(jCert == 0){
        		Log.i(TAG,"JHttpClientAndroid.setSslCertificate() - removing certificate.");
        		sslSocketFactory = null;
        		return 0;
        	}

        	JCertificateAndroid certificate = JCertificateAndroid.getCertificate(jCert);

        	if(certificate == null){
        		Log.e(TAG,"JHttpClientAndroid.setSslCertificate fails: invalid handle.");
        		return 1;
        	}else{
        		sslSocketFactory = new WeakReference<SSLSocketFactory>(certificate.getSSLSocketFactory());
        		return 0;
        	}
        }

        public int setPortNumber(int port){
        	int retVal = 0;
        	try{
        		this.portNum = port;
                        this.url = new URL (this.url.getProtocol(), this.url.getHost(), this.portNum, this.url.getFile());
        	}catch(Exception e){
        		Log.e(TAG, "setPortNumber Exception: " + e.getMessage());
        		retVal = 1;
        	}
        	return retVal;
        }

        public int setUseCellular(boolean useCellular){
                this.useCellular = useCellular;
                return 0;
        }

        /**
         * Splits on the colon: "Accept: text/html" gives key "Accept" and value " text/html" with
         * the leading space kept, and a header with no colon is sent with an empty value.
         */
        public int appendHeader(String header){
        	int retVal = 0;
    		try {
    			if(httpConnection == null){
        			httpConnection = (HttpURLConnection) url.openConnection();
        		}
    			String key = null;
    			String value = null;
    			String tokens[] = header.split(":");
    			key = tokens[0];
    			if(header.equals(key))
    			{
    				value = "";
    			}
    		    else
    		    {
    		    	value = tokens[1];
    		    }

				httpConnection.setRequestProperty(key, value);

			} catch (Exception e) {
				Log.e(TAG,"Exception in appendHeader: " + e.getMessage());
				retVal = 1;
			}
        	return retVal;
        }

        public int setPostData(String data){
            try{
                this.data = data;
                return 0;
            }catch(Exception e){
                return 1;
            }
        }

        public int setPostDataBytes(byte[] dataBytes, int dataLen){
            try{
                this.dataBytes = dataBytes;
                return 0;
            }catch(Exception e){
                return 1;
            }
        }

        /**
         * Codes other than 0 and 1 are not rejected; the call still returns 0.
         */
        public int setMethod(int method){
        	try{
        		switch(method){
					case 0:
						reqMethod = RequestMethod.GET;
						break;
					case 1:
						reqMethod = RequestMethod.POST;
						break;
					default:
						reqMethod = RequestMethod.GET;	// unknown request methods fall back to GET
						break;
    			}
        		return 0;
        	}catch(Exception e){
            	return 1;
            }
        }

        /**
         * Sends the configured request, reads the body, invokes one native callback and returns
         * the HTTP status, or 400 when none was received. Example: a GET answered with 404 gives
         * retVal 1, the error stream is read into respString, the callback receives that text and
         * 404 is returned. Only the HttpResponseException path returns without a callback.
         */
        public int performWithCallback(long jHttpClient, final long jHttpLoader, boolean rawPerform){           
                int responseCode = 400; // reported when the request fails before a response code is received

                int retVal = 1;
                String respString = null;

                try {
                    // Tags this thread's sockets with a fixed value for traffic accounting.
                    TrafficStats.setThreadStatsTag(1002);
                        if(httpConnection == null){
                                httpConnection = (HttpURLConnection) url.openConnection();
                        }
                        httpConnection.setUseCaches(false);
                        // Requests whose URL contains this marker ask the server to close the
                        // connection after the response.
                        if(url.toString().contains("-appgw-amp-"))
                        {
                        httpConnection.setRequestProperty("Connection", "Close");
                        }

                    // The client certificate is applied before a POST body opens the connection.
                    if (url.getProtocol().equals("https")) {
                    SSLSocketFactory sslSocketFactoryLocal = sslSocketFactory==null?null:sslSocketFactory.get();
                    // The https protocol check makes this cast match the connection type that
                    // openConnection returned.
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpConnection;
                           if(sslSocketFactoryLocal != null){
                               httpsURLConnection.setSSLSocketFactory(sslSocketFactoryLocal); 
                               }
                    }

                switch(reqMethod){
                        case POST:
                            httpConnection.setRequestMethod("POST");
                            httpConnection.setDoOutput(true);
                            // getOutputStream connects, which is why the socket factory and
                            // headers must already be set at this point.
                            DataOutputStream wr = new DataOutputStream( httpConnection.getOutputStream());

                            if(dataBytes != null && dataBytes.length > 0)
                              wr.write(dataBytes);
                            else
                              wr.write(data.getBytes("UTF-8"));
                            wr.flush();
                            wr.close();
                            break;
                        case GET:
                                 httpConnection.setRequestMethod("GET");
                                 break;
                        default:
                                Log.e(TAG,"Something's wrong. How did we reach here?");                     
                    }

                    responseCode = httpConnection.getResponseCode();
                    // Only 2xx counts as success; e.g. 204 gives retVal 0 and the normal input
                    // stream, 500 gives 1 and the error stream.
                    if(responseCode >= 200 && responseCode < 300)
                    {
                        retVal = 0;
                    }
                    else
                    {
                        retVal = 1;
                    }
                       
                    InputStream inputStream;
                    if(reqMethod==RequestMethod.POST){
                    	if(retVal == 1){
                    		inputStream = httpConnection.getErrorStream();
                    	}else{
                        	inputStream = httpConnection.getInputStream();
                    	}
                        ByteArrayOutputStream bytebuffer = new ByteArrayOutputStream();
                        int bufferSize = 16384;
                        byte[] buffer = new byte[bufferSize];
                        
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                           bytebuffer.write(buffer, 0, len);
                        }
                        byte[] data = bytebuffer.toByteArray();
                        // POST bodies are decoded as ISO-8859-1 regardless of rawPerform, and an
                        // empty body gives a null string.
                        if (data.length > 0)
                            respString = new String(data, "ISO-8859-1");
                        else {
                            respString = null;
                            Log.e(TAG, "Response is empty");
                        }
                        
                        bytebuffer.close();
                        inputStream.close();
                        
                    }else{
                        // Downloads to filePath only for successful GETs; the same body also goes to
                        // the callback.
                        if(retVal == 0 && filePath != null && filePath.length() > 0 )
                        {
                            inputStream = httpConnection.getInputStream();
                            ByteArrayOutputStream bytebuffer = new ByteArrayOutputStream();
                            int bufferSize = 16384;

                            byte[] buffer = new byte[bufferSize];
                            int len = 0;
                            while ((len = inputStream.read(buffer)) != -1) {
                               bytebuffer.write(buffer, 0, len);
                            }
                            // Writes the whole buffered body at once, replacing any existing file
                            // at filePath.
                            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                            bytebuffer.writeTo(fileOutputStream);
                            // The raw callback re-encodes with ISO-8859-1, so it gets the bytes unchanged.
                            respString = bytebuffer.toString(rawPerform ? "ISO-8859-1" : "UTF-8");
                            
                            fileOutputStream.close();
                            bytebuffer.close();
                            inputStream.close();

                        }
                        else
                        {   
                            if(retVal == 1){
                        		inputStream = httpConnection.getErrorStream();
                        	}else{
                            	inputStream = httpConnection.getInputStream();
                        	}
                            ByteArrayOutputStream bytebuffer = new ByteArrayOutputStream();
                            // Failed GETs and GETs without a download path are read through a 1
                            // KiB buffer into memory only.
                            int bufferSize = 1024;

                            byte[] buffer = new byte[bufferSize]; 
                            
                            int len = 0;
                            while ((len = inputStream.read(buffer)) != -1) {
                               bytebuffer.write(buffer, 0, len);
                            }
                            
                            respString = bytebuffer.toString(rawPerform ? "ISO-8859-1" : "UTF-8");
                            
                            bytebuffer.close();
                            inputStream.close();
                        }
                   }                 
                                
                } catch (HttpResponseException e) {
                        Log.e(TAG,"HttpResponseException: " + e.getMessage());
                        // The connection is cleared before finally runs, so on this path
                        // redirectURL keeps its earlier value.
                        httpConnection.disconnect();
                        httpConnection = null;
                        // no callback is made in this case
                        return e.getStatusCode();

                } catch (Exception e) {
                    // Other failures fall through to the callback below with whatever respString
                    // was read, possibly null, and responseCode still 400 or the code already
                    // received.
                    Log.e(TAG,"HTTP Exception: " + e.getMessage());
                        e.printStackTrace();
                } finally{
                	if(httpConnection != null){
							// Records the final URL for getURL, then drops the connection so the
							// next setter or perform opens a fresh one.
							redirectURL = httpConnection.getURL().toString();
							httpConnection.disconnect();
							httpConnection = null;
                    	}
                }

                if(!rawPerform) {
                    performHttpCallback(jHttpClient, jHttpLoader, respString);
                } else {
                    // ISO-8859-1 maps each char back to one byte, so the raw callback receives the
                    // bytes that were read; a null string becomes an empty array.
                    byte[] respDataRaw = (respString != null)?respString.getBytes(Charset.forName("ISO-8859-1")):new byte[0];
                    performHttpCallbackRaw(jHttpClient, jHttpLoader, respDataRaw);
                }

                return responseCode;
        }

        /**
         * The same value, in milliseconds, is used for both connect and read timeouts; like
         * headers it applies only to the next request, because the connection is discarded
         * afterwards.
         */
        public int setTimeOut(int timeOut)
        {
        	int retVal = 0;

        	try
        	{
        		if(httpConnection == null)
        		{
        			httpConnection = (HttpURLConnection) url.openConnection();
        		}
        		httpConnection.setReadTimeout(timeOut);
        		httpConnection.setConnectTimeout(timeOut);
        	}catch(Exception e)
        	{
        		Log.e(TAG,"Exception in setTimeOut. e=" + e.getMessage());
        		retVal = 1;
        	}
        	return retVal;
        }



}

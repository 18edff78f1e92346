/*
 * Sends one HTTP request and returns the response body as bytes, or null on any failure. dispatch
 * opens the connection and picks POST when a non-empty body is given, GET otherwise. It sets the
 * cookie and the extra headers parsed by setHttpHeader, writes the body, then reads the response
 * stream in sBufferSize chunks. A non-2xx status first has its error stream read and logged.
 */
package ericsson.tv.cloud.client.android;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

class HttpTransport{
		/**
		 * Chunk size in bytes for each read, and the initial capacity of the byte buffers.
		 */
		static final int	sBufferSize	= 4096;
			
		/**
		 * Parses header as lines of the form 'Name: value' and stops at the end or at the first
		 * empty line. The value starts two characters after the colon, so 'Accept: text/html'
		 * gives name Accept and value text/html. A line without a colon throws IOException, which
		 * dispatch catches and turns into a null result.
		 */
		private void setHttpHeader(HttpURLConnection conn, String header) throws IOException{
			BufferedReader reader = new BufferedReader(new StringReader(header));
			String line;
			while((line = reader.readLine())!=null && line.length()!=0){
				int pos = line.indexOf(":");
				if(pos < 0)
					throw new IOException("Header string is not valid");
				String k = line.substring(0, pos);
				String v = line.substring(pos + 2, line.length());
				conn.setRequestProperty(k, v);
			}
		}
		
		byte[] dispatch(String url, String header, String cookie, byte[] request) throws IOException, MalformedURLException{
			HttpURLConnection conn = null;
			try{
				URL u1 = new URL(url);
		        conn = (HttpURLConnection) u1.openConnection();
		        conn.setConnectTimeout(5000);
		        conn.setReadTimeout(5000);
		        conn.setInstanceFollowRedirects(true);
		        if(request!=null && request.length!=0){
		        	conn.setRequestMethod("POST");
		        	conn.setDoOutput(true);
		        }
		        else{
		        	conn.setRequestMethod("GET");
		        	conn.setDoOutput(false);
		        }
		        conn.setRequestProperty("Cookie", cookie);
		        setHttpHeader(conn, header);
		        conn.connect();
		        
		        if(conn.getRequestMethod().equals("POST")){
		        	OutputStream os = conn.getOutputStream();
		        	os.write(request);
		        }
		        
		        int resp = conn.getResponseCode();
		        // resp/100 keeps only the status class: 204 gives 2 and counts as success, while
		        // 404 gives 4 and is logged.
		        if(resp/100 != 2){
			        InputStream err = conn.getErrorStream();
			        Log.e("HttpTransport", "HTTP URL:" + url + ", resp:" + resp);	        
			        ByteArrayBuffer baous = new ByteArrayBuffer(sBufferSize);
			        byte[] bu = new byte[sBufferSize];
			        while (true) {
			            int read = err.read(bu, 0, sBufferSize);
			            if (read == -1) {
			               break;
			            }
			            baous.append(bu, 0, read);
			        }
			        Log.e("HttpTransport", baous.toString());
		        }
		       
		        InputStream is = new BufferedInputStream(conn.getInputStream());
		        ByteArrayBuffer baos = new ByteArrayBuffer(sBufferSize);
		        byte[] buffer = new byte[sBufferSize];
		        while (true) {
		            int read = is.read(buffer, 0, sBufferSize);
		            if (read == -1) {
		               break;
		            }
		            baos.append(buffer, 0, read);
		        }
		        return  baos.toByteArray();
			}
			catch(Exception e){
				e.printStackTrace();
				return null;
			}
			finally{
				if(conn!=null)
					conn.disconnect();
			}
		}
}

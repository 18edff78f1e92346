/*
 * Keeps a process-wide registry that maps numeric handles to client-certificate SSL socket
 * factories. registerClientSslCertificate loads a password-protected PKCS12 asset, builds a TLS
 * context from its keys and stores the resulting factory under the caller's handle. getCertificate
 * looks an entry up and unregisterCertificate drops it. All three lock the same static map, and
 * register and unregister return 0 on success and 1 on failure.
 */
package com.ericsson.MediaFirstUC.net;

import android.util.Log;

import com.ericsson.MediaFirstUC.core.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class JCertificateAndroid{
	private static String TAG = "JCertificateAndroid";
	/**
	 * Shared by the static methods and guarded by synchronizing on the map itself; each handle
	 * maps to at most one entry.
	 */
	private static HashMap<Long, JCertificateAndroid> handleToCert = new HashMap<Long, JCertificateAndroid>();
	
	private SSLSocketFactory sslSocketFactory = null;

        JCertificateAndroid(SSLSocketFactory sslSocketFactory){
		this.sslSocketFactory = sslSocketFactory;
        }

	public static int registerClientSslCertificate(String certificateID, String password, long handle){
		InputStream is = null;
		SSLSocketFactory sslSocketFactory = null;

		synchronized(handleToCert){
			// A duplicate handle is rejected before any asset is opened, so the existing entry
			// stays untouched.
			if(handleToCert.containsKey(handle)){
				Log.e(TAG, "registerClientSslCertificate with handle that already exists");
				return 1;
			}

			// A missing asset becomes a null stream here and is reported below as a failure rather
			// than thrown.
			try
			{
			  is = Helper.getMainActivity().getAssets().open(certificateID + ".cer.pfx");
			}
			catch(IOException e)
			{
			  is = null;
			}

			if(is != null)
			{
			    try {
			        SSLContext sslcontext = SSLContext.getInstance("TLS");

			        String algorithm = KeyManagerFactory.getDefaultAlgorithm(); 
			        
			        Log.i(TAG, "Algorithm used for KeyManagerFactory is \"" + algorithm + "\"");			        
			        
			        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
			        
			        KeyStore keyStore = KeyStore.getInstance("PKCS12");
			        // The same password unlocks the keystore here and the private key on the next
			        // line.
			        keyStore.load(is, password.toCharArray());
			        
			        keyManagerFactory.init(keyStore, password.toCharArray());

			        // Null trust managers and a null random source make the context use the
			        // platform defaults, so only the client keys come from the file.
			        sslcontext.init(keyManagerFactory.getKeyManagers(), null, null);

			        sslSocketFactory = sslcontext.getSocketFactory();

			    } catch(Exception e) {
			        Log.e(TAG, "registerClientSslCertificate caught exception while constructing SSLSocketFactory: " + e.getMessage());
			        return 1;
			    }
			    finally{
			    	try {
			    		is.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
			    }

				if(sslSocketFactory != null){
					JCertificateAndroid tmp = new JCertificateAndroid(sslSocketFactory);
					handleToCert.put(handle, tmp);
					return 0;
				}else{
					Log.e(TAG, "registerClientSslCertificate fails due to null sslSocketFactory");
					return 1;
				}
			}
			else
			{
				Log.e(TAG, "registerClientSslCertificate cannot find " + certificateID + ".cer.pfx");
				return 1;
			}
		}
	}

	public static int unregisterCertificate(long handle){
		synchronized(handleToCert){
			JCertificateAndroid tmp = handleToCert.remove(handle);

			if(tmp == null){
				Log.e(TAG, "unregisterCertificate fails: receives invalid handle.");
				return 1;
			}else
				return 0;
		}
	}

	/**
	 * Callers' long handles are autoboxed to the Long key; null comes back for unknown or
	 * unregistered handles.
	 */
	public static JCertificateAndroid getCertificate(Long handle){
		synchronized(handleToCert){
			return handleToCert.get(handle);
		}
	}

	public SSLSocketFactory getSSLSocketFactory(){
		return this.sslSocketFactory;
	}
}

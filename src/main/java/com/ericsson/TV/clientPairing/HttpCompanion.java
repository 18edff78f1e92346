/*
 * Sends form-style commands to a paired device by HTTP POST and reads back status codes or XML.
 * Every request goes through one static DefaultHttpClient, which the static block sets up once
 * with a thread-safe connection manager, timeouts and encryption interceptors. Each call puts the
 * target Pairing into the request context. CreatePairing or Load produce an instance bound to a
 * Pairing, whose methods build command strings and pass them through the static Send helpers. Save
 * and Load round-trip the Pairing through Java object streams.
 */
package com.ericsson.TV.clientPairing;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpCompanion {

	private Pairing device;

	/**
	 * Shared by all instances and threads, and created only in the static block.
	 */
	private static DefaultHttpClient client;

	public final static int COMPANION_PORT = 53208;

	/**
	 * In milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static int TIMEOUT = 15000;

	private static XmlPullParserFactory xmlParserFactory;

	/**
	 * Posts the entity to the pairing's URI and returns the response body stream, or null when the
	 * status does not count as success or there is no body. successCode is read by count: none
	 * means 200, one means an exact code, two means an inclusive range, so (200, 299) accepts 204,
	 * and three or more means a list of allowed codes.
	 */
	private static InputStream Send(HttpEntity content, Pairing device,
			final int... successCode) throws ClientProtocolException,
			IOException {
		ResponseHandler<InputStream> rh = new ResponseHandler<InputStream>() {
			public InputStream handleResponse(final HttpResponse response)
					throws ClientProtocolException, IOException {
				boolean bSuccess = false;

				if (successCode.length == 0) {
					if (response.getStatusLine().getStatusCode() == 200) {
						bSuccess = true;
					}
				} else if (successCode.length == 1) {
					if (response.getStatusLine().getStatusCode() == successCode[0]) {
						bSuccess = true;
					}
				} else if (successCode.length == 2) {
					if ((successCode[0] <= response.getStatusLine()
							.getStatusCode())
							&& (response.getStatusLine().getStatusCode() <= successCode[1])) {
						bSuccess = true;
					}
				} else {
					for (int code : successCode) {
						if (response.getStatusLine().getStatusCode() == code) {
							bSuccess = true;
							break;
						}
					}
				}

				if (bSuccess) {
					HttpEntity entity = response.getEntity();
					if (entity != null)
						return entity.getContent();
					else
						return null;
				}
				return null;
			}
		};

		HttpContext context = new BasicHttpContext();
		// The request and response interceptors receive this context, so the pairing travels with
		// the request under the shared attribute name.
		context.setAttribute(CompanionUtils.ContextPairingAttributeName, device);

		HttpPost post = new HttpPost(device.getURI());
		post.setEntity(content);
		return client.execute(post, rh, context);
	}

	public static XmlPullParser SendWithXmlResponse(HttpEntity content,
			Pairing device) throws ClientProtocolException,
			ConnectTimeoutException, SocketTimeoutException, IOException,
			XmlPullParserException {
		// A null result covers both a non-200 status and a missing body. The parser is given a
		// null encoding, so it detects one from the stream.
		InputStream is = Send(content, device);
		if (is != null) {
			XmlPullParser parser = xmlParserFactory.newPullParser();
			parser.setInput(is, null);
			return parser;
		}
		return null;
	}

	/**
	 * Returns whatever status code the device answers with and ignores the body.
	 */
	public static Integer SendWithStatusResponse(HttpEntity content,
			Pairing device) throws ClientProtocolException, IOException {
		ResponseHandler<Integer> rh = new ResponseHandler<Integer>() {
			public Integer handleResponse(final HttpResponse response)
					throws ClientProtocolException, IOException {
				return response.getStatusLine().getStatusCode();
			}
		};

		HttpContext context = new BasicHttpContext();
		context.setAttribute(CompanionUtils.ContextPairingAttributeName, device);

		HttpPost post = new HttpPost(device.getURI());
		post.setEntity(content);
		return client.execute(post, rh, context);
	}

	public static HttpCompanion CreatePairing(Pairing.PairInfo pairInfo) {
		Pairing device = Pairing.createPairing(pairInfo);
		InputStream is;
		try {
			// %S upper-cases the text. The key part is the first 4 bytes of the companion key
			// written as 8 hex digits.
			String pairCmd = String.format(
					"op=pair&key=%S&name=AndroidComp",
					CompanionUtils.bytesToHexString(device.getCompanionKey(), 4));
			HttpEntity content = new StringEntity(pairCmd);
			is = Send(content, device);

			// parse the response xml
			if (is != null) {
				XmlPullParser parser = xmlParserFactory.newPullParser();
				parser.setInput(is, null);

				// The pairing built from the reply replaces the initial one. A non-200 reply or
				// any caught exception, which is only printed, leads to a null return.
				Pairing newDevice = Pairing.createPairing(device, parser);
				return new HttpCompanion(newDevice);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return null;
	}

	static {
		 // Plain HTTP with COMPANION_PORT as the default port, used when a URI names no port.
		 Scheme httpScheme = new Scheme("http", new PlainSocketFactory(),
		 COMPANION_PORT);
		
		// These params carry the timeouts and the expect-continue setting to the client. The
		// connection manager gets a separate, empty params object.
		HttpParams params = new BasicHttpParams();

		SchemeRegistry registry = new SchemeRegistry();

		registry.register(httpScheme);

		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
				new BasicHttpParams(), registry);

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.

		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		// Turns off the Expect: 100-continue handshake, so the body is sent with the headers
		// instead of waiting for an interim reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);
		client = new DefaultHttpClient(manager, params);

		// Each outgoing request passes through the encryption interceptor, and each response
		// passes through the decryption interceptor.
		client.addRequestInterceptor(new RequestEncryption());
		client.addResponseInterceptor(new ResponseDecryption());

		try {
			xmlParserFactory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	public HttpCompanion(Pairing device) {
		this.device = device;
	}

	public Pairing getPairing() {
		return device;
	}

	/**
	 * Fire-and-forget: the response stream is discarded, and failures are only printed.
	 */
	public void Send(String command) {
		try {
			Send(new StringEntity(command), device);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void SendRemoteKey(String remoteKey) {
		String keyStr = "op=remotekey&key=" + remoteKey;
		try {
			Send(new StringEntity(keyStr), device);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Perform the state protocol which will retrieve state information.
	 * 
	 * @return the program id value, or null if none was received
	 */
	public String getProgramId() {
		InputStream is;
		String programId = null;
		try {
			HttpEntity content = new StringEntity(
					"op=state&source=local://tv&path=programExtID");
			is = Send(content, device);

			if (is != null) {
				XmlPullParserFactory factory;
				factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, null);

				// Loops over parse events. If several item tags appear, the last value wins, and
				// reaching the end of the document returns it. A parse or I/O error falls through
				// to return whatever was found so far.
				while (true) {
					int result = parser.next();

					switch (result) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("item")) {
							// get state value
							programId = parser.getAttributeValue(null,
									"value");
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						return programId;
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return programId;
	}

	/**
	 * Perform the state protocol which will retrieve state information.
	 * 
	 * @return the station id value, or null if none was received
	 */
	public String getStationId() {
		InputStream is;
		String stationId = null;
		try {
			HttpEntity content = new StringEntity(
					"op=state&source=local://tv&path=stationExtID");
			is = Send(content, device);

			if (is != null) {
				XmlPullParserFactory factory;
				factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, null);

				// The same scan as getProgramId, returning the value of the last item tag seen.
				while (true) {
					int result = parser.next();

					switch (result) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("item")) {
							// get state value
							stationId = parser.getAttributeValue(null,
									"value");
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						return stationId;
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stationId;
	}

	public void TuneChannel(String channel) {
		String comand = "op=tune&type=channel&s=" + channel;
		// Goes through Send(String), so failures are printed, not thrown.
		Send(comand);
	}

	public void Save(OutputStream stream) throws IOException {
		ObjectOutputStream outStream = new ObjectOutputStream(stream);

		device.Save(outStream);
		// Flushes so the object stream's buffered bytes reach the caller's stream. The stream is
		// left open for the caller.
		outStream.flush();
	}

	public static HttpCompanion Load(InputStream stream) throws IOException,
			URISyntaxException {
		ObjectInputStream oisStream = new ObjectInputStream(stream);
		Pairing device = Pairing.Load(oisStream);
		// Test the connection
		Send(new StringEntity("op=hello"), device);
		return new HttpCompanion(device);
	}

}

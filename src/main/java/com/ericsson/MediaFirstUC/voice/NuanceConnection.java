/*
 * Drives the client side of a JSON-over-WebSocket speech recognition protocol. It opens a
 * WebSocketClient and sends a connect message once the socket reports it is connected. It then
 * runs text queries, streamed audio queries and concept-data uploads, each framed as query_begin,
 * parameter messages and query_end tagged with the current transactionId. Outgoing messages are
 * small objects that Gson turns into JSON, so their field names become the protocol keys. Incoming
 * text frames return through mWebSocketClientListener, which moves connectionState and forwards
 * events to the recognizer Listener. initialize supplies the listener, codec and message fields,
 * so it comes before connectToServer.
 */
package com.ericsson.MediaFirstUC.voice;

import android.util.Log;

import com.ericsson.MediaFirstUC.net.WebSocketClient;
import com.ericsson.MediaFirstUC.voice.AudioRecorder.AudioCollector;
import com.ericsson.MediaFirstUC.voice.AudioRecorder.AudioPacket;
import com.ericsson.MediaFirstUC.voice.AudioRecorder.Codecs;
import com.ericsson.MediaFirstUC.voice.BaseRecognizer.Events;
import com.ericsson.MediaFirstUC.voice.BaseRecognizer.Listener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A query, upload or delete may start only in CONNECT_RECEIVED, QUERY_ENDED or RESET_NEEDED. In
 * other states sendCommands throws, the concept and delete methods skip the request, and
 * startTextQuery keeps the text until CONNECT_RECEIVED.
 */
public class NuanceConnection {

	/**
	 * initialize copies these settings into the connection one by one, so changing an Options
	 * object afterwards has no effect until initialize runs again.
	 */
	public static class Options {
		public boolean isProgressiveResults() {
			return progressiveResults;
		}

		public void setProgressiveResults(boolean progressiveResults) {
			this.progressiveResults = progressiveResults;
		}

		public String getLanguage() {
			return language;
		}

		public void setLanguage(String language) {
			// Only the length is checked: at least 7 characters, which the default "eng-USA" meets
			// exactly. A null or shorter value throws and leaves the previous language in place.
			if (language != null && language.length() >= 7) {
				this.language = language;
			} else {
				throw new IllegalArgumentException("Invalid language code provided: " + ((language == null) ? "null" : language));
			}
		}

		public String getContextTag() {
			return contextTag;
		}

		public void setContextTag(String contextTag) {
			this.contextTag = contextTag;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public String getDeviceModel() {
			return deviceModel;
		}

		public void setDeviceModel(String deviceModel) {
			this.deviceModel = deviceModel;
		}

		public void setTransactionId(int transactionId) {
			this.transactionId = transactionId;
		}

		public int getTransactionId() {
			return this.transactionId;
		}

		public int getSampleRateHz() {
			return sampleRateHz;
		}

		/**
		 * Used only to build the debug AudioCollector in initialize; the connect message always
		 * advertises 16000 Hz, whatever this holds.
		 */
		public void setSampleRateHz(int sampleRateHz) {
			this.sampleRateHz = sampleRateHz;
		}

		public void setCaptureAudioForDebug(boolean capture) {
			captureAudioForDebug = capture;
		}

		public boolean getCaptureAudioForDebug() {
			return this.captureAudioForDebug;
		}

		protected String contextTag = null;
		protected String deviceId = null;
		protected String userId = null;
		protected String language = "eng-USA";
		protected String deviceModel = null;
		/**
		 * Copied into every message the connection sends until the next initialize; nothing in the
		 * connection changes it.
		 */
		protected int transactionId = 0;
		protected int sampleRateHz = 16000;
		protected boolean progressiveResults = false;
		protected boolean captureAudioForDebug = false;
	}	

	/**
	 * Base of every outgoing JSON message. The message field carries the command name, such as
	 * "connect" or "query_end", and subclass fields become further keys of the same object.
	 */
	private class NuanceMessage {
		NuanceMessage(final String message) {
			this.message = message;
		}
		final String message;
	}

	/**
	 * Adds the transaction_id key, which every message type except connect carries.
	 */
	private class NuanceTransactionMessage extends NuanceMessage {
		NuanceTransactionMessage (final String message, final int transactionId) {
			super(message);
			this.transaction_id = transactionId;
		}
		final int transaction_id;
	}

	private class NuanceConnectMessage extends NuanceMessage {
		/**
		 * codec holds a full content type string built in sendConnect, for example
		 * "audio/opus;rate=16000".
		 */
		NuanceConnectMessage (final String codec, final String deviceId, final String userId) {
			super("connect");
			this.codec = codec;
			this.device_id = deviceId;
			this.user_id = userId;
		}
		final String codec;
		final String device_id;
		final String user_id;
	}

	private class NuanceDisconnectMessage extends NuanceTransactionMessage {
		NuanceDisconnectMessage (final int transactionId) {
			super("disconnect", transactionId);
		}
	}

	private class NuanceQueryBeginMessage extends NuanceTransactionMessage {
		/**
		 * context_tag is null when no NLU context was set, which only the NMDP_ASR_CMD command
		 * allows. Gson leaves out null fields by default, so the key is then absent.
		 */
		NuanceQueryBeginMessage (final int transactionId, final String context_tag, final String language, final String command, final String phone_model) {
			super("query_begin", transactionId);
			this.command = command;
			this.language = language;
			this.phone_model = phone_model;
			this.context_tag = context_tag;
		}
		final String command;
		final String language;
		final String phone_model;
		final String context_tag;
	}

	private class NuanceQueryEndMessage extends NuanceTransactionMessage {
		NuanceQueryEndMessage (final int transactionId) {
			super("query_end", transactionId);
		}
	}

	private class NuanceAudioMessage extends NuanceTransactionMessage {
		/**
		 * audio_id ties together the AUDIO_INFO parameter, the audio begin and the audio end
		 * messages of one audio query.
		 */
		NuanceAudioMessage (final String command, final int transactionId, final int audioId) {
			super(command, transactionId);
			this.audio_id = audioId;
		}
		final int audio_id;
	}

	private class NuanceAudioBeginMessage extends NuanceAudioMessage {
		NuanceAudioBeginMessage (final int transactionId, final int audioId) {
			super("audio", transactionId, audioId);
		}
	}

	private class NuanceAudioEndMessage extends NuanceAudioMessage {
		NuanceAudioEndMessage (final int transactionId, final int audioId) {
			super("audio_end", transactionId, audioId);
		}
	}

	/**
	 * REQUEST_INFO dictionary that asks for progressive result delivery. All four values are
	 * constants, so every instance serializes to the same JSON.
	 */
	private class NuanceDictionaryProgressive {
		private NuanceDictionaryProgressive () {
		}
		final String result_delivery = "progressive";
		final int start = 0;
		final int end = 0;
		final String text = "";
	}

	private class NuanceQueryDictionaryParameterMessage extends NuanceTransactionMessage {
		/**
		 * dictionary is typed Object, so Gson writes the runtime structure it is given;
		 * sendRequestInfoParameter passes a NuanceDictionaryProgressive.
		 */
		NuanceQueryDictionaryParameterMessage (final int transactionId, final String parameterName, final Object dictionary) {
			super("query_parameter", transactionId);
			this.parameter_name = parameterName;
			this.dictionary = dictionary;
		}
		final String parameter_type = "dictionary";
		final String parameter_name;
		final Object dictionary;
	}

	private class NuanceConceptDictionary {
		static final int MAX_ITEMS = 100;
		static final int MAX_SIZE = 156000;
		/**
		 * Validates everything before any message is built. More than 100 items, an item failing
		 * validate(), or a summed size() above 156000 throws IllegalArgumentException, which
		 * sendConceptData catches to close an upload it has already begun.
		 */
		NuanceConceptDictionary (final List<NuanceConceptItem> conceptItems) throws IllegalArgumentException {
			int count = 0;
			if (conceptItems != null) {
				count = conceptItems.size();
				if (count > MAX_ITEMS) {
					throw new IllegalArgumentException("NuanceConceptDictionary too many items");
				}
				int totalSize = 0;
				for (NuanceConceptItem item : conceptItems) {
					item.validate();
					totalSize += item.size();
				}
				if (totalSize > MAX_SIZE) {
					throw new IllegalArgumentException("NuanceConceptDictionary too large");
				}
			}
			// a null list gives an empty dictionary
			items = (conceptItems != null) ? conceptItems.toArray(new NuanceConceptItem[count]) : new NuanceConceptItem[0];
		}				
		final NuanceConceptItem[] items;

	}

	private class NuanceQueryParameterMessage extends NuanceTransactionMessage {
		/**
		 * Serializes the text as dictionary.application_data.text_input under the REQUEST_INFO
		 * parameter.
		 */
		NuanceQueryParameterMessage (final int transactionId, final String text) {
			super("query_parameter", transactionId);
			dictionary = new NuanceDictionaryText(text);
		}
		final String parameter_type = "dictionary";
		final String parameter_name = "REQUEST_INFO";
		final NuanceDictionaryText dictionary;
	}

	private class NuanceQueryAudioParameterMessage extends NuanceAudioMessage {
		/**
		 * Announces the audio_id that the following audio begin and audio end messages reuse.
		 */
		NuanceQueryAudioParameterMessage (final int transactionId, final int audioId) {
			super("query_parameter", transactionId, audioId);
		}
		final String parameter_type = "audio";
		final String parameter_name = "AUDIO_INFO";
	}

	private class NuanceDataUploadMessage extends NuanceTransactionMessage {
		/**
		 * Single-message upload, used when the list holds 50 items or fewer.
		 */
		NuanceDataUploadMessage (final int transactionId, final NuanceConceptDictionary dictionary) {
			super("query_parameter", transactionId);
			this.dictionary = dictionary;
		}
		final String parameter_type = "dictionary";
		final String parameter_name = "CONTENT_DATA";
		final NuanceConceptDictionary dictionary;
	}

	private class NuanceDataUploadStartMessage extends NuanceTransactionMessage {
		/**
		 * Opens a chunked upload and carries its first 50 items.
		 */
		NuanceDataUploadStartMessage (final int transactionId, final NuanceConceptDictionary dictionary) {
			super("query_parameter", transactionId);
			this.dictionary = dictionary;
		}
		final String parameter_type = "sequence_start";
		final String parameter_name = "CONTENT_DATA";
		final NuanceConceptDictionary dictionary;
	}

	private class NuanceDataUploadChunkMessage extends NuanceTransactionMessage {
		/**
		 * Carries a middle block of exactly 50 items in a chunked upload.
		 */
		NuanceDataUploadChunkMessage (final int transactionId, final NuanceConceptDictionary dictionary) {
			super("query_parameter", transactionId);
			this.dictionary = dictionary;
		}
		final String parameter_type = "sequence_chunk";
		final String parameter_name = "CONTENT_DATA";
		final NuanceConceptDictionary dictionary;
	}

	private class NuanceDataUploadEndMessage extends NuanceTransactionMessage {
		/**
		 * Closes a chunked upload with the remaining items. It may carry an empty dictionary when
		 * the upload is being abandoned.
		 */
		NuanceDataUploadEndMessage (final int transactionId, final NuanceConceptDictionary dictionary) {
			super("query_parameter", transactionId);
			this.dictionary = dictionary;
		}
		final String parameter_type = "sequence_end";
		final String parameter_name = "CONTENT_DATA";
		final NuanceConceptDictionary dictionary;
	}

	private class NuanceDataUploadQueryBeginMessage extends NuanceTransactionMessage {
		/**
		 * query_begin that sendConceptData sends before the upload parameter messages.
		 */
		NuanceDataUploadQueryBeginMessage (final int transactionId, final String conceptId) {
			super("query_begin", transactionId);
			this.concept_id = conceptId;
		}
		final String command = "NDSP_CONCEPT_UPLOAD_FULL_CMD";
		final String concept_id;
	}

	private class NuanceDataModQueryBeginMessage extends NuanceTransactionMessage {
		/**
		 * query_begin for the single-item add or remove sent by sendAddConceptValue and
		 * sendRemoveConceptValue.
		 */
		NuanceDataModQueryBeginMessage (final int transactionId, final String conceptId) {
			super("query_begin", transactionId);
			this.concept_id = conceptId;
		}
		final String command = "NDSP_CONCEPT_UPLOAD_INCREMENTAL_CMD";
		final String concept_id;
	}

	private class NuanceDeleteAllConceptsBeginMessage extends NuanceTransactionMessage {
		/**
		 * query_begin for sendDeleteUserData; query_end follows directly, with no parameter
		 * message between.
		 */
		NuanceDeleteAllConceptsBeginMessage (final int transactionId) {
			super("query_begin", transactionId);
		}
		final String command = "NDSP_DELETE_ALL_CONCEPTS_DATA_CMD";
	}	

	private class NuanceConceptItemMod extends NuanceConceptItem {
		/**
		 * Only "add" or "remove" is accepted. A remove clears value, and Gson omits null fields by
		 * default, so the entry carries just the literal and the action.
		 */
		NuanceConceptItemMod(final NuanceConceptItem item, final String action) throws IllegalArgumentException{
			super(item.literal, item.value);
			if (action.equals("add")) {
				this.action = action;
			}
			else if (action.equals("remove")) {
				this.action = action;
				this.value = null;
			}
			else {
				throw new IllegalArgumentException("NuanceConceptItemMod action not valid");
			}
		}
		final String action;
	}

	private class TextInputData {
		/**
		 * Together with NuanceDictionaryText, gives the nested shape
		 * {"application_data":{"text_input":...}}.
		 */
		TextInputData (final String text) {
			text_input = text;
		}
		final String text_input;
	}

	private class NuanceDictionaryText {
		NuanceDictionaryText (final String text) {
			application_data = new TextInputData(text);
		}
		final TextInputData application_data;
	}

	private class NuanceDataModMessage extends NuanceTransactionMessage {
		/**
		 * The NuanceConceptItemMod constructor throws on a bad action before anything is
		 * serialized, so nothing is sent for that message.
		 */
		NuanceDataModMessage (final int transactionId, final String action, final NuanceConceptItem item) 
				throws IllegalArgumentException {
			super("query_parameter", transactionId);
			this.dictionary = new NuanceConceptItemMod(item, action);
		}
		final String parameter_type = "dictionary";
		final String parameter_name = "CONTENT_DATA";
		final NuanceConceptItemMod dictionary;
	}

	private String deviceId;
	private String deviceModel;
	private String userId;
	/**
	 * Created once, with mWebSocketClientListener as its listener, and reused by every later
	 * connectToServer call.
	 */
	private WebSocketClient webSocketClient = null;
	/**
	 * Moved only through changeState, which may also send messages when entering some states.
	 */
	private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
	private Listener recognizerListener;
	private Codecs codec;
	private String contextTag;
	private String language;
	/**
	 * True until the first initialize, which replaces it with the Options value.
	 */
	private boolean getProgressiveResults = true;
	/**
	 * Allocated in initialize and cleared at each audio begin.
	 */
	private ByteBuffer currentAudioBuffer;
	private boolean resendConnectMessage;
	private int transactionId;
	private boolean ignoreDisconnectMessage = false; // when set, STOPPED is not sent on disconnect
	/**
	 * Kept in the range 1 to 255. sendAudioInfoParameter raises it before each audio query, so the
	 * first query uses 2.
	 */
	private int audioId = 1;
	private AudioCollector audioCollector;
	/**
	 * Together with audioPacketsSent, counts the audio of the current query; reset at audio begin
	 * and at audio termination.
	 */
	private int audioBytesSent;
	private int audioPacketsSent;
	/**
	 * Text waiting for CONNECT_RECEIVED. It is sent at most once and then cleared.
	 */
	private String pendingTextQuery;
	private static final boolean DO_AUDIO_PLAYBACK = false; // local playback of audio for debugging
	private static final int MAX_AUDIO_ID = 255;
	private final String TAG = "VoiceNuanceConnection";
	private final boolean doAudioBuffer = false;

	/**
	 * class used to deserialize a JSON message from Nuance
	 *
	 */
	class NuanceResponseMessage {
		NuanceResponseMessage () {
		}
		/**
		 * Gson fills these from the matching JSON keys. A key absent from the message leaves its
		 * field null, and extra keys are ignored.
		 */
		String message;
		String session_id;
		String reason;
	}

	/**
	 * Constructor
	 */
	NuanceConnection () {
	}

	/**
	 * pre-requisites for next operations to do a new recognition 
	 * webSocketClient can already be connected - that will be re-used to start a new transaction
	 * @param options - each entry in the options object is overwritten
	 * @param codec - null do not change codec. Otherwise the new encoding to use for audio
	 * @param listener - listener for recognizer events
	 * @throws IllegalArgumentException
	 */
	public void initialize(final Options options, final Codecs codec, final Listener listener) 
			throws IllegalArgumentException {

		// overwrite all settings with the options passed in
		contextTag = options.getContextTag();
		deviceId = options.getDeviceId();
		userId = options.getUserId();
		language = options.getLanguage();
		deviceModel = options.getDeviceModel();
		getProgressiveResults = options.isProgressiveResults();
		transactionId = options.getTransactionId();
		// Receives every event from the socket callbacks, which call it without a null check, so
		// it must be set before the socket is connected.
		recognizerListener = listener;
		// a text query that an earlier recognition could not send is not sent for this one
		pendingTextQuery = null;

		// A null codec keeps the previous codec, buffer and collector. Otherwise the first
		// allocation is 800 bytes for OPUS and 2800 for other codecs, and a buffer that already
		// exists is cleared and reused.
		if (codec != null) {
			this.codec = codec;
			int audioBufferSize = (codec == Codecs.OPUS) ? 800 : 2800;
			if (currentAudioBuffer != null) {
				currentAudioBuffer.clear();
			}
			else {
				currentAudioBuffer = ByteBuffer.allocate(audioBufferSize);
			}				

			// The debug collector is built only when capture is requested and the rate is
			// positive, and only if none exists yet; an existing one is kept across later
			// initialize calls.
			if (options.getCaptureAudioForDebug() && options.getSampleRateHz() > 0) {
				try {
					if (audioCollector == null) {
						audioCollector = new AudioCollector(options.getSampleRateHz(), codec); // may throw!
					}
				}
				catch (IllegalArgumentException e) {
					Log.w(TAG, "failed to make audioCollector");
					// Rethrown so the caller sees the failure; the settings copied above are
					// already in effect.
					throw e;
				}
			}
		}			
	}

	public AudioCollector getAudioCollector() {
		return audioCollector;
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	public void startTextQuery (final String textQuery) 
			throws IOException {
		// Saved first, so that if the state is not ready the text waits for changeState to send it
		// on CONNECT_RECEIVED.
		pendingTextQuery = textQuery; // if we have to wait
		switch (getConnectionState()) {
		case QUERY_ENDED:
		case CONNECT_RECEIVED:
		case RESET_NEEDED:
			// Ready states send the query at once: query_begin, the REQUEST_INFO text parameter,
			// then query_end.
			sendCommands("NDSP_APP_CMD", pendingTextQuery);
			pendingTextQuery = null;
			break;
		default:
			break;
		}
	}

	/**
	 * change our state representation as we progress thru Nuance protocol
	 * @param newState
	 */
	private void changeState (final ConnectionState newState) {
		// Setting the current state again does nothing, including the sends below.
		if (newState != connectionState) {
			Log.v(TAG, "State changed from " + connectionState + " to " + newState);
			connectionState = newState;

			if (newState == ConnectionState.WEB_SOCKET_READY) {
				try {
					// sendConnect calls changeState(CONNECT_SENT) itself, so that nested change
					// runs while this call is still in progress.
					sendConnect();
				} 
				catch (IOException e) {
					// Failures are only logged; the state stays WEB_SOCKET_READY because
					// sendConnect throws before it changes the state.
					Log.w(TAG, "exception on sendConnect" + e.getMessage());
				}
			}
			else if (newState == ConnectionState.CONNECT_RECEIVED) {
				// after connect fully completed we can access server
				try {
					// Flushes text saved while connecting. For example, startTextQuery called in
					// NOT_CONNECTED stores the text, and the server's "connected" message leads
					// here, which sends the text query.
					if (pendingTextQuery != null) {
						sendCommands("NDSP_APP_CMD", pendingTextQuery);
						pendingTextQuery = null;
					}
				} catch (IOException e) {
					Log.w(TAG, "exception in changeState " + e.getMessage());
				}
			}
		}
	}

	private void emitQueryFailure() {
		// random delay so we don't get errors immediately
		int timeoutMs = new Random().nextInt(2000)+500;
		// Timer so we can run Emit in a background thread.
		Timer timer = new Timer();
		// After the delay, a synthetic query_error is pushed through the same listener path as a
		// server message, on the Timer's own thread; any exception is logged.
		timer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						if (mWebSocketClientListener != null){
							try {
								mWebSocketClientListener.onMessage("{ 'message': 'query_error' }");
							} catch (Exception e){
								Log.d(TAG,"Emitted exception stop.");
							}
						}
					}
				},
				timeoutMs);
	}

	private void emitRandomFailure() {
		// random delay so we don't get errors immediately
		int timeoutMs = new Random().nextInt(4000)+500;
		// Timer so we can run Emit in a background thread.
		Timer timer = new Timer();
		timer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						if (webSocketClient != null){
							try {
								webSocketClient.emit();
							} catch (Exception e){
								Log.d(TAG,"Emitted exception stop.");
							}
						}
					}
				},
				timeoutMs);
	}

	/**
	 * connect to server - if not already connected
	 * throws
	 * @param serverUrl
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public void connectToServer (final String serverUrl) 
			throws IOException, IllegalArgumentException {

		WebSocketClient.Listener bridge = mWebSocketClientListener;
		Log.d(TAG, "connectToServer: uri = " + serverUrl);
		// An open socket is reused: the state becomes RESET_NEEDED, which lets a new query start
		// without a new connect message.
		if (isConnected()) {
			changeState(ConnectionState.RESET_NEEDED);
			Log.d(TAG, "connectToServer: already connected. Skip.");
			return;
		}

		// A missing or empty URL throws, after the state has been set to NOT_CONNECTED.
		if (serverUrl == null || serverUrl.isEmpty()){
			changeState(ConnectionState.NOT_CONNECTED);
			throw new IOException("no URL specified for connection");
		}

		Log.d(TAG, "connectToServer: creating WebSocketClient");
		if (webSocketClient == null) {
			webSocketClient = new WebSocketClient(bridge);  // need listener here
		}
		Log.d(TAG, "connectToServer: connecting...");
		// issue the connect and then get back events *in a callback* from WebSocketClient 
		if (!webSocketClient.isConnected()) {
			changeState(ConnectionState.NOT_CONNECTED);
			webSocketClient.connect(serverUrl);
		}
	}

	public boolean isConnected() {
		return webSocketClient != null && webSocketClient.isConnected();
	}

	// initiate an interaction with the Nuance server; must already be connected
	public void sendCommands (final String command, String text) 
			throws IOException  {
		if ((getConnectionState() == ConnectionState.CONNECT_RECEIVED) ||
				(getConnectionState() == ConnectionState.QUERY_ENDED) ||
				(getConnectionState() == ConnectionState.RESET_NEEDED)) {

			sendQueryBegin(command);
			// A text query ends with query_end at once, and a null text raises IOException.
			if ("NDSP_APP_CMD".equals(command)) {
				if (text == null) {
					throw new IOException("missing specified text " + command);
				}
				sendQueryParameter(text);
				sendQueryEnd();
				// text is terminal of the interaction - no additional messages are sent
			}
			else {					
				// Audio path order: the AUDIO_INFO parameter with a new audioId, the optional
				// progressive REQUEST_INFO, query_end, then audio begin. Only the last step sets
				// AUDIO_START_SENT, so addAudioToSend works only after all of them.
				sendAudioInfoParameter();
				if (getProgressiveResults) {
					sendRequestInfoParameter();
				}
				sendQueryEnd();
				sendAudioBegin();
				// addAudioToSend will complete the interaction	
			}
		}
		else {
			throw new IOException("wrong state for SendCommands " + command + " " + getConnectionState());
		}
	}

	/*
	 * Upload entire concepts - contains FULL list of text 
	 */
	public void sendConceptData(final String conceptId, final List<NuanceConceptItem> items) 
			throws IOException, IllegalArgumentException {

		if ((getConnectionState() == ConnectionState.CONNECT_RECEIVED) ||
				(getConnectionState() == ConnectionState.QUERY_ENDED)  ||
				(getConnectionState() == ConnectionState.RESET_NEEDED)) {
			
			NuanceMessage beginMessage = new NuanceDataUploadQueryBeginMessage(transactionId, conceptId);
			// Records that a chunk sequence was opened, so the catch block knows whether it must
			// close it.
			boolean chunkedSent = false;
			try {
				sendNuanceMessage(beginMessage);
				// 50 items or fewer go in one message. For example, 130 items go as a start
				// message with items 0 to 49, a chunk with 50 to 99, and an end message with 100
				// to 129. 100 items go as a start message and an end message of 50 each.
				if (items.size() <= NuanceConceptDictionary.MAX_ITEMS/2) {
					sendNuanceMessage(new NuanceDataUploadMessage(transactionId, 
							new NuanceConceptDictionary(items)));
				}
				else {
					// larger lists are sent in chunks
					// Note: strictly this limit needs to be applied over SIZE not num elements
					final int chunkSize = NuanceConceptDictionary.MAX_ITEMS/2;
					int remaining = items.size();
					int i = 0;
					sendNuanceMessage(new NuanceDataUploadStartMessage(transactionId, 
							new NuanceConceptDictionary(items.subList(i, i+chunkSize))));
					remaining -= chunkSize;
					i += chunkSize;
					chunkedSent = true;

					// Stops while more than 50 items remain, so the end message always carries
					// between 1 and 50 items.
					while (remaining > chunkSize) {
						sendNuanceMessage(new NuanceDataUploadChunkMessage(transactionId, 
								new NuanceConceptDictionary(items.subList(i, i + chunkSize))));
						i += chunkSize;
						remaining -= chunkSize;
					}
					sendNuanceMessage(new NuanceDataUploadEndMessage(transactionId, 
							new NuanceConceptDictionary(items.subList(i, i + remaining))));
				}
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, e.getMessage());
				// must clean up Nuance-side state which is in "in progress" state
				if (chunkedSent) {
					// a chunked sequence was started - so close it with an empty end
					sendNuanceMessage(new NuanceDataUploadEndMessage(transactionId, 
							new NuanceConceptDictionary(null)));
				}
				sendQueryEnd();
				throw(e);
			}
			sendQueryEnd();
		}
		else {
			Log.w(TAG, "sendConceptData ignored in state " + getConnectionState());
		}
	}

	/**
	 * add to an existing concept - this is separate from sending list 
	 * @param conceptId - must be Concepts as defined in NLU
	 * @param item - item being updated 
	 * @throws IOException
	 */
	public void sendAddConceptValue(final String conceptId, final NuanceConceptItem item) 
			throws IOException{
		// In any other state the request is dropped with no log and no exception.
		if ((getConnectionState() == ConnectionState.CONNECT_RECEIVED) ||
				(getConnectionState() == ConnectionState.QUERY_ENDED) ||
				(getConnectionState() == ConnectionState.RESET_NEEDED)) {

			sendNuanceMessage(new NuanceDataModQueryBeginMessage(transactionId, conceptId));
			try {
				sendNuanceMessage(new NuanceDataModMessage(transactionId, "add", item));
				sendQueryEnd();
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "sendAddConceptValue " + e.getMessage());
				throw e;
			}
		}
	}

	public void sendRemoveConceptValue(final String conceptId, final String conceptItem) 
			throws IOException {
		if ((getConnectionState() == ConnectionState.CONNECT_RECEIVED) ||
				(getConnectionState() == ConnectionState.QUERY_ENDED) ||
				(getConnectionState() == ConnectionState.RESET_NEEDED)) {

			sendNuanceMessage(new NuanceDataModQueryBeginMessage(transactionId, conceptId));
			try {
				// Removal sends only the literal, because NuanceConceptItemMod clears the value
				// for "remove".
				sendNuanceMessage(new NuanceDataModMessage(transactionId, "remove", 
						new NuanceConceptItem(conceptItem)));
				sendQueryEnd();
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "sendRemoveConceptValue " + e.getMessage());
				throw e;
			}
		}
	}	

	public void sendDeleteUserData() 
			throws IOException {
		if ((getConnectionState() == ConnectionState.CONNECT_RECEIVED) ||
				(getConnectionState() == ConnectionState.QUERY_ENDED) ||
				(getConnectionState() == ConnectionState.RESET_NEEDED)) {

			sendNuanceMessage(new NuanceDeleteAllConceptsBeginMessage(transactionId));
			sendQueryEnd();
		}
	}

	public void disconnect()
			throws IOException {
		// Does nothing when the socket is not connected. The state changes later, through the
		// server's "disconnect" reply or the socket callbacks.
		if (isConnected()) {
			sendDisconnect();
		}
	}

	/**
	 * audio chunk to be sent to server
	 * @param audio
	 * @param lastTime - flag indicates last time 
	 * @throws IOException
	 */
	public void addAudioToSend (final AudioPacket audio, final boolean lastTime) 
			throws IOException {

		// Audio is accepted only between audio begin and audio end. After the last packet the
		// state is AUDIO_END_SENT, and a new audio query needs the server's query_end first.
		if (getConnectionState() != ConnectionState.AUDIO_START_SENT) {
			throw new IOException("sending audio in wrong state");
		}
		Log.v(TAG, "addAudioToSend " + audio.getLen() + " for " + audioId + " transaction " + transactionId);
		sendAudioData(audio);
		// The final packet is sent before the audio end message, so it counts toward this query's
		// audio.
		if (lastTime) {
			sendAudioTermination();
			if (audioCollector != null) {
				Log.d(TAG, "addAudioToSend final");
			}
		}
	}

	/************************* internal methods **********************/

	/**
	 * send a message to the server as JSON text
	 * @param message
	 * @throws IOException
	 */
	private void sendNuanceMessage(final NuanceMessage message) 
			throws IOException {
		try {
			// Gson writes the fields of the message class and of all its superclasses, so the
			// field names are exactly the protocol keys.
			String finalMessage = new Gson().toJson(message);
			// Messages are never queued: a closed socket throws IOException, and the message is
			// lost.
			if (isConnected()) {
				Log.v(TAG, "sendNuanceMessage " + finalMessage);
				webSocketClient.sendMessage(finalMessage);
			}
			else {
				throw new IOException("webSocketClient not connected in sendNuanceMessage");
			}
		}
		catch (JsonSyntaxException e) {
			String fullError = "sendNuanceMessage bad JSON message " + e.getMessage();
			Log.w(TAG, fullError);
			throw new IOException(fullError);	
		}
		catch (IOException e) {
			Log.w(TAG, "sendNuanceMessage exception " + e.getMessage());
			throw(e);
		}
	}

	/**
	 * send Connect 
	 * @throws IOException
	 */
	private void sendConnect() 
			throws IOException {

		// OPUS gives "audio/opus;rate=16000", and any other codec gives "audio/L16;rate=16000".
		String codecName = (codec == Codecs.OPUS) ? "opus" : "L16";
		String audioContentType = String.format("audio/%s;rate=%d",
				codecName, (16000));
		NuanceMessage message = new NuanceConnectMessage(audioContentType, deviceId, userId);
		sendNuanceMessage(message);
		changeState(ConnectionState.CONNECT_SENT);
	}

	/**
	 * change the Nuance Server's "state" from connected to busy
	 * @throws IOException
	 */
	private void sendQueryBegin (final String command) 
			throws IOException {
		// The command is checked before anything is sent. The two NLU commands need a context tag,
		// NMDP_ASR_CMD does not, and any other command throws.
		switch (command) {
		case "NDSP_ASR_APP_CMD":
		case "NDSP_APP_CMD":
			if (contextTag == null) {
				throw new IOException("missing NLU context " + command);
			}
			break;

		case "NMDP_ASR_CMD":
			// no NLU context required but then w/o server-side NLU 
			Log.v(TAG, "using speech only no NLU");
			break;

		default:
			throw new IOException("invalid command " + command);			
		}
		sendNuanceMessage(new NuanceQueryBeginMessage(transactionId, contextTag, language, 
				command, deviceModel));
	}

	/**
	 * send text 
	 * @param text
	 * @throws IOException
	 */
	private void sendQueryParameter(final String text) 
			throws IOException {
		sendNuanceMessage(new NuanceQueryParameterMessage(transactionId, text));
	}

	private void sendRequestInfoParameter() 
			throws IOException{
		sendNuanceMessage(new NuanceQueryDictionaryParameterMessage(transactionId, "REQUEST_INFO", 
				new NuanceDictionaryProgressive()));
	}

	/**
	 * specify Id which will now be associated with the new audio 
	 * @throws IOException
	 */
	private void sendAudioInfoParameter() 
			throws IOException{

		// Wraps around after 255: 255 becomes 256, which resets it to 1. The check for 0 or below
		// also resets a value that has overflowed.
		if (++audioId > MAX_AUDIO_ID || audioId <= 0) {
			audioId = 1;			
		}
		Log.d(TAG, "sendAudioInfo " + audioId);
		sendNuanceMessage(new NuanceQueryAudioParameterMessage(transactionId, audioId));
	}

	private void sendQueryEnd() 
			throws IOException {
		sendNuanceMessage(new NuanceQueryEndMessage(transactionId));
	}

	/**
	 * start of the audio stream; audio packets follow via addAudioToSend
	 * @throws IOException
	 */
	private void sendAudioBegin() 
			throws IOException{
		NuanceMessage message = new NuanceAudioBeginMessage(transactionId, audioId);
		// The counters are reset before the send, so audio from an earlier query never adds to
		// this one.
		audioBytesSent = 0;
		audioPacketsSent = 0;
		sendNuanceMessage(message);
		changeState(ConnectionState.AUDIO_START_SENT);
		// Cleared after every audio begin, so it holds nothing from an earlier query.
		currentAudioBuffer.clear();
	}

	private void sendAudioData(final byte[] audioData) 
			throws IOException {
		// Wraps raw bytes in an AudioPacket so they take the same checked path as recorded
		// packets.
		sendAudioData(new AudioPacket(audioData));
	}

	/**
	 * send specified audio to server....
	 * @param audio
	 * @throws IOException
	 */
	private void sendAudioData(final AudioPacket audio) 
			throws IOException {
		if (getConnectionState() != ConnectionState.AUDIO_START_SENT) {
			throw new IOException("audio sent in bad state");
		}

		// The debug collector receives every packet before it goes to the server.
		if (audioCollector != null) {
			audioCollector.addAudioPacket(audio);
		}

		// Only the first getLen() bytes are sent, because the packet's array may be longer than
		// the valid audio.
		final byte [] bytes = Arrays.copyOf(audio.getData(), audio.getLen());
		Log.v(TAG, "sendAudioData (" + bytes.length + ") " + audioPacketsSent);
		// Audio goes out as binary frames, while every control message goes out as JSON text.
		webSocketClient.sendMessage(bytes);
		audioBytesSent += bytes.length;
		audioPacketsSent++;
	}

	/**
	 * send the message which tells the server audio is finished
	 * @throws IOException
	 */
	private void sendAudioTermination() 
			throws IOException{
		NuanceMessage message = new NuanceAudioEndMessage(transactionId, audioId);
		sendNuanceMessage(message);
		// The state changes after the end message is sent, so a send failure leaves
		// AUDIO_START_SENT in place.
		changeState(ConnectionState.AUDIO_END_SENT);
		Log.d(TAG, "sendAudioTermination " + audioId + " transaction " + transactionId 
				+ " after " + audioPacketsSent + " packets");
		// Fewer than 100 bytes is only logged, and the query still stands.
		if (audioBytesSent < 100) {
			Log.w(TAG, "Made request without much audio " + audioBytesSent);
		}
		audioBytesSent = 0;
		audioPacketsSent = 0;
	}

	private void sendDisconnect() 
			throws IOException{
		// Does not change the state itself.
		sendNuanceMessage(new NuanceDisconnectMessage(transactionId));
	}

	private final WebSocketClient.Listener mWebSocketClientListener = new WebSocketClient.Listener() {
		/**
		 * Called when the WebSocket is opened.
		 */
		@Override
		public void onOpen() {
			Log.d(TAG, "opened WebSocket");
		}

		@Override 
		public void onConnected() {
			Log.d(TAG, "connected to WebSocket");
			// Entering WEB_SOCKET_READY triggers the connect message inside changeState.
			changeState(ConnectionState.WEB_SOCKET_READY);
		}

		/**
		 * Called when the WebSocket is disconnected.
		 */
		@Override
		public void onDisconnected() {
			resendConnectMessage = true;
			// STOPPED is reported to the listener unless ignoreDisconnectMessage is set; the state
			// change happens either way.
			changeState(ConnectionState.NOT_CONNECTED);
			if (!ignoreDisconnectMessage) {
				Log.d(TAG, "disconnected from WebSocket");
				recognizerListener.onEvent(Events.STOPPED, "disconnected");
			}
		}

		/**
		 * Called when a message is received.
		 */
		@Override
		public void onMessage(String message) {
			// Every text frame reaches the listener before it is parsed, including ones that later
			// fail to parse.
			recognizerListener.onEvent(Events.MESSAGE_RECEIVED, message);
			try {
				NuanceResponseMessage response = new Gson().fromJson(message, NuanceResponseMessage.class);
				switch (response.message) {
				case "connected":
					Log.d(TAG, "Connected [session id = " + response.session_id + "]");
					resendConnectMessage = false;
					// Entering CONNECT_RECEIVED also sends any pending text query.
					changeState(ConnectionState.CONNECT_RECEIVED);
					break;

				case "query_end":
					Log.d(TAG, "Query ended");
					// The state changes first, so a listener that handles STOPPED by starting a
					// new query finds the connection ready.
					changeState(ConnectionState.QUERY_ENDED);
					recognizerListener.onEvent(Events.STOPPED,"query_end"); // event is last...	
					break;

				case "query_error":
					Log.d(TAG, "Query Error: " + response.reason);
					changeState(ConnectionState.QUERY_ENDED);
					recognizerListener.onEvent(Events.STOPPED,"query_error"); // event is last...	
					break;

				case "disconnect":
					Log.d(TAG, "Disconnected: " + response.reason);
					// DISCONNECT_RECEIVED is not one of the ready states, so new queries are
					// refused until a reconnect or reset.
					changeState(ConnectionState.DISCONNECT_RECEIVED);
					resendConnectMessage = true;
					break;

				case "query_response":
					// Results need no handling here; the listener already received the raw message
					// as MESSAGE_RECEIVED.
					break;

				default:
					Log.w(TAG, "Unexpected message: " + response.message + " " + message);
					break;
				}
			} 
			catch (JsonSyntaxException e) {
				Log.w(TAG, "Error in received message " + e.getMessage());
			}
		}

		@Override
		public void onMessage(byte[] data) {
			// server should never send to client except as JSON text protocol
			recognizerListener.onEvent(Events.ERROR,"received binary data");
		}

		/**
		 * Called when the WebSocket is closed.
		 */
		@Override
		public void onClose() {
			// Unlike onDisconnected, this changes no state and sends no listener event.
			resendConnectMessage = true;
			Log.d(TAG, "WebSocket closed");
		}

		@Override
		public void onError(String reason) {
			Log.w(TAG, "error from webSocket " + reason);
			// Socket errors are passed on as ERROR without changing connectionState.
			recognizerListener.onEvent(Events.ERROR, reason);
		}
	};	
}

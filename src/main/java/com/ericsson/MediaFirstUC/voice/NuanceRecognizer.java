package com.ericsson.MediaFirstUC.voice;

import android.content.Context;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.CircularQueue;

import java.io.IOException;
import java.util.List;

/**
 * 
 * Nuance cloud based recognizer. 
 * 
 */
public class NuanceRecognizer extends BaseRecognizer implements IConcept
{
	private final String TAG="NuanceVoiceRecognizer";
    private static final AudioRecorder.Codecs codec = AudioRecorder.Codecs.OPUS;  // chose OPUS or PCM here

    private static final boolean AUDIO_DEBUG=false;
    
    private static final String TASK_TEXT="text";
    private static final String TASK_VOICE="voice";
    private static final String TASK_CONCEPT="concept";
    private static final String TASK_DELETE="delete";
    private static final String TASK_CONCEPT_ADD="concept_add";
    private static final String TASK_CONCEPT_REMOVE="concept_remove";
    
	private NuanceConnection nuanceConnection; 
	private List<NuanceConceptItem> conceptData;


    private boolean audioBufferSent; 

    
	public NuanceRecognizer () {
	}

	/**
	 * Puts the recognizer into a ready state (e.g. opening the audio recorder).
	 * After initRecognition has been called, beginListening and beginTextRecognition 
	 * can be called
	 * @param listener interface for processing recognition status events
	 * @throws UnsupportedOperationException
	 */
	@Override
	synchronized public void initRecognition(Options options, Listener listener, Context context) throws IllegalArgumentException, UnsupportedOperationException
	{
    	super.initRecognition(options, listener, context);
    			
		if (nuanceConnection == null)
		{
			nuanceConnection=new NuanceConnection();
		}
		else
		{
			Log.d(TAG,"nuanceConnection (Nuance) is already created, reusing");
		}
		
		NuanceConnection.Options nuanceOptions = new NuanceConnection.Options();
		
		nuanceOptions.setCaptureAudioForDebug(false); 
		
		nuanceOptions.setContextTag(options.contextTag);
		nuanceOptions.setDeviceId(options.deviceId);
		nuanceOptions.setDeviceModel(options.deviceModel);
		nuanceOptions.setLanguage(options.language);
		nuanceOptions.setProgressiveResults(options.progressiveResults);
		nuanceOptions.setSampleRateHz(this.getSampleRateHz());
		nuanceOptions.setTransactionId(options.transactionId);
		nuanceOptions.setUserId(options.userId);
		
		// Let Nuance Connection manage the Audio Recorder
		nuanceConnection.initialize(nuanceOptions, codec, listener);
		audioCollector=nuanceConnection.getAudioCollector();
	}
	
	/**
	 * Sends text to backend to be converted to intent
	 * @param text text to be converted to intent
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void beginTextRecognition(String text) throws IOException, UnsupportedOperationException
	{
		if (this.getMode() != Mode.TextNLU || this.getActiveTask() != null)
			throw new UnsupportedOperationException("Text with incorrect mode");

		setActiveTask(TASK_TEXT);
		// Text is accepted only in TextNLU mode and only when no other task is active.
		startTask(TASK_TEXT, text, Integer.toString(responseTimeout));
		return;
	}

	/**
	 * Sends update of client data to the backend. NuanceConceptData contains the data
	 * @param clientData String containing clientData
	 * @throws java.io.IOException
	 * @throws java.lang.IllegalArgumentException
	 * @throws java.lang.UnsupportedOperationException
	 *
	 */
	@Override
	public void beginConceptUpload(String clientData, List<NuanceConceptItem> conceptData) throws IllegalArgumentException, IOException, UnsupportedOperationException
	{
		if (getActiveTask() != null || getMode() != Mode.ConceptUpload)
			throw new UnsupportedOperationException("listening with incorrect mode");

		// Kept in a field because processExtraTask only receives strings, and startConceptUpload
		// reads the item list from here later.
		this.conceptData = conceptData;
		
		Log.d(TAG, "beginConceptUpload " + this.getMode().toString());
		setActiveTask(TASK_CONCEPT);
		startTask(TASK_CONCEPT, clientData, Integer.toString(responseTimeout));
	}
	
	/**
	 * Sends delete of userdata to the backend.
	 * @throws java.io.IOException
	 * @throws java.lang.IllegalArgumentException
	 * @throws java.lang.UnsupportedOperationException
	 *
	 */
	@Override
	public void beginDeleteUserConceptData() throws IllegalArgumentException, IOException, UnsupportedOperationException
	{
		if (getActiveTask() != null || getMode() != Mode.ConceptDelete)
			throw new UnsupportedOperationException("listening with incorrect mode");

		Log.d(TAG, "beginConceptUpload " + this.getMode().toString());
		setActiveTask(TASK_DELETE);
		startTask(TASK_DELETE, null, Integer.toString(responseTimeout));
	}
	
	/**
	 * Sends update of client data to the backend. NuanceConceptData contains the data
	 * @param clientData String containing clientData
	 * @throws java.io.IOException
	 * @throws java.lang.IllegalArgumentException
	 * @throws java.lang.UnsupportedOperationException
	 *
	 */
	@Override
	public void beginConceptAdd(String clientData, NuanceConceptItem conceptData) throws IllegalArgumentException, IOException, UnsupportedOperationException
	{
		if (getActiveTask() != null || getMode() != Mode.ConceptAddItem)
			throw new UnsupportedOperationException("listening with incorrect mode");

		Log.d(TAG, "beginConceptAdd " + this.getMode().toString());
		setActiveTask(TASK_CONCEPT_ADD);
		// Literal and value are passed as separate strings and rebuilt into a NuanceConceptItem in
		// processExtraTask; a null conceptData throws NullPointerException here.
		startTask(TASK_CONCEPT_ADD, clientData, Integer.toString(responseTimeout), conceptData.literal, conceptData.value);
	}

	/**
	 * Sends update of client data to the backend. NuanceConceptData contains the data
	 * @param clientData String containing clientData
	 * @throws java.io.IOException
	 * @throws java.lang.IllegalArgumentException
	 * @throws java.lang.UnsupportedOperationException
	 *
	 */
	@Override
	public void beginConceptRemove(String clientData, String value) throws IllegalArgumentException, IOException, UnsupportedOperationException
	{
		if (getActiveTask() != null || getMode() != Mode.ConcepRemoveItem)
			throw new UnsupportedOperationException("listening with incorrect mode");

		Log.d(TAG, "beginConceptRemove " + this.getMode().toString());
		setActiveTask(TASK_CONCEPT_REMOVE);
		startTask(TASK_CONCEPT_REMOVE, clientData, Integer.toString(responseTimeout), value);
	}

	/**
	 * Opens connection to backend.
	 * @throws java.io.IOException
	 */
	@Override
	public void startListeningExtra() throws IOException, UnsupportedOperationException
	{
        if (nuanceConnection != null)
        {
            nuanceConnection.connectToServer(uri);
            audioBufferSent = false;  // init this flag which is used in addRecordedAudio
            // The extra 500 ms is granted only when the connection is not yet up after
            // connectToServer returns; otherwise no extra time is added.
            setAdditionalTimeForConnectingMilliseconds(nuanceConnection.isConnected()?0:500);
        }
        else
        {
			throw new UnsupportedOperationException("no connection");
        }
	}

	@Override
	public void processExtraTask(String...taskParameters) throws IOException 
	{
		if(taskParameters!=null && taskParameters.length>=1)
		{
			String task=taskParameters[0];
			// Reading index 1 needs at least two parameters; a single-element array passes the
			// length check above and then throws ArrayIndexOutOfBoundsException here.
			String parameter=taskParameters[1];
			switch(task)
			{
			case TASK_TEXT:
				startText(parameter);
				break;
			// Voice audio is streamed from addRecordedAudio, so the voice task needs no work here.
			case TASK_VOICE:
				Log.d(TAG,task+ " task already handled");
				break;
			case TASK_CONCEPT:
				startConceptUpload(parameter);
				break;
			case TASK_DELETE:
				startDeleteUserData();
				break;
			case TASK_CONCEPT_ADD:
				// The add task carries five parameters: task, client data, timeout, then literal
				// at index 3 and value at index 4, matching the order built in beginConceptAdd.
				if (taskParameters.length == 5)
				{
					NuanceConceptItem conceptItem = new NuanceConceptItem(taskParameters[3], taskParameters [4]); 
					startAddConceptValue(parameter, conceptItem);
				}
				else 
				{
					throw new IllegalArgumentException("missing parameters to RecognizerTask");
				}
				break;
			case TASK_CONCEPT_REMOVE:
				// The remove task carries four parameters with the value at index 3, matching the
				// order built in beginConceptRemove.
				if (taskParameters.length == 4)
				{
					String value = taskParameters[3]; 
					startRemoveConceptValue(parameter, value);
				}
				else 
				{
					throw new IllegalArgumentException("missing parameters to RecognizerTask");
				}
				break;
			default:
				throw new IllegalArgumentException("unknown task "+ task);
			}
		}
		else
		{
			throw new IllegalArgumentException("missing parameters to RecognizerTask");
		}
	}
	
	private void startText(String text) throws IOException, IllegalArgumentException, UnsupportedOperationException
	{
		if (text == null)
			throw new UnsupportedOperationException("no text in beginTextRecognition");
		nuanceConnection.connectToServer(uri);
		nuanceConnection.startTextQuery(text);
	}

	
	private void startConceptUpload(String conceptData) throws IOException, IllegalArgumentException, UnsupportedOperationException
	{
		nuanceConnection.connectToServer(uri);
		nuanceConnection.sendConceptData(conceptData, this.conceptData);
	}
	
	private void startDeleteUserData() throws IOException, IllegalArgumentException, UnsupportedOperationException
	{
		nuanceConnection.connectToServer(uri);
		nuanceConnection.sendDeleteUserData();
	}

	private void startAddConceptValue(String clientData, NuanceConceptItem conceptData) throws IOException, IllegalArgumentException, UnsupportedOperationException
	{
		nuanceConnection.connectToServer(uri);
		nuanceConnection.sendAddConceptValue(clientData, conceptData);
	}

	private void startRemoveConceptValue(String clientData, String value) throws IOException, IllegalArgumentException, UnsupportedOperationException
	{
		nuanceConnection.connectToServer(uri);
		nuanceConnection.sendRemoveConceptValue(clientData, value);
	}

	@Override
	protected void addRecordedAudio(AudioRecorder.AudioPacket audioPacket) 
	{
		
		// Logic to decide when to call Nuance
		//  accumulate leading silence until speech is detected 
		//  accumulate further if speech has not been confirmed yet
		//  buffer audio while connecting
		//  send accumulated audio upon entering AUDIO_START_SENT state
		//  send audio once in AUDIO_START_SENT state
		//  but terminate send once end of speech is detected
		//  but ignore audio packets if a termination has already been sent (belt and braces)
		
		if (initialSpeechDetected == false)
		{
			// still accumulating leading silence
			leadingSilenceCQ.add(audioPacket);
		}
		else if (startOfSpeechConfirmed == false)
		{
			// can only check for end of speech once start has been confirmed
			Log.v(TAG,"buffering audio before speech confirmed");
			// When the queue is already full, the add below overwrites the oldest speech packet,
			// so the start of the utterance is lost.
			if(leadingSpeechCQ.count()==leadingSpeechCQ.maximumSize())
				Log.w(TAG,"leadingSpeechCQ wrapped");
			leadingSpeechCQ.add(audioPacket);
		}
		// once this recording's audio went out, only the open audio stream takes more: a query
		// that has ended (the answer can come before the last packets) is not begun again
		else if (nuanceConnection.getConnectionState() == ConnectionState.AUDIO_END_SENT
				|| audioBufferSent && nuanceConnection.getConnectionState() != ConnectionState.AUDIO_START_SENT)
		{
            Log.w(TAG, "ignoring audio after termination");
		}
		else if (endOfSpeechDetected == false && nuanceConnection.isConnected() == false || nuanceConnection.getConnectionState() == ConnectionState.WEB_SOCKET_READY)
		{
			// still haven't got connected to server
			Log.v(TAG,"buffering audio while disconnected");
			leadingSpeechCQ.add(audioPacket);
		}
		else
		{
			// speech has been confirmed and there's no termination audio yet sent
			switch(nuanceConnection.getConnectionState())
			{
			// These states fall through into AUDIO_START_SENT after sending the commands; only a
			// failed send returns early.
			case CONNECT_RECEIVED:
			case QUERY_ENDED:
			case RESET_NEEDED:
				// Nuance asking for a new query
				try
				{
					String task_command=null;
					
		            // The command chosen depends on the mode; any other mode reports an error and
		            // drops this packet.
		            if (getMode() == Mode.SpeechNLU)
		            	task_command="NDSP_ASR_APP_CMD";
		            else if (getMode() == Mode.SpeechText)
		            	task_command="NMDP_ASR_CMD";
					else 
						throw new IOException("mode not set for audio");
					
		            Log.d(TAG, "sendCommands from state " + this.nuanceConnection.getConnectionState());
					this.nuanceConnection.sendCommands(task_command,null);
				}
				catch(IOException e)
				{
					String message="exception in sendCommands "+e.getMessage();
					Log.w(TAG,message);
					this.recognizerListener.onEvent(Events.ERROR, message);
					return;
				}
			case AUDIO_START_SENT:
				// Nuance ready to receive new audio
				break;
			default:
				Log.d(TAG,"addRecordedAudio when state is "+ nuanceConnection.getConnectionState());
				break;
			}	
			// If we're ready to send audio to the server then do so:
			if(nuanceConnection.getConnectionState() == ConnectionState.AUDIO_START_SENT)
			{
				try
				{
					// The buffered audio is flushed only once per listening session;
					// startListeningExtra clears this flag.
					if (!audioBufferSent)
					{
						audioBufferSent = true;
						Log.d(TAG, "sending accumulated audio");

						// leave the last 8 buffers
						int skipCount = leadingSilenceCQ.count() - 8;
						sendAudioCQ(leadingSilenceCQ, skipCount);
						Log.d(TAG, "sent leading silence");
						
						sendAudioCQ(leadingSpeechCQ, 0);
						Log.d(TAG, "sent leading speech");
							
					}
					// add end of speech now
					nuanceConnection.addAudioToSend(audioPacket, endOfSpeechDetected);
				}
				catch(IOException e)
				{
					// After a send failure both queues are emptied and the flag is cleared, so a
					// retry does not resend stale audio.
					audioBufferSent = false;
					leadingSpeechCQ.clear();
					leadingSilenceCQ.clear();

					this.recognizerListener.onEvent(Events.ERROR, "error sending audio "+ e.getMessage());
				}
			}
			else
			{
				Log.d(TAG,"buffering audio while state "+ nuanceConnection.getConnectionState());
				// Audio arriving in other states is held until AUDIO_START_SENT is reached and the
				// buffer is flushed.
				leadingSpeechCQ.add(audioPacket);
			}
		}
	}

	/**
	 * Drains the whole queue; the first skipCount packets are dropped rather than sent, so the
	 * queue is always empty afterwards.
	 */
	private void sendAudioCQ(CircularQueue<AudioRecorder.AudioPacket> cq, int skipCount) throws IOException
	{
		// send the remaining content
		int skip = skipCount;
		int sent = 0, packets = 0;
		while (!cq.isEmpty())
		{
			AudioRecorder.AudioPacket audio = cq.remove();
			if(skip-- <= 0)
			{
				nuanceConnection.addAudioToSend(audio, false);
				sent+=audio.getLen();
				packets++;
			}
		}
		Log.d(TAG, "sent: " + sent + " bytes " + packets + " packets ");
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
	}
}

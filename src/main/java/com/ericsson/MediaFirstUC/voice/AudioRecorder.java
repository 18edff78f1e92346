/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM and hands each read buffer to a listener.
 * The constructor only checks the codec and listener; initialize opens the AudioRecord;
 * startListening marks the object as recording and submits it to a shared single-thread executor.
 * The run loop reads buffers until stopListening, the optional timeout or a failed read ends it.
 * atomIsRecording and _stopRequested coordinate the calling thread, the Timer thread and the
 * executor thread. A run that recorded releases the AudioRecord and sets it to null, so initialize
 * is needed again before the next startListening.
 */
package com.ericsson.MediaFirstUC.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorder implements Runnable
{
	public enum Codecs 	{PCM,OPUS};

	/**
	 * When true, initialize creates an AudioCollector that keeps every packet read, and run clears
	 * it at the end.
	 */
	private static final boolean DEBUG_AUDIO	=false; //collect packets of audio and then send them off for logging and playback
	private static final boolean DO_AUDIO_PLAYBACK=false; // playback of audio in queue ( or current ) DEBUG_AUDIO must be on
	private static final String TAG = "VoiceAudioRecorder";
	private int sampleRate;

	private static final int AUDIO_FORMAT			= AudioFormat.ENCODING_PCM_16BIT;
	private static final int CHANNEL_CONFIG			= AudioFormat.CHANNEL_IN_MONO;
	private static final int DEFAULT_SAMPLE_RATE	= 16000;
	/**
	 * Each read buffer is ten times the minimum size AudioRecord reports for the chosen format.
	 */
	private static final int BUFFER_MULTIPLIER 		= 10;
	private static final int MAX_THREADS			= 1;
	private static final int MIN_THREADS			= 1;	
	/**
	 * With one thread, an unlimited keep-alive and an unbounded queue, every run from every
	 * instance executes one after another on the same thread; a second startListening waits behind
	 * a capture still in progress.
	 */
	private static final long KEEP_ALIVE_TIME		= Long.MAX_VALUE;
	private static final TimeUnit KEEP_ALIVE_UNIT	= TimeUnit.NANOSECONDS;
	private static BlockingDeque<Runnable> recorderQueue = new LinkedBlockingDeque<Runnable>();
	private static ThreadPoolExecutor audioRecorderExecutor = new ThreadPoolExecutor(MIN_THREADS,MAX_THREADS,KEEP_ALIVE_TIME,KEEP_ALIVE_UNIT,recorderQueue);
	/////////////////////////////////////////
    private volatile boolean _stopRequested	=false;
    /**
     * True from a successful startListening until releaseRecorder runs at the end of the capture.
     */
    private final AtomicBoolean atomIsRecording			= new AtomicBoolean(false);
	private int	audioBufferSize;
	private AudioRecord recorder;
	private byte[] buffer;
	private Listener recorderListener;
	private Codecs codec;
	private Timer	 recordingTimer;
	private long	 recordingTimeout;
	/**
	 * Set by the timer task and passed to onRecordingStopped, so the listener can tell a timeout
	 * from another stop.
	 */
	private boolean  recordingTimedOut;
	private AudioCollector collector;

	public interface Listener extends AudioRecord.OnRecordPositionUpdateListener
	{
		public void onRecord(AudioPacket data,Codecs codec);		
		public void onRecordingStarted();
		public void onRecordingStopped(boolean timedout);
		public void onRecordingError(String msg);
	}

	public boolean isRecording()
	{
		return atomIsRecording.get();
	}

	/**
	 * Releases any recorder from an earlier call before opening a new one, and throws if no usable
	 * AudioRecord could be created.
	 */
	public synchronized void initialize(int deviceId) throws UnsupportedOperationException
	{
		InputDevice id = InputDevice.getDevice(deviceId);
		Log.d(TAG,"AudioRecorder " + codec + " from " + (id != null ? id.getName() : ""));
		//if there are any other recorders
		if(recorder != null)
			recorder.release();
		
		recorder  = initializeRecorder();

		if(recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED)
		{
			if(DEBUG_AUDIO)
			{
				collector = new AudioCollector(getSampleRate(),codec);
			}
		}
		else		
			throw new UnsupportedOperationException("failed to initialized recorder");
	}
	public int getSampleRate()
	{
		return sampleRate;
	}
	public int getAudioFormat()
	{
		return AudioFormat.ENCODING_PCM_16BIT;
	}
	public int getChannelConfig()
	{
		return AudioFormat.CHANNEL_IN_MONO;
	}

	/**
	 * Only validates and stores its arguments; no AudioRecord exists until initialize is called.
	 */
	public AudioRecorder(Codecs codec,Listener listener) throws IllegalArgumentException,UnsupportedOperationException
	{
		if(codec == null)
		{
			Log.d(TAG,"Error: Null codec provided to AudioRecorder");
			throw new IllegalArgumentException("codec");
		}
		if(listener == null)
		{
			Log.d(TAG,"ERROR: Null listener provided to AudioRecorder!");
			throw new IllegalArgumentException("listener");
		}
		recorderListener= listener;
		this.codec = codec;
		if(this.codec == Codecs.PCM)
		{
			Log.d(TAG,"PCM 16-bit  " + sampleRate);
		}
		else if (this.codec == Codecs.OPUS) 
		{
			
		}
		else throw new IllegalArgumentException("codec");
	}
	
	/**
	 * Loops over channel configs, then formats, then rates. Only mono, 16-bit, 16000 Hz passes the
	 * checks, which is the first combination tried, so later combinations are each created and
	 * released. Throws if the last combination tried was rejected.
	 */
	private AudioRecord initializeRecorder() throws IllegalArgumentException
	{
		AudioRecord sampler=null;
		int audioSource		= MediaRecorder.AudioSource.VOICE_RECOGNITION;
		sampleRate=DEFAULT_SAMPLE_RATE;

		int sampleRates[]	= { 16000, 8000, 44100, 22000, 48000 };
		short channelConfigs[]= { (short)AudioFormat.CHANNEL_IN_MONO, (short)AudioFormat.CHANNEL_IN_STEREO };
		short audioFormats[]= { (short)AudioFormat.ENCODING_PCM_16BIT, (short)AudioFormat.ENCODING_PCM_8BIT };
		short channelConfig ;
		short audioFormat;
		boolean  samplerBad=false;
		loopexit:
			for(short config : channelConfigs)
				for( short fmt : audioFormats)
					for ( int samplingRate : sampleRates)
					{
						samplerBad=false;
						// getMinBufferSize returns a negative error code, and the code stays
						// negative after multiplying by ten, so the < 0 test catches it. The
						// fallback is sampleRate, which is 16000 bytes at this point.
						audioBufferSize= BUFFER_MULTIPLIER * AudioRecord.getMinBufferSize(samplingRate, config, fmt);
						if(audioBufferSize == AudioRecord.ERROR_BAD_VALUE || audioBufferSize < 0)
						{
							Log.e(TAG,"failed to AudioRecord.getMinBufferSize ");
							audioBufferSize = sampleRate;
						}

						sampler = new AudioRecord(audioSource, samplingRate, config, fmt, audioBufferSize);

						if(sampler.getState() != AudioRecord.STATE_INITIALIZED)
						{
							Log.d(TAG,"AudioRecorder is not supported at " + sampler.getState() + " at " + samplingRate + " " + config + " " + fmt );
							samplerBad=true;
						}

						if( ! samplerBad && samplingRate != DEFAULT_SAMPLE_RATE)
						{
							Log.e(TAG,"don't support channel config " + samplingRate);
							samplerBad=true;
						}
						if( ! samplerBad && config != AudioFormat.CHANNEL_IN_MONO)
						{
							Log.e(TAG,"don't support channel config " + config);
							samplerBad=true;
						}
						if(!samplerBad && fmt != AudioFormat.ENCODING_PCM_16BIT)
						{
							Log.e(TAG,"don't support audio format " + fmt);
							samplerBad=true;

						}
						if(!samplerBad)
						{
							channelConfig	= config;
							audioFormat		= fmt;
							sampleRate = samplingRate;
							Log.d(TAG,"Audio recording at " + sampleRate + " " + channelConfig + " " + audioFormat + " buffer is " + audioBufferSize);
							// Sized once here and reused for every read in run.
							buffer = new byte[audioBufferSize];
							break loopexit;
						}
						else
							sampler.release();
					}
			
		if(samplerBad)
			throw new UnsupportedOperationException("failed to open audio recorder");
		return sampler;
	}

	/**
	 * Runs on the executor thread submitted by startListening; release and timer cleanup happen on
	 * every path through it.
	 */
	public void run()
	{
	
		if (!isRecording())
		{
			recorderListener.onRecordingError("AudioRecord is not properly initialized");	
		}
		else
		{
			try
			{
				int pkt = 0;
				Log.v(TAG, "AudioRecorder is initialized");			
				// A fresh recorder is stopped, so recording starts here; the timer starts only
				// afterwards, so its countdown covers actual capture.
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
				{
					recorder.startRecording();	
				}
				
				if( isRecording() )
				{
					Log.d(TAG,"AudioRecorder has started recording...");
					recorderListener.onRecordingStarted();	
					startRecordingTimer();

					boolean haveDataToPassToRecognizer=false;
					
					// The loop ends on a stop request, a failed or empty read, or the recorder
					// leaving the recording state.
					while (isRecording() && !haveDataToPassToRecognizer && !_stopRequested)
					{
						if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
						{
							int data_read = recorder.read(buffer, 0,buffer.length);

							if (data_read > 0)
							{
								// AudioPacket copies the buffer, so the next read into the reused
								// buffer does not change packets already handed to the listener.
								byte[] payload = buffer;
								AudioPacket data = new AudioPacket(payload);
								
								if(collector != null)
								{
									collector.addAudioPacket(data);
								}
								pkt++;
								Log.d(TAG,"Passing data to recognizer [count "+  pkt + "]");
								recorderListener.onRecord(data,codec);									
							}
							else
							{
								recorderListener.onRecordingError("read failed");
								haveDataToPassToRecognizer=true;
							}
						}
						else
						{
							haveDataToPassToRecognizer=true;
						}
					}						
					recorderListener.onRecordingStopped(recordingTimedOut);
				}		
			}
			
			catch(IllegalStateException e)
			{
				// startRecording throws IllegalStateException when the recorder is not properly
				// initialized.
				recorderListener.onRecordingError("failed to start recording " + e.getMessage());
			}
		} 
		releaseRecorder();
		clearTimer();	
		
		if(DEBUG_AUDIO && DO_AUDIO_PLAYBACK)
			collector.playback();
		if(DEBUG_AUDIO)
			collector.clear();
		Log.d(TAG,"AudioRecorder run completed");		
	}	


	/**
	 * Acts only while recording. It clears the stop flag so the next run is not ended at once,
	 * stops capture only if the recorder is actually recording, then releases the recorder and
	 * drops the reference.
	 */
	private synchronized void releaseRecorder()
	{
		if(isRecording() )
		{
			_stopRequested=false;
			if(recorder != null)
			{
				Log.d(TAG,"releaseRecorder state " + recorder.getState());
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
				{
					if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING )
					{
						Log.v(TAG, "AudioRecorder cannot be stopped state is " + recorder.getRecordingState());
					}
					else 
					{
						recorder.stop();
					}
				}
				recorder.release();
				recorder=null;
		
			}
			atomIsRecording.set(false);				
		}
	}
	
	/**
	 * Cancelling ends the Timer thread. Setting the field to null lets startListening or
	 * resetRecordingTimer create a new Timer.
	 */
	private void clearTimer()
	{
		if(recordingTimer != null)
		{
			recordingTimer.cancel();
			recordingTimer.purge();
			recordingTimer=null;
		}		
	}
	/**
	 * Runs on the Timer thread: it records the timeout and requests a stop the same way a caller
	 * would.
	 */
	private class AudioRecorderTask extends TimerTask
	{
		public void run() 
		{	
			Log.d(TAG,"Recording timer expired! " + scheduledExecutionTime());
			recordingTimedOut = true;
			stopListening();
		}
	}
	/**
	 * A Timer exists only if startListening received a positive timeout in milliseconds.
	 */
	private void startRecordingTimer()
	{
		if(recordingTimer != null && recordingTimeout > 0)
			recordingTimer.schedule(new AudioRecorderTask(), recordingTimeout);		

	}
	/**
	 * Clears any old timer before the already-recording check, so a repeated call during capture
	 * cancels the running timeout. Otherwise it prepares the timer and listener, sets the
	 * recording flag only from the stopped state, and submits this object to the executor.
	 */
	public synchronized void startListening(long recordingTimeout)
	{
		clearTimer();
		this.recordingTimeout = recordingTimeout;
		recordingTimedOut	  = false;
		if (isRecording())
		{
			return;
		}
		else
		{
			if(recordingTimeout > 0)
				recordingTimer = new Timer();
			
			if(recorder != null)
			{
				//set update intervals
				recorder.setNotificationMarkerPosition(10000);
				recorder.setPositionNotificationPeriod(1000);
				recorder.setRecordPositionUpdateListener(recorderListener);

				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
				{
					atomIsRecording.set(true);
				}
				else
				{
					Log.e(TAG,"bad recorder state " + recorder.getRecordingState());
				}
			}		
			else
			{
				Log.e(TAG,"startListening no  recorder");
			}
		}
		
		if(isRecording())
		{
			try
			{
				Log.v(TAG, "Start AudioRecorder thread with priority: 8");
				audioRecorderExecutor.execute(this);			
			}
			catch (java.lang.IllegalThreadStateException e)
			{
				Log.e(TAG,"startListening start failed " + e);			
			} 
		}
		else
		{
			Log.e(TAG,"failed to start recorder thread");
		}
	}
	/**
	 * A zero argument keeps the previous timeout, e.g. after startListening(5000),
	 * resetRecordingTimer(0) restarts a 5000 ms countdown. A fresh Timer is scheduled at once,
	 * whether or not capture is running.
	 */
	public synchronized void resetRecordingTimer(long timeMsec) {		
		recordingTimeout = (timeMsec == 0 ? recordingTimeout : timeMsec);
		Log.d(TAG,"Resetting recording timer " +recordingTimeout);

		clearTimer();
		if(recordingTimeout > 0)
		{
			recordingTimer = new Timer();
			recordingTimer.schedule(new AudioRecorderTask(), recordingTimeout);
		}
	}

	/**
	 * Only sets the flag, so capture ends once the current read returns. It is synchronized
	 * because the Timer thread calls it too.
	 */
	public synchronized void stopListening()
	{
		clearTimer();
		if (isRecording())
		{
			Log.d(TAG, "AudioRecorder is being stopped");
			_stopRequested = true;
		}
	}		

	/**
	 * Holds its own copy of audio bytes so callers may reuse their source buffer.
	 */
	public static class AudioPacket 
	{
		protected byte[]data;
		public AudioPacket(byte[] buf)
		{
			this(buf,0,buf.length);
		}
		public AudioPacket(byte[] buf,int len)
		{
			this(buf,0,len);
		}
		public AudioPacket(byte[] buf,int start,int len)
		{
			// Copies len bytes starting at start; System.arraycopy throws if that range runs past
			// the end of buf.
			data= new byte[len];
			System.arraycopy(buf, start, data, 0, len);
		}
		
		public byte[] getData()
		{
			return data;
		}	
		public int getLen()
		{
			return data.length;
		}
	}
	/**
	 * Keeps packets in memory with running byte and sample totals so a capture can be logged and
	 * played back through AudioTrack.
	 */
	public static class AudioCollector
	{
		ArrayList<AudioPacket> packets = new ArrayList<AudioPacket>();
		private int sampleRate	= DEFAULT_SAMPLE_RATE;
		private int sampleCount	;
		private int byteCount	;

		private int channelFormat	=AudioFormat.CHANNEL_OUT_MONO;
		private int encoding		=AudioFormat.ENCODING_PCM_16BIT;
		private int bytesPerSample	=2;
		private Codecs codec;

		AudioCollector(int sampleRate,Codecs codec) throws IllegalArgumentException
		{
			// Rates outside 8000 to 48000 Hz are rejected.
			if(sampleRate < 8000 ||  sampleRate > 48000 )
				throw new IllegalArgumentException("codec not supported for playback");
			this.codec		= codec;
			this.sampleRate	= sampleRate;
			bytesPerSample	= 2; //for PCM 16 bit only!
		}

		public void addAudioPacket(AudioPacket pkt)
		{
			packets.add(pkt);
			byteCount += pkt.getLen();
			// With two bytes per sample, a 3200-byte packet adds 1600 samples, which is 0.1 s at
			// 16000 Hz.
			sampleCount += pkt.getLen()/bytesPerSample;
		}
		public void clear()
		{
			packets.clear();
			sampleCount	= 0 ;
			byteCount	= 0;
		}
		public void stats()
		{
			float secondsRecorded = sampleCount / (float)sampleRate;
			Log.d(TAG, "audio packets " + packets.size() + " packets for " + sampleCount + " samples " + secondsRecorded + " secs" + byteCount + " bytes");			
		}
		public Codecs getCodec()
		{
			return codec;
		}
		public int getSampleRate()
		{
			return sampleRate;
		}
		public AudioPacket[] getPackets()
		{
			AudioPacket[] pkts= new AudioPacket[packets.size()];
			return packets.toArray(pkts);
		}
		public void playback() throws UnsupportedOperationException
		{
			stats();
			// Only PCM packets can be written straight to AudioTrack.
			if(codec == Codecs.OPUS)
				throw new UnsupportedOperationException("codec not supported for playback");			
			if(!packets.isEmpty() && sampleCount > 0)
			{			
				int bufferSz= AudioTrack.getMinBufferSize(sampleRate, channelFormat, encoding);
				// The fallback is one second of 16-bit mono audio, e.g. 32000 bytes at 16000 Hz.
				if(bufferSz == AudioTrack.ERROR || bufferSz == AudioTrack.ERROR_BAD_VALUE)
					bufferSz= sampleRate * 2;  		
				try
				{	
					AudioTrack audio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelFormat, encoding, bufferSz, AudioTrack.MODE_STREAM);
					audio.play();		
					for(AudioPacket pk : packets)
					{
						if(pk.getLen() == 0)
						{
							Log.e(TAG,"empty packet in audio");						
						}
						else
						{
							int written= 0, offset=0,len=pk.getLen();
							// AudioTrack.write can accept fewer bytes than offered, so the loop
							// advances offset and shrinks len until the whole packet has been
							// written.
							do
							{
								int w = audio.write(pk.getData(), offset, len);
								written += w;
								if(written < pk.getLen())
								{
									offset += w;
									len	   -= w;
								}
							}
							while(written < pk.getLen());
						}
					}
					// Stopping and releasing the track frees it after all packets have been
					// written.
					audio.stop();
					audio.release();
					Log.d(TAG,"playback done");
				}
				catch(IllegalArgumentException iae)
				{
					Log.e(TAG,"failed to create audio track "+iae.getMessage());
				}
				catch(IllegalStateException ise)
				{	
					Log.e(TAG,"failed to play audio track "+ise.getMessage());
				}
			}
		}
	}

}

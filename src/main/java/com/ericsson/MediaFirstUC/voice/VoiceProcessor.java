package com.ericsson.MediaFirstUC.voice;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixnotec.opusvad.jni.OpusVAD;
import com.ixnotec.opusvad.jni.OpusVADResult;

import java.util.Arrays;

/**
 * Runs voice activity detection on recorded audio and reports the
 * resulting audio and speech events through a ResultReceiver.
 *
 */
class VoiceProcessor
{
    public enum VoiceProcessingEvent
    {
        Start,
        Error,
        Done,
        StartOfSpeechConfirmed,
        EndOfSpeechDetected,
        InitialSpeechDetected,
        Audio
    }

    static class VADEvent
    {
        public static final int NO_EVENT = 0;
        public static final int SPEECH_DETECTED = 1;
        public static final int END_OF_SPEECH_DETECTED = 2;
        public static final int SPEECH_CONFIRMED = 3;
    }

    private static final String TAG = "VoiceProcessor";
    /**
     * One VAD instance is shared by all static methods; processStart replaces it so each recording
     * starts with fresh detector state.
     */
    private static OpusVAD opusVAD;
    private static VoiceProcessingStats voiceStats;
    private static ResultReceiver eventReceiver;
    /**
     * Output buffer size for the Opus bytes of a single VAD frame.
     */
    private static final int OPUS_ENCODED_BUFFER_LENGTH = 4096;

    private static OpusVAD initVAD() throws UnsupportedOperationException
    {
        return initVAD(false);
    }

    private static OpusVAD initVAD(boolean forceNew) throws UnsupportedOperationException
    {
        try
        {
            if (opusVAD == null || forceNew)
            {
                opusVAD = new OpusVAD();

                Log.v(TAG, "VAD Leading buffer sample size: " + opusVAD.getMaxBufferSamples());
                Log.v(TAG, "VAD Frame samples: " + opusVAD.getFrameSamples());
                Log.v(TAG, "VAD Frame bytes: " + opusVAD.getFrameBytes());
                Log.v(TAG, "VAD Opus audio frequency: 16000");
                Log.v(TAG, "VAD Opus sample bytes: 2");
            }
            else
            {
                Log.v(TAG, "VAD instance requested.");
            }
            return opusVAD;
        }
        catch (Exception e)
        {
            throw new UnsupportedOperationException("failed to open OpusVAD " + e.getMessage());
        }
    }

    /**
     * Number of frames the VAD keeps as its leading buffer; it creates the VAD if none exists yet.
     */
    public static int getNumberOfBuffersForLeadingSilence() throws UnsupportedOperationException
    {
        try
        {
            OpusVAD vad = initVAD();
            return vad.getMaxBufferSamples() / vad.getFrameSamples();
        }
        catch (UnsupportedOperationException e)
        {
            Log.e(TAG, "failed to create VAD");
            throw e;
        }
    }

    public static int getBuffersPerSecond(int sampleFrequencyHz) throws UnsupportedOperationException
    {
        try
        {
            OpusVAD vad = initVAD();
            // Frames per second at the given rate; for example 16000 Hz with 320-sample frames
            // gives 50.
            return sampleFrequencyHz / vad.getFrameSamples();
        }
        catch (UnsupportedOperationException e)
        {
            Log.e(TAG, "failed to create VAD");
            throw e;
        }
    }

    public static void processAudio(AudioRecorder.AudioPacket audioPacket, AudioRecorder.Codecs codec)
    {
        if (opusVAD != null) // opusVAD should already be loaded, otherwise log a warning
        {
            if (audioPacket != null) // check if audio is fed right
            {
                if (audioPacket.getLen() > 0) // check if audio data is not empty
                {
                    VoiceProcessor.processVadPacket(audioPacket, codec);
                }
                else
                {
                    Log.w(TAG, "bad length in VoiceProcessingService");
                }
            }
            else
            {
                Log.w(TAG, "Audio packet is null");
            }
        }
        else
        {
            Log.w(TAG, "OpusVAD has not been started to process audio. (IntentHandler)");
        }
    }

    public static void processStop(String message)
    {
        Log.d(TAG,"processStop "+message);
        // voiceStats is created in processStart, so calling this before any start throws
        // NullPointerException.
        logStats();

        // if timed out on speech and speech has been confirmed then pretend the end of speech was detected
        // which will cause everything upto now to be sent
        if ("timeout".equals(message) && voiceStats.startOfSpeechConfirmed)
        {
            Log.d(TAG, "Recording Timed Out Waiting for End of Speech - send what we have");
            voiceStats.endOfSpeechDetected = true;
        }
        else
        {
            Log.v(TAG, "stopRecording");
        }
        sendEvent(VoiceProcessingEvent.Done);
    }

    public static void processStart(ResultReceiver feedback)
    {
        Log.d(TAG, "processStart");
        eventReceiver = feedback;
            try
            {
                // Forces a new VAD so state from a previous recording does not carry over into
                // detection.
                VoiceProcessor.initVAD(true);
                if(voiceStats == null)
                {
                    voiceStats = new VoiceProcessingStats();
                }
                voiceStats.reset();
                sendEvent(VoiceProcessingEvent.Start);
            }
            catch (UnsupportedOperationException e)
            {
                onError("error in startNewRecording " + e.getMessage());
            }
    }

    private static void sendMessage(VoiceProcessingEvent evt, Bundle data)
    {
        // Events are dropped silently until processStart has registered a receiver.
        if (eventReceiver != null)
            eventReceiver.send(evt.ordinal(), data);
    }

    private static void sendEvent(VoiceProcessingEvent evt)
    {
        sendMessage(evt, null);
    }

    private static void onError(String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("error", message);
        Log.w(TAG, "Error " + message);
        sendMessage(VoiceProcessingEvent.Error, bundle);
    }

    private static void logStats()
    {
        Log.d(TAG,"speech was "+(voiceStats.initialSpeechDetected?"":"not") +" detected");
        Log.d(TAG,"speech was "+(voiceStats.startOfSpeechConfirmed?"":"not")+" confirmed");
        Log.d(TAG,"samples pre speech: "+voiceStats.recordPreSpeechByteCount);
        Log.d(TAG,"Captured "+voiceStats.packetCount+" packets for "+voiceStats.recordTotalByteCount+" bytes of data "+voiceStats.recordSpeechByteCount+ " bytes of speech");
    }

    //send audio in codec
    private static boolean processVadPacket(AudioRecorder.AudioPacket audio, AudioRecorder.Codecs codec)
    {
        // This is the starting point of VAD Packets - Call the VAD with encoded data first to create an OPUS byte array

        Log.d(TAG, "processVadPacket, codec " + codec.toString());
        ++voiceStats.packetCount;

        boolean rc = processVad(audio.getData(), 0, audio.getLen(), codec);
        return rc;
    }


    // generically process VAD - codec and stats must be set up before calling this
    // only Opus needs to encode audio before sending so this method processes a single block of recorded audio
    // Input longer than one VAD frame is split into frame sized pieces by recursing
    private static boolean processVad(byte[] data, int offset, int len, AudioRecorder.Codecs codec)
    {
        if(opusVAD == null)
        {
            Log.w(TAG, "processVad before started");
            return false;
        }
        int maximumInputFrameSizeBytes = opusVAD.getFrameBytes();
        // Input longer than one frame is split into frame-sized pieces. For example with 640-byte
        // frames, 1500 bytes becomes 640, 640, then a 220-byte remainder handled below.
        while(len > maximumInputFrameSizeBytes)
        {
            Log.d(TAG, "too many samples for VAD " + len);
            if( processVad(data, offset, maximumInputFrameSizeBytes, codec) == false)
            {
                return false;
            }
            len -= maximumInputFrameSizeBytes;
            offset += maximumInputFrameSizeBytes;
            // An exact multiple of the frame size leaves nothing over, so it returns before
            // calling the VAD with zero bytes.
            if(len == 0)
                return true;
        }
        // User input for the OPUS enode function
        OpusVADResult VADResultWrapperObject = new OpusVADResult(); //Wrapper for vad_result

        // Now, Pre-processing of the data has to be done by VAD, it does a lot of stuff internally for getting trigger points and stuff
        int opusVADReturn=0;
        try
        {
            opusVADReturn = opusVAD.processAudioByteArray(data,offset,len); 	//Process Audio Input
        }
        catch(IllegalArgumentException e)
        {
            onError("VAD processAudioByteArray exception " + e.getMessage());
            return false;
        }

        if(opusVADReturn !=0) //short errorCode; // zero if success
        {
            onError("VAD processAudioByteArray failed");
            return false;
        }

        // Will get Separate Audio Buffers according to the trigger points internally separated by EOS/SOS
        opusVADReturn=opusVAD.getVADResult(VADResultWrapperObject); //Fetch the Result and Store in VADResultWrapperObject
        if(opusVADReturn!= 0) // zero if success
        {
            onError("getVADResult failed");
            return false;
        }

        if (codec == AudioRecorder.Codecs.OPUS)
        {
            byte[] vadOpusData  = new byte[OPUS_ENCODED_BUFFER_LENGTH];
            try
            {
                opusVADReturn=opusVAD.getOpusEncodedBytes(vadOpusData, 0, vadOpusData.length);
            }
            catch (IllegalArgumentException e)
            {
                onError("VAD getOpusEncodedBytes exception " + e.getMessage());
                return false;
            }
            if(opusVADReturn>0) // < 0 if error or 0 if no valid data to return
            {
                Log.d(TAG, "Returning OPUS audio data");
                handleVADAudio(new AudioRecorder.AudioPacket(vadOpusData,0,opusVADReturn), VADResultWrapperObject.result);
            }
            else if(opusVADReturn<0)
            {
                onError("getOpusEncodedBytes failed");
                return false;
            }
        }
        else if (codec == AudioRecorder.Codecs.PCM)
        {
            Log.d(TAG, "Returning original audio data");
            // PCM passes on the input bytes unchanged, with the same offset and length.
            handleVADAudio(new AudioRecorder.AudioPacket(data, offset, len), VADResultWrapperObject.result);
        }
        else
        {
            onError("unsupported codec");
            return false;
        }
        return true;
    }

    private static void handleVADAudio(AudioRecorder.AudioPacket audio, int vad_event)
    {
        // check vad_event
        Log.v(TAG, "handleVADAudio " + audio.getLen() + " " + vad_event + " "+ voiceStats.packetCount);
        voiceStats.recordTotalByteCount+=audio.getLen();

        // NOTE: VAD will continually call Speech Detected while speech continues, this method will be called until the utterance/sentence/Text break is detected
        // so need to ignore the subsequent speech detected vad events

        Bundle data = new Bundle();
        // Only the valid bytes are copied, so the receiver gets an array of exactly the packet
        // length.
        data.putByteArray("audio", Arrays.copyOfRange(audio.getData(), 0, audio.getLen()));
        sendMessage(VoiceProcessingEvent.Audio, data);

        switch (vad_event)
        {
            case VADEvent.NO_EVENT:
                break;
            case VADEvent.SPEECH_DETECTED:
                Log.d(TAG, "initial speech detected at packet " + voiceStats.packetCount);
                // Each event is reported only once per recording even though the VAD repeats it
                // while speech continues.
                if( voiceStats.initialSpeechDetected == false)
                {
                    voiceStats.initialSpeechDetected = true;

                    sendEvent(VoiceProcessingEvent.InitialSpeechDetected);
                }
                break;
            case VADEvent.END_OF_SPEECH_DETECTED:
                Log.d(TAG, "end of speech detected at packet " + voiceStats.packetCount);
                if( voiceStats.endOfSpeechDetected == false)
                {
                    // overall recording ends now
                    voiceStats.endOfSpeechDetected  = true;

                    sendEvent(VoiceProcessingEvent.EndOfSpeechDetected);
                }
                break;
            case VADEvent.SPEECH_CONFIRMED:
                Log.d(TAG, "speech confirmed at packet " + voiceStats.packetCount);
                if( voiceStats.startOfSpeechConfirmed == false)
                {
                    voiceStats.startOfSpeechConfirmed = true;

                    sendEvent(VoiceProcessingEvent.StartOfSpeechConfirmed);
                }
                break;
            default:
                Log.w(TAG,"invalid vad_event "+ vad_event);
                break;
        }

        if (voiceStats.startOfSpeechConfirmed == false)
            voiceStats.recordPreSpeechByteCount+=audio.getLen();
        else
            voiceStats.recordSpeechByteCount+=audio.getLen();
    }
}

/*
 * Holds mutable per-recording byte and packet counters and VAD flags; reset sets every field to
 * zero or false, and the constructor calls it so new instances start identically.
 */
package com.ericsson.MediaFirstUC.voice;

class VoiceProcessingStats 
{
    public int recordPreSpeechByteCount;
	public int recordSpeechByteCount;
	public int recordTotalByteCount;
	public int packetCount;
    public boolean endOfSpeechDetected;
    public boolean startOfSpeechConfirmed;
    public boolean initialSpeechDetected;
    
    public VoiceProcessingStats()
    {
    	reset();
    }
    
    public void reset()
    {		
		recordPreSpeechByteCount=0;
		recordSpeechByteCount=0;
	    recordTotalByteCount=0;
	    packetCount=0;

		endOfSpeechDetected = false;
    	startOfSpeechConfirmed = false;
    	initialSpeechDetected = false;
    }
}

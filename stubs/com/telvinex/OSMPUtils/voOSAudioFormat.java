// Stand-in for the OSMP player SDK's audio format interface (the SDK is not served).
package com.telvinex.OSMPUtils;

/** PCM format of the decoded audio that the audio render plays. */
public interface voOSAudioFormat {
    int getSampleRate();

    int getChannels();

    int getSampleBits();
}

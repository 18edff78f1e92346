// Stand-in for the OSMP player SDK's audio render format interface (the SDK is not served).
package com.telvinex.OSMPUtils;

/** Output format of the audio render, sent to native as [sample rate, channels, sample bits, buffer size]. */
public interface voOSAudioRenderFormat {
    int getSampleRate();

    int getChannels();

    int getSampleBits();

    int getBufferSize();
}

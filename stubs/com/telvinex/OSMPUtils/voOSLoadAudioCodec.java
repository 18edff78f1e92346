// Stand-in for the OSMP player SDK's audio codec switch interface (the SDK is not served).
package com.telvinex.OSMPUtils;

/** Enables or disables one audio decoder in the native player. */
public interface voOSLoadAudioCodec {
    voOSType.VOOSMP_AUDIO_CODINGTYPE getCodec();

    boolean isEnable();
}

// Stand-in for the OSMP player SDK's chunk info interface (the SDK is not served).
package com.telvinex.OSMPUtils;

/** One downloaded (or dropped) adaptive-streaming chunk as reported by the native source. */
public interface voOSChunkInfo {
    int Type();

    String RootUrl();

    String Url();

    long StartTime();

    long Duration();

    long TimeScale();

    voOSType.VOOSMP_SRC_DOWNLOAD_ERROR_TYPE ErrorType();

    int ErrorCode();

    long ChunkID();

    long DownloadTime();

    long DownloadSize();

    int Bitrate();
}

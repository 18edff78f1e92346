// Stand-in for the OSMP player SDK's thumbnail interface (the SDK is not served).
package com.telvinex.OSMPPlayer;

/** One thumbnail frame of a stream. */
public interface VOOSMPThumbnail {

    byte[] getThumbnailData();

    int getDataSize();

    int getWidth();

    int getHeight();

    int getTimestamp();
}

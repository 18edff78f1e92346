// Stand-in for the OSMP player SDK's timed tag interface (the SDK is not served).
package com.telvinex.OSMPUtils;

/** A timed metadata tag (ID3 or DASH emsg) of the stream. */
public interface voOSTimedTag {
    long TimeStamp();

    byte[] Data();
}

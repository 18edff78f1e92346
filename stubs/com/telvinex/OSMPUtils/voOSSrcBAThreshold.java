// Stand-in for the OSMP player SDK's bitrate adaptation threshold interface (the SDK is not served).
package com.telvinex.OSMPUtils;

public interface voOSSrcBAThreshold {
    int getUpper();

    int getLower();
}

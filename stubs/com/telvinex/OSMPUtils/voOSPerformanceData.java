// Stand-in for the OSMP player SDK's decoder performance data interface (the SDK is not served).
package com.telvinex.OSMPUtils;

public interface voOSPerformanceData {
    int CodecType();

    int BitRate();

    int VideoWidth();

    int VideoHeight();

    int ProfileLevel();

    int FPS();
}

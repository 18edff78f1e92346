// Stand-in for the OSMP player SDK's video performance interface (the SDK is not served).
package com.telvinex.OSMPUtils;

public interface voOSVideoPerformance {
    int LastTime();

    int SourceTimeNum();

    int CodecTimeNum();

    int RenderTimeNum();

    int JitterNum();

    int CPULoad();
}

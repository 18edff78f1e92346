// Stand-in for the OSMP player SDK's rectangle interface (the SDK is not served).
package com.telvinex.OSMPUtils;

public interface voOSRect {
    int Left();

    int Top();

    int Right();

    int Bottom();
}

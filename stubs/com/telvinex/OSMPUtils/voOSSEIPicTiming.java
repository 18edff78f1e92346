// Stand-in for the OSMP player SDK's SEI picture timing interface (the SDK is not served).
package com.telvinex.OSMPUtils;

/** The picture timing SEI values the native decoder reports, in its order. */
public interface voOSSEIPicTiming {
    int[] getValues();
}

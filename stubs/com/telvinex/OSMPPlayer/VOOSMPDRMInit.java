// Stand-in for the OSMP player SDK's DRM init data interface (the SDK is not served).
package com.telvinex.OSMPPlayer;

/** DRM init data for the native player: a third-party function set, and init data with its handle. */
public interface VOOSMPDRMInit {

    long getThirdPartyFunctionSet();

    byte[] getDRMInitData();

    long getDRMInitDataHandle();
}

// Stand-in for the OSMP player SDK's HTTP header interface (the SDK is not served).
package com.telvinex.OSMPUtils;

public interface voOSHTTPHeader {
    String getHeaderName();

    String getHeaderValue();
}

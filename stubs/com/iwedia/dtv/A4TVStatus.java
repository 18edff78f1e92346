// Stand-in for the set-top box TV service's call status (the service is a device and is not served).
package com.iwedia.dtv;

public enum A4TVStatus {
    SUCCESS,
    ERROR
}

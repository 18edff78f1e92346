// Stand-in for the set-top box TV service's subtitle kinds (the service is a device and is not served).
package com.iwedia.dtv.subtitle;

public enum SubtitleType {
    CC,
    DVB
}

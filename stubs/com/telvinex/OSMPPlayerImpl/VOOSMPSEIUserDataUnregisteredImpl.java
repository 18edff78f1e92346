// Stand-in for the OSMP player SDK's unregistered SEI user data event payload (the SDK is not served).
package com.telvinex.OSMPPlayerImpl;

import com.telvinex.OSMPUtils.voOSSEIUserDataImpl;

/** Payload of VO_OSMP_CB_SEI_INFO for unregistered user data: its fields. */
public class VOOSMPSEIUserDataUnregisteredImpl {
    private voOSSEIUserDataImpl mData = new voOSSEIUserDataImpl();

    public void setData(voOSSEIUserDataImpl data) {
        mData = data;
    }

    public int getFieldCount() {
        return mData.getFieldCount();
    }

    public int getFieldLength(int index) {
        return mData.getFieldLength(index);
    }

    public byte[] getField(int index) {
        return mData.getField(index);
    }
}

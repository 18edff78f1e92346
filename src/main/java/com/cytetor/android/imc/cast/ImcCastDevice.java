package com.cytetor.android.imc.cast;

/**
 * Represents a device that video can be cast to.
 */
public class ImcCastDevice {

    private String mFriendlyName;

    private String mModelName;

    private String mDeviceId;

    /**
     * Arguments are stored as given, with no null check. The getters may therefore return null.
     */
    public ImcCastDevice(String friendlyName, String modelName, String deviceId) {
        this.mFriendlyName = friendlyName;
        this.mModelName = modelName;
        this.mDeviceId = deviceId;
    }

    /**
     * Provides the friendly name of the cast device.
     */
    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * Provides the model name of the cast device.
     */
    public String getModelName() {
        return mModelName;
    }

    /**
     * Provides the unique identifier of the cast device.
     */
    public String getDeviceId() {
        return mDeviceId;
    }

}

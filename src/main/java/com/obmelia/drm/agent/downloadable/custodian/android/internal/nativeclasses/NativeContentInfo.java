/*
 * Holds a content item's license acquisition URL and its rights status, start, end, first-use
 * expiry and expiration interval. These are filled through one of two initializers and rendered in
 * full by toString.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

/**
 * This class is a data carrier for the content info as it flows from the native layer to the Java layer via JNI.
 */
public class NativeContentInfo {

    public String _licenseAcquisitionURL;
    public int _rightsStatus;
    public long _rightsStartTime;
    public long _rightsEndTime;
    public boolean _rightsExpireAfterFirstUse;
    public int _expirationInterval;

    /**
     * Minimum initializer
     */
    public void initialize(int rightsStatus, String LAURL) {
        // Only status and URL are written here. The time fields, the first-use flag and the
        // interval keep whatever they held, which on a fresh object means 0, 0, false and 0.
        _rightsStatus = rightsStatus;
        _licenseAcquisitionURL = LAURL;
    }

    /**
     * Full initializer. Its parameters follow a different order from the fields: the URL is still
     * passed last, after all the rights values.
     */
    public void initialize(int rightsStatus, long rightsStartTime, long rightsEndTime, boolean rightsExpireAfterFirstUse, int expirationInterval, String LAURL) {
        _rightsStatus = rightsStatus;
        _licenseAcquisitionURL = LAURL;
        _rightsStartTime = rightsStartTime;
        _rightsEndTime = rightsEndTime;
        _rightsExpireAfterFirstUse = rightsExpireAfterFirstUse;
        _expirationInterval = expirationInterval;
    }


    @Override
    public String toString() {
        return "NativeContentInfo{" +
                "_licenseAcquisitionURL='" + _licenseAcquisitionURL + '\'' +
                ", _rightsStatus=" + _rightsStatus +
                ", _rightsStartTime=" + _rightsStartTime +
                ", _rightsEndTime=" + _rightsEndTime +
                ", _rightsExpireAfterFirstUse=" + _rightsExpireAfterFirstUse +
                ", _expirationInterval=" + _expirationInterval +
                '}';
    }
}

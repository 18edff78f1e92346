package com.obmelia.drm.agent.downloadable.custodian.android;

import java.util.Date;

/**
 * General information descriptor for a piece of content.
 *
 */
public class ContentInfo {
    /**
     * Defines how long the content will be available on the user's device.
     */
    public int mExpirationInterval;

    /**
     * The status of the rights attached to the content.
     */
    public RightsStatus mRightsStatus;

    /**
     * URL to acquire a license for the content - can be null.
     */
    public String mLicenseAcquisitionURL;

    /**
     * The time the rights for the content become valid - can be null.
     */
    public Date mRightsStartTime;

    /**
     * The time the rights for the content expire - can be null.
     */
    public Date mRightsEndTime;

    /**
     * Indicates if the content expires after the first time it is accessed.
     */
    public boolean mRightsExpireAfterFirstUse;

    /**
     * Two instances are equal only when all six fields match; both-null counts as a match for the
     * URL and the two dates. Equality must stay in step with hashCode, which mixes the same six
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentInfo)) return false;
        ContentInfo that = (ContentInfo) o;
        if (mRightsExpireAfterFirstUse != that.mRightsExpireAfterFirstUse)
            return false;
        if (mExpirationInterval != that.mExpirationInterval) return false;
        // The status is compared by reference, which is exact for enum constants and also treats
        // two null statuses as equal.
        if (mRightsStatus != that.mRightsStatus) return false;
        if (mLicenseAcquisitionURL != null ?
            !mLicenseAcquisitionURL.equals(that.mLicenseAcquisitionURL) :
            that.mLicenseAcquisitionURL != null) return false;
        // Date.equals compares the millisecond value, so two dates for the same instant match even
        // when they are separate objects.
        if (mRightsStartTime != null ?
            !mRightsStartTime.equals(that.mRightsStartTime) :
            that.mRightsStartTime != null) return false;
        return mRightsEndTime != null ?
            mRightsEndTime.equals(that.mRightsEndTime) :
            that.mRightsEndTime == null;

    }

    @Override
    public int hashCode() {
        // A null field adds 0, so it hashes the same way it compares in equals. Multiplying by 31
        // at each step makes the order of the fields affect the result.
        int result = mRightsStatus != null ? mRightsStatus.hashCode() : 0;
        result = 31 * result + (mLicenseAcquisitionURL != null ?
            mLicenseAcquisitionURL.hashCode() :
            0);
        result = 31 * result +
                 (mRightsStartTime != null ? mRightsStartTime.hashCode() : 0);
        result = 31 * result +
                 (mRightsEndTime != null ? mRightsEndTime.hashCode() : 0);
        result = 31 * result + (mRightsExpireAfterFirstUse ? 1 : 0);
        result = 31 * result + mExpirationInterval;
        return result;
    }

    @Override
    public String toString() {
        return "ContentInfo{" + "mExpirationInterval=" + mExpirationInterval +
               ", mRightsStatus=" + mRightsStatus +
               ", mLicenseAcquisitionURL='" + mLicenseAcquisitionURL + '\'' +
               ", mRightsStartTime=" + mRightsStartTime + ", mRightsEndTime=" +
               mRightsEndTime + ", mRightsExpireAfterFirstUse=" +
               mRightsExpireAfterFirstUse + '}';
    }
}

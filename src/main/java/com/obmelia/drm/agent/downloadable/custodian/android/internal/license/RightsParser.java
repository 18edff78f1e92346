/*
 * Reads the key status map returned by MediaDrm.queryKeyStatus. isRightsValid judges only Widevine
 * maps, so a null map or any other scheme counts as invalid. applyRights first resets the
 * ContentInfo to "no rights", returns unless isRightsValid agrees, and then sets VALID and, where
 * the remaining duration is finite, an end time.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

import com.obmelia.drm.agent.downloadable.custodian.android.ContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.RightsStatus;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.LogConfig;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class RightsParser {

    public static boolean isRightsValid(UUID drmUuid, Map<String, String> queryResults) {
        String drmScheme = drmUuid.equals(DRMCapabilities.widevineUuid) ? "Widevine" : "PlayReady";

        boolean result = false;

        if (queryResults != null) {
            if (LogConfig.isTraceEnabled()) {
                for (Map.Entry<String, String> entry : queryResults.entrySet()) {

                }
            }

            if (drmUuid.equals(DRMCapabilities.widevineUuid)) {
                // PlayAllowed must be the text "true", ignoring case; a missing value parses as
                // false.
                final boolean allowed = Boolean.parseBoolean(queryResults.get("PlayAllowed"));
                final String durationStr = queryResults.get("LicenseDurationRemaining");

                // Example: PlayAllowed "true" with LicenseDurationRemaining "-1" is invalid, while
                // with no duration entry it is valid. A non-numeric duration throws
                // NumberFormatException to the caller.
                if (allowed && durationStr != null) {
                    final long duration = Long.parseLong(durationStr);
                    result = allowed && duration >= 0;
                } else {
                    result = allowed;
                }
            }
        }

        return result;
    }

    public static void applyRights(UUID drmUuid, Map<String, String> queryResults, ContentInfo contentInfo) {
        contentInfo.mRightsEndTime = null;
        contentInfo.mRightsStartTime = null;
        contentInfo.mRightsStatus = RightsStatus.NO_RIGHTS;
        contentInfo.mExpirationInterval = 0;
        contentInfo.mLicenseAcquisitionURL = null;
        contentInfo.mRightsExpireAfterFirstUse = false;

        if (!isRightsValid(drmUuid, queryResults)) {
            return;
        }

        final String drmScheme = drmUuid.equals(DRMCapabilities.widevineUuid) ? "Widevine" : "PlayReady";

        if (queryResults != null) {
            if (drmUuid.equals(DRMCapabilities.widevineUuid)) {

                boolean allowed = Boolean.parseBoolean(queryResults.get("PlayAllowed"));
                if (allowed) {
                    contentInfo.mRightsStatus = RightsStatus.VALID;
                    // Assumes the duration entry is present; without it parseLong throws.
                    final long duration = Long.parseLong(queryResults.get("LicenseDurationRemaining"));
                    // Long.MAX_VALUE means unlimited, so then no end time is set.
                    if (duration != Long.MAX_VALUE) {
                        // Convert to int, Java-style.
                        int days = (int)duration;
                        if (days < 0) {
                            // Overflow! Make it insanely large.
                            days = Integer.MAX_VALUE;
                        }

                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
                        cal.add(Calendar.SECOND, days);
                        contentInfo.mRightsEndTime = cal.getTime();
                    }
                }
            }
        }
    }
}

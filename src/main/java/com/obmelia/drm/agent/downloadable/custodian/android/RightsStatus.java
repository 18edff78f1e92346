package com.obmelia.drm.agent.downloadable.custodian.android;

/**
 * The Rights status describes encountered rights for any given piece of
 * content.
 *
 */
public enum RightsStatus {
    /**
     * The status of the rights is unknown.
     */
    UNKNOWN,

    /**
     * The rights for the given media are valid.
     */
    VALID,

    /**
     * The rights for the given media are expired.
     */
    EXPIRED,

    /**
     * No rights whatsoever are present for the given media.
     */
    NO_RIGHTS,

    /**
     * The rights state on the media is in the future, and will eventually
     * become valid at a later time in the near future.
     */
    IN_FUTURE,

    /**
     * At this point in time, the rights on this media are valid and the user
     * can play the content on demand.
     */
    ON_DEMAND,

    /**
     * The user's device has been flagged as tampering with their system clock
     * and no rights have been found on their device.
     */
    UNTRUSTED_TIME,

    /**
     * Similar to NO_RIGHTS, but an explanation for this state is that there are
     * embedded rights or a local cached copy of a root license, which only
     * requires the content to be packaged and there is a found upstream
     * potential of obtaining an actual license.
     */
    ROOT_LICENSE_NOT_FOUND,
}

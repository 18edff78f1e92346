// Stand-in for the OSMP player SDK's spherical (360) video view interface (the SDK is not served).
package com.telvinex.OSMPPlayer;

/** The view direction of a spherical video: a 3x3 rotation (row-major) and a field of view in degrees. */
public interface VOOSMPSphericalVideoView {

    float[] getRotation();

    float getFOV();

    void setAspectRatio(float aspectRatio);

    /** true limits the heading to 180 degrees, false allows the full 360. */
    void enableViewAngleRestriction(boolean isOneEighty);
}

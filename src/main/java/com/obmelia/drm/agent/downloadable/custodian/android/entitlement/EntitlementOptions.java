package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

/**
 * Options passed during entitlement operations
 */

public class EntitlementOptions {
    /**
     * All options start as null or false and every setter accepts null, so readers must treat null
     * as "option not given".
     */
    private String _playReadyCustomData;
    private String _playReadyLicenseAcquisitionURL;
    private String _playReadyFriendlyName;
    private String _widevineServerURL;
    private boolean _widevineUsePersistentSession;

    /**
     * An instance built here has every string option null and persistent session off.
     */
    public EntitlementOptions()
    {
    }

    /**
     * Getter for widevineUsePersistentSession
     *
     * @return boolean with indication whether to use a persistent DRM session or not
     */
    public boolean getWidevineUsePersistentSession() {
        return _widevineUsePersistentSession;
    }

    /**
     * Specify this option to true to acquire a persistent DRM session to handle offline license
     * playback. A call to completeLicenseAcquisition is required to finish the license acquisition
     * and store the persistent license.
     *
     * @param usePersistentSession should a persistent DRM session be used or not
     */
    public void setWidevineUsePersistentSession(boolean usePersistentSession) {
        this._widevineUsePersistentSession = usePersistentSession;
    }

    /**
     * Getter for widevineServerURL
     *
     * @return Widevine server URL
     */
    public String getWidevineServerURL() {
        return _widevineServerURL;
    }

    /**
     * Specify the Widevine server url. This URL will be used when licensing the content. This option
     * is mandatory whenever a Widevine authentication code is used to authenticate the content. The
     * licensing URL is returned by the application's web site as a reply to a video play request on the
     * device, it is specific to the content and the Widevine authentication code.
     *
     * @param serverURL widevine server url
     */
    public void setWidevineServerURL(String serverURL) {
        this._widevineServerURL = serverURL;
    }

    /**
     * Getter for playReadyFriendlyName
     *
     * @return friendly name
     */
    public String getPlayReadyFriendlyName() {
        return _playReadyFriendlyName;
    }

    /**
     * Specify a PlayReady friendly name. The friendly name is used to identify the device on the PlayReady server.
     * This option is used only if the PlayReady license has not yet been requested and PlayReady server
     * security has to be used.
     *
     * @param friendlyName friendly name
     */
    public void setPlayReadyFriendlyName(String friendlyName) {
        this._playReadyFriendlyName = friendlyName;
    }

    /**
     * Getter for playReadyLicenseAcquisitionURL
     *
     * @return PlayReady license acquisition URL
     */
    public String getPlayReadyLicenseAcquisitionURL() {
        return _playReadyLicenseAcquisitionURL;
    }

    /**
     * Specify the PlayReady server url. This URL will be used when licensing the content. It overrides the
     * licensing URL in the PlayReady header.
     *
     * @param licenseAcquisitionURL PlayReady license acquisition URL
     */
    public void setPlayReadyLicenseAcquisitionURL(String licenseAcquisitionURL) {
        this._playReadyLicenseAcquisitionURL = licenseAcquisitionURL;
    }

    /**
     * Getter for playReadyCustomData
     *
     * @return custom data
     */
    public String getPlayReadyCustomData() {
        return _playReadyCustomData;
    }

    /**
     * Specify PlayReady custom data. This custom data will be sent to the server embedded in the
     * x-content-headers http header. This option is used only if the PlayReady license has not yet
     * been requested and PlayReady server security has to be used.
     *
     * @param customData custom data
     */
    public void setPlayReadyCustomData(String customData) {
        this._playReadyCustomData = customData;
    }

    @Override
    public String toString() {
        // Output includes the custom data and the URLs as they are, so logging it writes those
        // values too.
        return "EntitlementOptions{" +
                "_playReadyCustomData='" + _playReadyCustomData + '\'' +
                ", _playReadyLicenseAcquisitionURL='" + _playReadyLicenseAcquisitionURL + '\'' +
                ", _playReadyFriendlyName='" + _playReadyFriendlyName + '\'' +
                ", _widevineServerURL='" + _widevineServerURL + '\'' +
                ", _widevineUsePersistentSession=" + _widevineUsePersistentSession +
                '}';
    }

    /**
     * Compares all five fields, and two null strings count as equal. Any field added later must go
     * into equals, hashCode and toString together, or equal objects could hash differently.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this uses instanceof rather than a class check, a subclass instance can equal a
        // plain EntitlementOptions, which stays symmetric only if subclasses do not override
        // equals.
        if (!(o instanceof EntitlementOptions)) return false;

        EntitlementOptions that = (EntitlementOptions) o;

        if (_widevineUsePersistentSession != that._widevineUsePersistentSession) return false;
        if (_playReadyCustomData != null ? !_playReadyCustomData.equals(that._playReadyCustomData) : that._playReadyCustomData != null)
            return false;
        if (_playReadyLicenseAcquisitionURL != null ? !_playReadyLicenseAcquisitionURL.equals(that._playReadyLicenseAcquisitionURL) : that._playReadyLicenseAcquisitionURL != null)
            return false;
        if (_playReadyFriendlyName != null ? !_playReadyFriendlyName.equals(that._playReadyFriendlyName) : that._playReadyFriendlyName != null)
            return false;
        // This is the negation of "differs": it is true when both URLs are null or when they are
        // equal strings.
        return !(_widevineServerURL != null ? !_widevineServerURL.equals(that._widevineServerURL) : that._widevineServerURL != null);

    }

    /**
     * Follows the usual 31-multiplier scheme: a null string adds 0 and the boolean adds 1 or 0.
     * For example, with every string null and persistent session on, the result is 1.
     */
    @Override
    public int hashCode() {
        int result;
        result = (_playReadyCustomData != null ? _playReadyCustomData.hashCode() : 0);
        result = 31 * result + (_playReadyLicenseAcquisitionURL != null ? _playReadyLicenseAcquisitionURL.hashCode() : 0);
        result = 31 * result + (_playReadyFriendlyName != null ? _playReadyFriendlyName.hashCode() : 0);
        result = 31 * result + (_widevineServerURL != null ? _widevineServerURL.hashCode() : 0);
        result = 31 * result + (_widevineUsePersistentSession ? 1 : 0);
        return result;
    }
}

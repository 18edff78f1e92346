/*
 * Builds the outgoing command object that Gson turns into JSON: a commandType, normally one of the
 * string constants here, plus a commandData payload, which may be a CommandData or any other
 * object. Both classes have setters only, so they are filled and serialized but never read back
 * here. Fields carry @Expose, which matters when the Gson instance excludes unannotated fields;
 * under Gson's defaults, fields left null, including the boxed Integer and Boolean ones, are left
 * out of the JSON.
 */
package com.cytetor.android.imc.cast;

import com.google.gson.annotations.Expose;

public class Command {

    /**
     * Values placed in commandType; the string sent is the value, not the constant name, so
     * SETMAXBANDWIDTH goes out as setMaxBandWidth with a capital W.
     */
    public static final String INIT = "init";

    public static final String PAUSE = "pause";

    public static final String RESUME = "resume";

    public static final String SEEK = "seek";

    public static final String LIVENOW = "liveNow";

    public static final String STOP = "stop";

    public static final String SETSUBTITLE = "setSubtitle";

    public static final String SETSUBTITLESTATE = "setSubtitleState";

    public static final String SETAUDIO = "setAudio";

    public static final String SETMAXBANDWIDTH = "setMaxBandWidth";

    public static final String SETMINBANDWIDTH = "setMinBandWidth";

    public static final String ENABLECC = "enableCC";


    @Expose
    private String commandType;
    /**
     * Declared as Object, so any payload can be set; Gson serializes it by the runtime type of the
     * value, and a null payload is omitted by default.
     */
    @Expose
    private Object commandData;

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setCommandData(Object commandData) {
        this.commandData = commandData;
    }

    /**
     * Static nested class, so it can be built without an outer Command. Every field is a reference
     * type; one left unset stays null and is dropped from the JSON under Gson's default null
     * handling, so a sender fills only the fields a given command needs.
     */
    public static class CommandData {
        @Expose
        private String requestUrl;
        @Expose
        private String userToken;
        @Expose
        private String ownerUid;
        @Expose
        private String encSeed;
        @Expose
        private String cdnProfile;
        @Expose
        private String cdnUrl;
        @Expose
        private String transcodeFormat;
        @Expose
        private String primary;
        @Expose
        private String tenantId;
        /**
         * inHomeURL3PP, inHomeToken3PP and preferredAudio are typed Object, so they can carry a
         * string, a number, a list or a nested object, serialized as whatever is set.
         */
        @Expose
        private Object inHomeURL3PP;
        @Expose
        private Object inHomeToken3PP;
        @Expose
        private Integer startBandwidth;
        @Expose
        private Boolean bookmarkEnabled;
        @Expose
        private Object preferredAudio;
        @Expose
        private Boolean analyticsEnabled;
        @Expose
        private Boolean locationEnabled;
        @Expose
        private Integer logLevel;
        @Expose
        private Boolean forceRegister;
        @Expose
        private Integer mode;
        @Expose
        private String mediaUid;
        @Expose
        private String appToken;
        @Expose
        private Integer maxBandwidth;
        @Expose
        private Boolean ccEnabled;
        @Expose
        private Integer minBandwidth;
        @Expose
        private Boolean subtitleEnabled;

        public void setRequestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
        }

        public void setUserToken(String userToken) {
            this.userToken = userToken;
        }

        public void setOwnerUid(String ownerUid) {
            this.ownerUid = ownerUid;
        }

        public void setEncSeed(String encSeed) {
            this.encSeed = encSeed;
        }

        public void setCdnProfile(String cdnProfile) {
            this.cdnProfile = cdnProfile;
        }

        public void setCdnUrl(String cdnUrl) {
            this.cdnUrl = cdnUrl;
        }

        public void setTranscodeFormat(String transcodeFormat) {
            this.transcodeFormat = transcodeFormat;
        }

        public void setPrimary(String primary) {
            this.primary = primary;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public void setInHomeURL3PP(Object inHomeURL3PP) {
            this.inHomeURL3PP = inHomeURL3PP;
        }

        public void setInHomeToken3PP(Object inHomeToken3PP) {
            this.inHomeToken3PP = inHomeToken3PP;
        }

        public void setStartBandwidth(Integer startBandwidth) {
            this.startBandwidth = startBandwidth;
        }

        public void setBookmarkEnabled(Boolean bookmarkEnabled) {
            this.bookmarkEnabled = bookmarkEnabled;
        }

        public void setPreferredAudio(Object preferredAudio) {
            this.preferredAudio = preferredAudio;
        }

        public void setAnalyticsEnabled(Boolean analyticsEnabled) {
            this.analyticsEnabled = analyticsEnabled;
        }

        public void setLocationEnabled(Boolean locationEnabled) {
            this.locationEnabled = locationEnabled;
        }

        public void setLogLevel(Integer logLevel) {
            this.logLevel = logLevel;
        }

        public void setForceRegister(Boolean forceRegister) {
            this.forceRegister = forceRegister;
        }

        public void setMode(Integer mode) {
            this.mode = mode;
        }

        public void setMediaUid(String mediaUid) {
            this.mediaUid = mediaUid;
        }

        public void setAppToken(String appToken) {
            this.appToken = appToken;
        }

        public void setMaxBandwidth(Integer maxBandwidth) {
            this.maxBandwidth = maxBandwidth;
        }

        public void setMinBandwidth(Integer minBandwidth) {
            this.minBandwidth = minBandwidth;
        }

        /**
         * The JSON key follows the field name, ccEnabled, not this setter's name.
         */
        public void setCCenabled(Boolean ccEnabled) {
            this.ccEnabled = ccEnabled;
        }

        /**
         * Writes subtitleEnabled; the key sent is subtitleEnabled, not subtitleState.
         */
        public void setSubtitleState(Boolean subtitleEnabled) {
            this.subtitleEnabled = subtitleEnabled;
        }
    }
}

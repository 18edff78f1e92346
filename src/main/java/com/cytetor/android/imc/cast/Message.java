/*
 * Models an incoming event as Gson reads it from JSON: an eventType string, which the constants
 * here name, and an EventData body whose nested CurrentProgram and StateData hold program details,
 * tracks, bandwidths and time-shift support. Each field is tied to an exact JSON key by
 * @SerializedName, and all fields are reference types, so a key missing from the input leaves null
 * rather than a zero. amcStateMap translates the code found in stateCode into the local state
 * numbering.
 */
package com.cytetor.android.imc.cast;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Message {

    /**
     * Values expected in the eventType key; matching is on the string, so ONBITRATECHANGED
     * corresponds to onBitRateChanged with a capital R.
     */
    public static final String ONINITCOMPLETE = "onInitComplete";

    public static final String ONPROGRAMCHANGED = "onProgramChanged";

    public static final String ONBITRATECHANGED = "onBitRateChanged";

    public static final String ONVIDEOPOSITIONCHANGED = "onVideoPositionChanged";

    public static final String ONTIMELINEGAP = "onTimelineGap";

    public static final String ONPLAYREADY = "onPlayReady";

    public static final String ONSUBTITLETRACKSCHANGED = "onSubtitleTracksChanged";

    public static final String ONAUDIOTRACKSCHANGED = "onAudioTracksChanged";

    public static final String ONTEXTTRACKSADDED = "onTextTracksAdded";

    public final static String ONERROR = "onError";

    public static final String ONDEVICEREGISTERED = "onDeviceRegistered";

    // Maps state codes reported by the receiver to local player state codes.
    public static final Map<Integer, Integer> amcStateMap = new HashMap<Integer, Integer>() {
        {
            // The WMC_ constants are compile-time constants, so this initializer reads their
            // values even though they are declared below it. Receiver codes 0 to 4 map to
            // themselves, then the numbering shifts down by one: for example 6 (completed) becomes
            // 5, 8 becomes 7 and 17 becomes 16.
            put(WMC_STATE_PLAY_NONE, 0);
            put(WMC_STATE_PLAY_STARTED, 1);
            put(WMC_STATE_PLAY_PAUSED, 2);
            put(WMC_STATE_PLAY_RESUMED, 3);
            put(WMC_STATE_PLAY_STOPPED, 4);
            // No entry exists for WMC_STATE_SEEKING (5), so get(5) returns null, and unboxing that
            // result into an int throws NullPointerException.
            put(WMC_STATE_PLAY_COMPLETED, 5);
            put(WMC_STATE_BUFFERING_STARTED, 6);
            put(WMC_STATE_BUFFERING_STOPPED, 7);
            put(WMC_STATE_DONE, 16);
        }
    };
    public static final String ONSTATECHANGED = "onStateChanged";
    private static final int WMC_STATE_PLAY_NONE = 0;
    private static final int WMC_STATE_PLAY_STARTED = 1;
    private static final int WMC_STATE_PLAY_PAUSED = 2;
    private static final int WMC_STATE_PLAY_RESUMED = 3;
    private static final int WMC_STATE_PLAY_STOPPED = 4;
    private static final int WMC_STATE_SEEKING = 5;
    private static final int WMC_STATE_PLAY_COMPLETED = 6;
    private static final int WMC_STATE_BUFFERING_STARTED = 7;
    private static final int WMC_STATE_BUFFERING_STOPPED = 8;
    /**
     * Receiver-side numbering; 17 does not follow on from 8, and these stay private, so outside
     * code sees only the mapped values in amcStateMap.
     */
    private static final int WMC_STATE_DONE = 17;
    @Expose
    @SerializedName("eventType")
    private String eventType;
    /**
     * Gson builds this nested object from the eventData key; when the key is absent it stays null
     * and getEventData() returns null.
     */
    @Expose
    @SerializedName("eventData")
    private EventData eventData;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public EventData getEventData() {
        return eventData;
    }

    public void setEventData(EventData eventData) {
        this.eventData = eventData;
    }

    /**
     * Program details read from the currentProgram key; start is kept as the raw string, and
     * duration is a boxed Integer that stays null when the key is missing.
     */
    public class CurrentProgram {

        @Expose
        @SerializedName("pid")
        private String pid;
        @Expose
        @SerializedName("name")
        private String name;
        @Expose
        @SerializedName("start")
        private String start;
        @Expose
        @SerializedName("muid")
        private String muid;
        @Expose
        @SerializedName("duration")
        private Integer duration;

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getMuid() {
            return muid;
        }

        public void setMuid(String muid) {
            this.muid = muid;
        }

        public Integer getDuration() {
            return duration;
        }

        public void setDuration(Integer duration) {
            this.duration = duration;
        }

    }

    /**
     * One class serves every event type, so fields absent from a given event's JSON stay null.
     * currentBandwidth and subtitleList appear both here and inside StateData under the same keys,
     * so a value may sit at either level depending on how the sender nests it.
     */
    public class EventData {

        @Expose
        @SerializedName("code")
        private Integer code;
        @Expose
        @SerializedName("message")
        private String message;
        @Expose
        @SerializedName("currentProgram")
        private CurrentProgram currentProgram;
        @Expose
        @SerializedName("currentAudioTrack")
        private String currentAudioTrack;
        @Expose
        @SerializedName("stateCode")
        private Integer stateCode;
        @Expose
        @SerializedName("stateData")
        private StateData stateData;
        @Expose
        @SerializedName("currentSubtitle")
        private String currentSubtitle;
        /**
         * Position and duration arrive as Double, so fractional values keep their fraction;
         * converting them to int truncates.
         */
        @Expose
        @SerializedName("videoPosition")
        private Double videoPosition;
        @Expose
        @SerializedName("videoDuration")
        private Double videoDuration;
        @Expose
        @SerializedName("subtitleList")
        private List<String> subtitleList = null;
        @Expose
        @SerializedName("currentBandwidth")
        private Integer currentBandwidth;

        /**
         * Several fields, such as stateCode, stateData and videoPosition, have getters but no
         * setters, so only Gson's reflection fills them.
         */
        public Integer getStateCode() {
            return stateCode;
        }

        public StateData getStateData() {
            return stateData;
        }

        public String getCurrentSubtitle() {
            return currentSubtitle;
        }

        public Double getVideoPosition() {
            return videoPosition;
        }

        public Double getVideoDuration() {
            return videoDuration;
        }

        public Integer getCurrentBandwidth() {
            return currentBandwidth;
        }


        public List<String> getSubtitleList() {
            return subtitleList;
        }

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public CurrentProgram getCurrentProgram() {
            return currentProgram;
        }

        public void setCurrentProgram(CurrentProgram currentProgram) {
            this.currentProgram = currentProgram;
        }

        public String getCurrentAudioTrack() {
            return currentAudioTrack;
        }

        /**
         * Nested under the stateData key; its currentSubTitle key has a capital T, unlike
         * currentSubtitle in EventData, so the two are read from differently spelled keys.
         */
        public class StateData {

            @Expose
            @SerializedName("currentAudioTrack")
            private String currentAudioTrack;
            @Expose
            @SerializedName("currentSubTitle")
            private String currentSubTitle;
            @Expose
            @SerializedName("timeshiftEnabled")
            private Boolean timeshiftEnabled;
            @Expose
            @SerializedName("bandwidthList")
            private List<Integer> bandwidthList = null;
            @Expose
            @SerializedName("currentBandwidth")
            private Integer currentBandwidth;
            @Expose
            @SerializedName("audioTracks")
            private List<String> audioTracks = null;
            @Expose
            @SerializedName("subtitleList")
            private List<String> subtitleList = null;

            public List<Integer> getBandwidthList() {
                return bandwidthList;
            }

            public Integer getCurrentBandwidth() {
                return currentBandwidth;
            }

            public List<String> getAudioTracks() {
                return audioTracks;
            }


            public String getCurrentAudioTrack() {
                return currentAudioTrack;
            }

            public List<String> getSubtitleList() {
                return subtitleList;
            }


            public String getCurrentSubTitle() {
                return currentSubTitle;
            }

            public Boolean getTimeshiftEnabled() {
                return timeshiftEnabled;
            }

        }

    }

}

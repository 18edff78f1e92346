/*
 * Enum that pairs each named constant with a number and a string. The ERROR_ and COMMAND_TYPE_
 * entries carry numeric codes with the string "NOTHING", and the rest carry string keys with -1.
 * Numbers repeat across groups, for example ERROR_OKAY and COMMAND_TYPE_INTERNAL are both 0, so a
 * number alone doesn't identify a constant.
 */
package ericsson.tv.cloud.client.android;

/**
 * Constant values used by commands.
 */
public enum CommandConstants {

    ERROR_OKAY(0, "NOTHING"),
    ERROR_BAD_INIT(1, "NOTHING"),
    ERROR_BAD_XML(2, "NOTHING"),
    COMMAND_TYPE_INTERNAL(0, "NOTHING"),
    COMMAND_TYPE_BRIDGE(1, "NOTHING"),
    COMMAND_TYPE_SHELL(3, "NOTHING"),
    COMMAND_TYPE_ASYNC(5, "NOTHING"),
    AUTH_COMMAND_STRING(-1, "auth"),
    DONE_COMMAND_STRING(-1, "done"),
    DELAY_COMMAND_STRING(-1, "delay"),
    INTERNAL_XML_END_COMMAND_STRING(-1, "internal_xml_end"),
    AUTH_COMMAND_USER(-1, "name"),
    AUTH_COMMAND_PASS(-1, "password"),
    AUTH_COMMAND_ENV(-1, "env"),
    ASYNC_ANALYTICS_PLAYBACK_METRICS(-1, "async_analytics_playbackMetrics"),
    ASYNC_ON_PLAYBACK_POSITION_CHANGED(-1, "async_videoPlayer_onPlaybackPositionChanged"),
    KEY_PLAYBACK_METRICS(-1, "playbackMetrics"),
    KEY_ON_PLAYBACK_POSITION_CHANGED(-1, "onPlaybackPositionChanged"),
    PAUSE_COMMAND_SECONDS(-1, "seconds");

    private final int numberValue;
    private final String stringValue;

    CommandConstants(int n, String s) {
        numberValue = n;
        stringValue = s;
    }

    public int getNumber() {
        return numberValue;
    }

    public String getString() {
        return stringValue;
    }
}

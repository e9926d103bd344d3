/*
 * Integer codes for microphone choice, list sorting, on/off and device-default settings, plus the
 * three recording bitrates.
 */
package com.TaldeLio.simple_voice_recorder.utils;

public class Constants {
    public static final int MICROPHONE_MAIN = 0;
    public static final int MICROPHONE_REAR = 1;
    public static final int MICROPHONE_MAIN_UNPROCESSED = 2;
    public static final int MICROPHONE_MAIN_VOICE_COMMUNICATION = 3;

    public static final int SORT_BY_DEFAULT = 0;
    public static final int SORT_BY_DATE = 1;
    public static final int SORT_BY_DURATION = 2;
    public static final int SORT_BY_FILE_SIZE = 3;
    public static final int SORT_BY_FILE_EXTENSION = 4;
    public static final int SORT_BY_TITLE = 5;

    /**
     * ON and OFF are 1 and 2, so neither equals DEVICE_DEFAULT (0), and a setting can hold any of
     * the three without ambiguity.
     */
    public static final int ON = 1;
    public static final int OFF = 2;

    public static final int DEVICE_DEFAULT = 0;

    // Recording Quality
    public static final int LOW_SOUND_QUALITY_BITRATE = 96 * 1000;
    /**
     * Bitrates are kilobits times 1000, so medium is 128000 bits per second.
     */
    public static final int MEDIUM_SOUND_QUALITY_BITRATE = 128 * 1000;
    public static final int HIGHEST_SOUND_QUALITY_BITRATE = 320 * 1000;
}

/*
 * Process-wide mutable settings and flags, held in static fields that start at the defaults shown
 * and are read or written from anywhere in the app; nothing here saves them between runs.
 */
package com.TaldeLio.simple_voice_recorder.utils;

import android.media.MediaRecorder;

public class Variables {
    public static int sortBy = Constants.SORT_BY_DEFAULT;

    public static int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Sample rate in hertz.
     */
    public static int recordingSampleRate = 16000;

    // MediaRecorder
    public static int audioBitrate = Constants.MEDIUM_SOUND_QUALITY_BITRATE;
    public static String externalFilePath = "";

    // Application
    public static boolean isDarkTheme = true;
    public static String currFileRes = Utility.AUDIO_FORMAT;

    // Ads
    public static boolean mobileAdsInitialized = false;
    public static boolean shouldShowAd = true;

    // List
    public static boolean bigChanges = false;
    public static boolean shouldUpdateFreeSpace = false;
    public static boolean shouldUpdateListen = false;

    // Audio Effects
    public static int echoCancellation = Constants.DEVICE_DEFAULT;
    public static int noiseSuppression = Constants.DEVICE_DEFAULT;

    // Gold
    public static boolean isSubscribed = false;

}

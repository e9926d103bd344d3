package com.TaldeLio.simple_voice_recorder.utils;

public class Variables {
    public static int sortBy = 0;

    public static int audioSource = 1;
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
    public static int echoCancellation = 0;
    public static int noiseSuppression = 0;

    // Gold
    public static boolean isSubscribed = false;

}

package com.TaldeLio.simple_voice_recorder;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;

/**
 * Runs before any activity, so the saved settings are already loaded into Variables when
 * MainActivity reads them.
 */
public class MyApplication extends MultiDexApplication {
    public static ArrayList<RecordItem> recordItems =new ArrayList<>();
    public static MyApplication myApplication ;
    @Override
    public void onCreate() {
        super.onCreate();
        myApplication =this;
        // Each setting lives in its own preferences file; the defaults apply on first launch: dark
        // theme, 128000 bitrate, 16000 sample rate, .wav.
        Variables.isDarkTheme = getSharedPreferences("DarkThemePref",0).getBoolean("isDarkTheme",true);
        Variables.audioBitrate = getSharedPreferences("SoundQualityPref",0).getInt("soundQuality",128000);
        Variables.echoCancellation = getSharedPreferences("EchoCancellationPref",0).getInt("echoCancellation",0);
        Variables.noiseSuppression = getSharedPreferences("NoiseSuppressionPref",0).getInt("noiseSuppression",0);
        Variables.recordingSampleRate = getSharedPreferences("SampleRatePref",0).getInt("sampleRate",16000);
        Variables.currFileRes = getSharedPreferences("EncodingPref",0).getString("encoding",".wav");
        Variables.audioSource = getSharedPreferences("MicrophonePref",0).getInt("microphone",1);
        Variables.sortBy = getSharedPreferences("SortByPref",0).getInt("sortBy",0);

    }

    /**
     * Valid only after onCreate has set myApplication; called earlier, it throws a
     * NullPointerException.
     */
    public static Context getContext(){
        return myApplication.getApplicationContext();
    }
}

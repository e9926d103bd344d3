/*
 * Loads the saved user settings into the static Variables fields once per process, before any
 * activity reads them, and keeps a static reference to the application so code without a Context
 * can reach it. It also holds a process-wide list of RecordItem objects, which starts empty.
 * Extending MultiDexApplication sets up multidex for the app.
 */
package com.TaldeLio.simple_voice_recorder;

import android.content.Context;
import android.media.MediaRecorder;

import androidx.multidex.MultiDexApplication;

import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.utils.Constants;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;

public class MyApplication extends MultiDexApplication {
    public static ArrayList<RecordItem> recordItems =new ArrayList<>();
    public static MyApplication myApplication ;
    @Override
    public void onCreate() {
        super.onCreate();
        // getContext dereferences this field, so it must be assigned before any call to
        // getContext. Calling it before onCreate would throw a NullPointerException.
        myApplication =this;
        // Each setting is read from its own preferences file and key. The second argument is the
        // default used when nothing was saved: dark theme on, medium bitrate, device-default echo
        // cancellation and noise suppression, 16000 Hz, ".wav", the standard microphone source and
        // the default sort.
        Variables.isDarkTheme = getSharedPreferences("DarkThemePref",Context.MODE_PRIVATE).getBoolean("isDarkTheme",true);
        Variables.audioBitrate = getSharedPreferences("SoundQualityPref",Context.MODE_PRIVATE).getInt("soundQuality",Constants.MEDIUM_SOUND_QUALITY_BITRATE);
        Variables.echoCancellation = getSharedPreferences("EchoCancellationPref",Context.MODE_PRIVATE).getInt("echoCancellation",Constants.DEVICE_DEFAULT);
        Variables.noiseSuppression = getSharedPreferences("NoiseSuppressionPref",Context.MODE_PRIVATE).getInt("noiseSuppression",Constants.DEVICE_DEFAULT);
        Variables.recordingSampleRate = getSharedPreferences("SampleRatePref",Context.MODE_PRIVATE).getInt("sampleRate",16000);
        Variables.currFileRes = getSharedPreferences("EncodingPref",Context.MODE_PRIVATE).getString("encoding",".wav");
        Variables.audioSource = getSharedPreferences("MicrophonePref",Context.MODE_PRIVATE).getInt("microphone",MediaRecorder.AudioSource.MIC);
        Variables.sortBy = getSharedPreferences("SortByPref",Context.MODE_PRIVATE).getInt("sortBy",Constants.SORT_BY_DEFAULT);

    }

    public static Context getContext(){
        return myApplication.getApplicationContext();
    }
}

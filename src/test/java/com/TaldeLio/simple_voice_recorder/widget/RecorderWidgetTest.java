package com.TaldeLio.simple_voice_recorder.widget;

import static com.TaldeLio.simple_voice_recorder.ui.record.RecordFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.TaldeLio.simple_voice_recorder.MyApplication;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.recorder.MyWaveRecorderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private View widget;

    @Before
    public void setUp() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        MyApplication.recordItems.clear();
        MyWaveRecorderTest.pacedMicrophone();
        // The launcher places the widget, which runs onUpdate.
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        widget = manager.getViewFor(manager.createWidget(RecorderWidgetProvider.class, R.layout.recorder_widget));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** The record button's tap reaches the provider, which asks the system to start the service. */
    private void tapRecordAndStartService() {
        widget.findViewById(R.id.recorderWidgetButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RecorderService.class, started).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordFromTheWidgetShowsTheTimeAndTappingItSavesTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRecordAndStartService();
        final TextView time = widget.findViewById(R.id.recorderWidgetTextTime);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.recorderWidgetButton).getVisibility());
        // The service's clock reaches the widget.
        waitFor(() -> time.getText().toString().equals("0:01"));

        time.performClick();
        waitFor(() -> widget.findViewById(R.id.recorderWidgetButton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, time.getVisibility());
        File wav = new File(new File(app.getExternalFilesDir(null), "VoiceRecorder"), "Voice Recording.wav");
        assertTrue(wav.length() > 44);
        assertEquals(1, MyApplication.recordItems.size());
        assertEquals("Voice Recording.wav", MyApplication.recordItems.get(0).getmTitle());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.recording_saved)));
        assertEquals(RecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void m4aFromTheWidgetIsSavedAndListedWithOneToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getSharedPreferences("EncodingPref", 0).edit().putString("encoding", ".m4a").commit();
        tapRecordAndStartService();
        // A phone's MediaRecorder writes the file; Robolectric's writes nothing.
        assertTrue(new File(app.getExternalFilesDir(null), "VoiceRecorder/Voice Recording.m4a").createNewFile());
        int toasts = ShadowToast.shownToastCount();

        widget.findViewById(R.id.recorderWidgetTextTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.recorderWidgetButton).getVisibility());
        assertEquals("Voice Recording.m4a", MyApplication.recordItems.get(0).getmTitle());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.recording_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheAudioPermissionTheServiceToastsAndTheWidgetStaysIdle() {
        tapRecordAndStartService();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.permissions_not_granted)));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.recorderWidgetButton).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.recorderWidgetTextTime).getVisibility());
        assertFalse(new File(app.getExternalFilesDir(null), "VoiceRecorder/Voice Recording.wav").exists());
    }
}

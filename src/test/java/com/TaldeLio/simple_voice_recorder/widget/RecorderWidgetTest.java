/*
 * Tests the recorder home-screen widget end to end: two widgets are placed, a tap on the record
 * button reaches RecorderWidgetProvider, which asks to start RecorderService, and the test creates
 * that service itself from the started intent. Both widgets then swap the button for a running
 * clock, and a tap on either clock ends the recording, saves the file to the VoiceRecorder folder
 * in external files and lists it in MyApplication.recordItems. Other cases cover the .m4a format
 * chosen in shared preferences, a recordings folder that can't be opened and a missing audio
 * permission, the last two ending with the service stopping itself and the widget idle.
 */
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
import com.TaldeLio.simple_voice_recorder.ui.record.RecordFragmentTest.PhoneMediaRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager manager;
    private int[] widgets;

    @Before
    public void setUp() {
        // 50,000 free blocks of 4096 bytes, enough that the low-space check does not refuse the
        // recording.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        MyApplication.recordItems.clear();
        MyWaveRecorderTest.pacedMicrophone();
        // The launcher places two widgets, which runs onUpdate, and builds each anew from its
        // latest update alone, as after the launcher restarts.
        manager = shadowOf(AppWidgetManager.getInstance(app));
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        widgets = manager.createWidgets(RecorderWidgetProvider.class, R.layout.recorder_widget, 2);
    }

    /** The view with this id in the n-th widget as the launcher shows it now. */
    private View view(int n, int id) {
        return manager.getViewFor(widgets[n]).findViewById(id);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** The record button's tap reaches the provider, which asks the system to start the service. */
    private RecorderService tapRecordAndStartService() {
        view(0, R.id.recorderWidgetButton).performClick();
        // Lets the click reach the provider before the started service is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started service instead of running it, so the test checks that the
        // intent names RecorderService and creates the service here; create() runs onCreate only,
        // and the following idle handles what that posted.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
        RecorderService service = Robolectric.buildService(RecorderService.class, started).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void recordFromTheWidgetShowsTheTimeAndTappingItSavesTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRecordAndStartService();
        // Both widgets change, not only the one tapped.
        for (int n = 0; n < 2; n++) {
            assertEquals(View.VISIBLE, view(n, R.id.recorderWidgetTextTime).getVisibility());
            assertEquals(View.GONE, view(n, R.id.recorderWidgetButton).getVisibility());
        }
        // The service's clock reaches the widget.
        waitFor(() -> ((TextView) view(0, R.id.recorderWidgetTextTime)).getText().toString().equals("0:01"));

        // Tapping the clock of the second widget ends a recording started from the first.
        view(1, R.id.recorderWidgetTextTime).performClick();
        waitFor(() -> view(0, R.id.recorderWidgetButton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(0, R.id.recorderWidgetTextTime).getVisibility());
        // The default name when recording from the widget is "Voice Recording"; more than 44 bytes
        // means samples follow the WAV header.
        File wav = new File(new File(app.getExternalFilesDir(null), "VoiceRecorder"), "Voice Recording.wav");
        assertTrue(wav.length() > 44);
        assertEquals(1, MyApplication.recordItems.size());
        assertEquals("Voice Recording.wav", MyApplication.recordItems.get(0).getmTitle());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.recording_saved)));
        // The service was ended through stopService, which Robolectric records.
        assertEquals(RecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void m4aFromTheWidgetIsSavedAndListedWithOneToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The service reads the format from the "encoding" key of the EncodingPref preferences;
        // commit writes it before the tap.
        app.getSharedPreferences("EncodingPref", 0).edit().putString("encoding", ".m4a").commit();
        tapRecordAndStartService();
        // A phone's MediaRecorder writes the file; Robolectric's writes nothing.
        File m4a = new File(app.getExternalFilesDir(null), "VoiceRecorder/Voice Recording.m4a");
        assertTrue(m4a.createNewFile());
        // The retriever can't read it, so it is listed with no duration.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(m4a.getPath()), new IllegalArgumentException());
        // Counting toasts before the stop proves that the save shows exactly one.
        int toasts = ShadowToast.shownToastCount();

        view(0, R.id.recorderWidgetTextTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(0, R.id.recorderWidgetButton).getVisibility());
        assertEquals("Voice Recording.m4a", MyApplication.recordItems.get(0).getmTitle());
        // With the retriever failing for this path, the listed duration falls back to "0:00".
        assertEquals("0:00", MyApplication.recordItems.get(0).getmFileDuration());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.recording_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PhoneMediaRecorder.class)
    public void anM4aWhoseFileCannotBeOpenedEndsTheServiceWithAToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getSharedPreferences("EncodingPref", 0).edit().putString("encoding", ".m4a").commit();
        // A file stands where the recordings folder should be.
        assertTrue(new File(app.getExternalFilesDir(null), "VoiceRecorder").createNewFile());
        RecorderService service = tapRecordAndStartService();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cant_record)));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, view(0, R.id.recorderWidgetButton).getVisibility());
    }

    @Test
    public void withoutTheAudioPermissionTheServiceToastsAndTheWidgetStaysIdle() {
        // No permission is granted in this test, so the service refuses before any file is made.
        RecorderService service = tapRecordAndStartService();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.permissions_not_granted)));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, view(0, R.id.recorderWidgetButton).getVisibility());
        assertEquals(View.GONE, view(0, R.id.recorderWidgetTextTime).getVisibility());
        assertFalse(new File(app.getExternalFilesDir(null), "VoiceRecorder/Voice Recording.wav").exists());
    }
}

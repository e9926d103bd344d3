/*
 * Drives the record tab of MainActivity under Robolectric: setUp grants the audio and storage
 * permissions, reports plenty of free space, installs the paced test microphone and types the name
 * "memo", and tests tap the record button to start, pause and resume and the finish or cancel
 * button to end. Outcomes are read from the files in Variables.externalFilePath, the latest toast,
 * MyApplication.recordItems and which views are visible. waitFor and run pump the main looper
 * while real time passes, so work posted to it gets handled; the listen and widget tests reuse
 * them, and the widget test reuses PhoneMediaRecorder.
 */
package com.TaldeLio.simple_voice_recorder.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.TaldeLio.simple_voice_recorder.MainActivity;
import com.TaldeLio.simple_voice_recorder.MyApplication;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.recorder.MyWaveRecorderTest;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.visualizer.amplitude.AudioRecordView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private View fab;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 50,000 free blocks of 4096 bytes is 204,800,000 bytes, far above the amount the
        // low-space test finds too little.
        freeBlocks(50000);
        // recordItems is a static list, so clearing it lets the size checks below count only this
        // test's recordings.
        MyApplication.recordItems.clear();
        MyWaveRecorderTest.pacedMicrophone();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted at start-up before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        fab = activity.findViewById(R.id.record_fab);
        ((EditText) activity.findViewById(R.id.edit_voice_record)).setText("memo");
    }

    @After
    public void tearDown() {
        // Drops the audio source set on ShadowAudioRecord so the next test starts from
        // Robolectric's default microphone.
        ShadowAudioRecord.clearSource();
    }

    /** Free space as the phone reports it; each block is 4096 bytes. */
    private static void freeBlocks(int blocks) {
        // Reports the given count as both the free and the available blocks, out of 100,000, for
        // the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, blocks, blocks);
    }

    /** Runs the main looper, as the phone would, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second limit; each pass idles the main looper before checking, so a condition
        // already true returns after one pass, and the 5 ms sleep leaves time to other threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Lets millis of wall-clock time pass while the main looper keeps being idled, unlike a plain
     * sleep, which would leave posted work waiting.
     */
    public static void run(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean toastIs(int id) {
        // False when no toast has been shown, since the string is then compared with a null latest
        // text.
        return RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    private boolean idle() {
        // The screen is back in its ready state: the name field shows and the finish button is
        // hidden.
        return activity.findViewById(R.id.edit_voice_record).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.finish_record_img).getVisibility() == View.INVISIBLE;
    }

    private static File recording(String name) {
        return new File(Variables.externalFilePath, name);
    }

    private static long wavDataSize(File file) throws Exception {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            // Offset 40 holds the data chunk's size in the 44-byte WAV header, stored
            // little-endian, hence the byte reversal; the mask reads it as unsigned. For bytes 00
            // 10 00 00, readInt gives 0x00100000 and reversing gives 0x00001000, or 4096.
            wav.seek(40);
            return Integer.reverseBytes(wav.readInt()) & 0xFFFFFFFFL;
        }
    }

    /**
     * A phone's MediaRecorder where Robolectric's never fails: the platform's own prepare() opens
     * the output file, stop() throws on a recorder that never started, and only stop() finishes
     * the file, here with a few bytes.
     */
    @Implements(MediaRecorder.class)
    public static class PhoneMediaRecorder {
        /**
         * The shadowed MediaRecorder itself, whose private mPath field names the output file.
         */
        @RealObject private MediaRecorder recorder;
        private boolean started;

        @Implementation
        protected void start() {
            started = true;
        }

        @Implementation
        protected void stop() throws IOException {
            if (!started) throw new IllegalStateException("stop() before start()");
            started = false;
            // Append mode creates the file if absent, so one stop() on an empty or missing file
            // leaves exactly 8 bytes.
            try (FileOutputStream out = new FileOutputStream((String) ReflectionHelpers.getField(recorder, "mPath"), true)) {
                out.write(new byte[8]);
            }
        }
    }

    private RecordFragment recordFragment() {
        // Returns the first RecordFragment among the activity's fragments and fails the test if
        // there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordFragment) return (RecordFragment) f;
        }
        throw new AssertionError("no record tab");
    }

    @Test
    public void wavRecordWithPauseAndResumeIsSavedUnderTheTypedName() throws Exception {
        // The first tap starts, the second pauses and the third resumes; run keeps the recording
        // going between taps.
        fab.performClick();
        run(100);
        fab.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paused_txt).getVisibility());
        run(50);
        fab.performClick();
        run(100);
        click(R.id.finish_record_img);
        // The save counts as done only when both the toast and the listed item appear, so both are
        // awaited.
        waitFor(() -> toastIs(R.string.recording_saved) && MyApplication.recordItems.size() == 1);

        File wav = recording("memo.wav");
        assertTrue(wavDataSize(wav) > 0);
        // The header's data size must equal the bytes after the 44-byte header, so the header was
        // written after the last sample.
        assertEquals(wav.length() - 44, wavDataSize(wav));
        assertEquals("memo.wav", MyApplication.recordItems.get(0).getmTitle());
        assertTrue(idle());
        // Reads the visualizer's private list of drawn amplitudes; the value 1000 in it shows that
        // levels from recording reached the view.
        List<Integer> amplitudes = ReflectionHelpers.getField(
                (AudioRecordView) activity.findViewById(R.id.audio_recorder_view), "amplitudes");
        assertTrue(amplitudes.contains(1000));

        // The same name again gets a number.
        fab.performClick();
        run(50);
        click(R.id.finish_record_img);
        // Only the item count is awaited; memo.wav already exists, so the second recording is
        // saved as memo1.wav.
        waitFor(() -> MyApplication.recordItems.size() == 2);
        assertTrue(recording("memo1.wav").length() > 44);
    }

    @Test
    public void cancelDeletesTheWavFile() throws Exception {
        fab.performClick();
        run(50);
        click(R.id.cancel_record_img);
        waitFor(() -> toastIs(R.string.recording_deleted));
        assertFalse(recording("memo.wav").exists());
        assertTrue(idle());
        assertTrue(MyApplication.recordItems.isEmpty());
    }

    @Test
    public void m4aAnd3gpRecordThroughMediaRecorderWithTheTuningSettings() throws Exception {
        // As the tuning screen stores them.
        Variables.currFileRes = ".m4a";
        // The fragment reads these Variables fields when it sets up its MediaRecorder on the next
        // tap.
        Variables.audioBitrate = 320000;
        Variables.recordingSampleRate = 44100;
        Variables.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        fab.performClick();
        // The fragment's private recorder; its Robolectric shadow keeps each setting passed to it
        // and its state.
        MediaRecorder recorder = ReflectionHelpers.getField(recordFragment(), "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, shadow.getAudioSource());
        assertEquals(320000, shadow.getAudioEncodingBitRate());
        assertEquals(44100, shadow.getAudioSamplingRate());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
        assertEquals(recording("memo.m4a").getPath(), shadow.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        fab.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paused_txt).getVisibility());
        fab.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.paused_txt).getVisibility());
        // What the encoder would have written.
        assertTrue(recording("memo.m4a").createNewFile());
        click(R.id.finish_record_img);
        // For .m4a the released state and the saved toast hold at once with no waiting; only the
        // list update is awaited.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertTrue(toastIs(R.string.recording_saved));
        waitFor(() -> MyApplication.recordItems.size() == 1);
        assertEquals("memo.m4a", MyApplication.recordItems.get(0).getmTitle());
        assertTrue(idle());

        // Changing only the extension switches to 3GP with the AMR narrowband encoder.
        Variables.currFileRes = ".3gp";
        fab.performClick();
        shadow = shadowOf((MediaRecorder) ReflectionHelpers.getField(recordFragment(), "mediaRecorder"));
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
        assertTrue(recording("memo.3gp").createNewFile());
        click(R.id.cancel_record_img);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // Cancel deletes the file made in place of the encoder's output.
        assertFalse(recording("memo.3gp").exists());
        assertTrue(toastIs(R.string.recording_deleted));
        assertTrue(idle());
    }

    @Test
    @Config(shadows = PhoneMediaRecorder.class)
    public void finishingAnM4aStopsTheRecorderSoTheFileIsFinished() throws Exception {
        Variables.currFileRes = ".m4a";
        fab.performClick();
        // Finishing from pause must still reach stop(), which PhoneMediaRecorder refuses unless
        // start() ran; the 8 bytes it appends then make up the whole file.
        fab.performClick(); // pause
        click(R.id.finish_record_img);
        assertTrue(toastIs(R.string.recording_saved));
        assertEquals(8, recording("memo.m4a").length());
    }

    @Test
    public void tooLittleSpaceRecordsNothingAndRunningOutKeepsTheFile() throws Exception {
        freeBlocks(10742); // 43,999,232 bytes
        // Here the tap is refused; with the next case's 44,003,328 bytes leaving 2,003,328 to
        // record, 42,000,000 bytes are held back, so 43,999,232 leaves 1,999,232, short of
        // 2,000,000.
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastIs(R.string.less_than_2_mb_available));
        assertFalse(recording("memo.wav").exists());
        assertTrue(idle());

        // 44,003,328 bytes: 2,003,328 may be recorded. The default microphone fills that at once.
        freeBlocks(10743);
        ShadowAudioRecord.clearSource();
        fab.performClick();
        waitFor(() -> toastIs(R.string.recording_saved) && MyApplication.recordItems.size() == 1);
        // Recording stops exactly at the allowance, so the data chunk holds 2,003,328 bytes.
        assertEquals(2003328, wavDataSize(recording("memo.wav")));
        assertTrue(idle());
        // The chronometer hides when the recording ends by itself, as after a finish.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.my_chronometer).getVisibility());
    }
}

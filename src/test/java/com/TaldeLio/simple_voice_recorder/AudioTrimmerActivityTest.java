/*
 * Robolectric tests drive AudioTrimmerActivity as a user would: they move its two seek bars to a
 * millisecond range and press save. They then check the file written into the VoiceRecorder
 * folder, the activity's result and the entry appended to MyApplication.recordItems. The WAV test
 * builds a stereo file byte by byte and reaches the trimmer through MainActivity's Listen tab, so
 * the request and the result pass through the real fragment. The M4A test feeds an AAC track to
 * ShadowMediaExtractor and swaps in TimedShadowMediaExtractor so samples carry times, and the last
 * test checks that an empty range is refused. setUp resets shared static state before each test.
 */
package com.TaldeLio.simple_voice_recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTrimmerActivityTest {

    /** Gives each sample read from a track the time of its first byte, 1 ms a byte. */
    @Implements(MediaExtractor.class)
    public static class TimedShadowMediaExtractor extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() {
            // Reads the byte position of track 0 from ShadowMediaExtractor's private field; each
            // test registers one track. Times are microseconds, so after 200 bytes this returns
            // 200,000, that is 200 ms.
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            return positions[0] * 1000L;
        }
    }

    /**
     * Directory that inputs are written to and that trimmed files are expected in, under the app's
     * external files directory.
     */
    private File folder;

    @Before
    public void setUp() {
        folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "VoiceRecorder");
        folder.mkdirs();
        // Both are static and outlive a test, so they are reset for assertSaved to see only this
        // test's entry and flag.
        MyApplication.recordItems.clear();
        Variables.shouldUpdateListen = false;
    }

    /** Starts the trimmer with the intent ListenFragment's edit item builds, picks the range and taps save. */
    private AudioTrimmerActivity trim(Intent intent, int startMs, int endMs) throws InterruptedException {
        AudioTrimmerActivity activity = Robolectric.buildActivity(AudioTrimmerActivity.class, intent).setup().get();

        ((SeekBar) activity.findViewById(R.id.trim_start_seekbar)).setProgress(startMs);
        ((SeekBar) activity.findViewById(R.id.trim_end_seekbar)).setProgress(endMs);
        activity.findViewById(R.id.trim_save_btn).performClick();

        // The copy runs on a worker thread that finishes the activity through the main looper; a
        // refused range or a failed copy shows a toast instead.
        for (int i = 0; i < 200 && !activity.isFinishing() && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            // Runs tasks posted to the main looper, including the finish and the toast.
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    private AudioTrimmerActivity trim(File file, int startMs, int endMs) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioTrimmerActivity.class);
        intent.putExtra("filePath", file.getPath());
        return trim(intent, startMs, endMs);
    }

    /**
     * Checks every sign of a successful save: the activity finishes with RESULT_OK, the
     * INTENT_AUDIO_FILE extra names the output, the newest recordItems entry takes the file name
     * as its title, and the Listen tab is flagged to reload.
     */
    private void assertSaved(AudioTrimmerActivity activity, File trimmed) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(trimmed.getPath(), shadowOf(activity).getResultIntent().getStringExtra("INTENT_AUDIO_FILE"));
        assertEquals(trimmed.getName(), MyApplication.recordItems.get(MyApplication.recordItems.size() - 1).getmTitle());
        assertTrue(Variables.shouldUpdateListen);
    }

    @Test
    public void wavRangeEditedFromListenTabIsSavedAsExactFramesAndListed() throws Exception {
        // 16-bit stereo at 8000 Hz, 1 s long: 4-byte frames whose bytes count up.
        byte[] wav = new byte[44 + 8000 * 4];
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: PCM format 1, 2 channels, 8000 Hz, byte rate 8000 × 4 = 32000, block
        // align 4, 16 bits, then a data chunk of 32000 bytes.
        header.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(8000 * 4);
        // Each byte is its own index truncated to a byte, so copying from the wrong frame changes
        // the content.
        for (int i = 44; i < wav.length; i++)
            wav[i] = (byte) i;
        write("memo.wav", wav);

        // The Listen tab's row menu asks for the trimmer; its result goes back to the tab.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_listen);
        RecyclerView list = main.findViewById(R.id.record_recyclerview);
        // The list fills only after ListenViewModel's worker thread posts its result, so the test
        // waits for the first row.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        list.getChildAt(0).findViewById(R.id.more_btn).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.edit_menu, 0);
        // Robolectric records the intent instead of launching it; trim below replays it.
        Intent request = shadowOf(main).getNextStartedActivity();

        // At 8000 frames a second, 250 ms is frame 2000 and 500 ms is frame 4000: 2000 frames of 4
        // bytes, 8000 data bytes.
        AudioTrimmerActivity activity = trim(request, 250, 500);
        File trimmed = new File(folder, "memo1.wav");
        assertSaved(activity, trimmed);
        // Hands the trimmer's result back to MainActivity so the Listen tab reacts as it would on
        // a device.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        shadowOf(getMainLooper()).idle();

        assertEquals("Audio stored at " + trimmed.getPath(), ShadowToast.getTextOfLatestToast());
        // The original and the trimmed file.
        assertEquals(2, list.getAdapter().getItemCount());
        byte[] saved = Files.readAllBytes(trimmed.toPath());
        ByteBuffer savedHeader = ByteBuffer.wrap(saved).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2000 * 4, saved.length);
        assertEquals(36 + 2000 * 4, savedHeader.getInt(4));
        assertEquals(2000 * 4, savedHeader.getInt(40));
        // Everything from WAVE through the format chunk is unchanged; only the two size fields
        // differ.
        assertArrayEquals(Arrays.copyOfRange(wav, 8, 40), Arrays.copyOfRange(saved, 8, 40));
        // Frames 2000 up to 4000.
        assertArrayEquals(Arrays.copyOfRange(wav, 44 + 2000 * 4, 44 + 4000 * 4), Arrays.copyOfRange(saved, 44, saved.length));
    }

    @Test
    @Config(shadows = TimedShadowMediaExtractor.class)
    public void m4aSamplesInRangeAreMuxedIntoANewFile() throws Exception {
        // Ten 100-byte samples (the track's max input size), one every 100 ms.
        File original = write("memo.m4a", new byte[0]);
        // Multiplying by 7 makes neighbouring slices differ, so a shifted sample range fails the
        // comparison.
        byte[] samples = new byte[1000];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (i * 7);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100);
        // The track is bound to the file's path, which is the path the trimmer is given.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(original.getPath()), format, samples);
        write("memo1.m4a", new byte[0]);

        // Samples start at 0, 100, … 900 ms; those starting at 200, 300, 400 and 500 ms fall
        // within 200 to 550, which is bytes 200 up to 600.
        AudioTrimmerActivity activity = trim(original, 200, 550);

        // memo1.m4a is taken, so the recorder's numbering gives memo2.m4a. ShadowMediaMuxer
        // writes the muxed sample bytes: those of the samples at 200 to 500 ms.
        File trimmed = new File(folder, "memo2.m4a");
        assertSaved(activity, trimmed);
        assertArrayEquals(Arrays.copyOfRange(samples, 200, 600), Files.readAllBytes(trimmed.toPath()));
    }

    @Test
    public void startAtOrPastEndSavesNothing() throws Exception {
        byte[] wav = new byte[44 + 16000];
        // Only the sample rate and block align are set: 8000 Hz with 2-byte frames, so the 16000
        // data bytes last 1 s.
        ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).putInt(24, 8000).putShort(32, (short) 2);
        File original = write("memo.wav", wav);

        // A start equal to the end counts as an empty range and must be refused.
        AudioTrimmerActivity activity = trim(original, 600, 600);

        assertFalse(activity.isFinishing());
        assertEquals("The start must be before the end", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "memo1.wav").exists());
        // Nothing was added to the shared list either.
        assertTrue(MyApplication.recordItems.isEmpty());
    }

    private File write(String name, byte[] bytes) throws IOException {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }
}

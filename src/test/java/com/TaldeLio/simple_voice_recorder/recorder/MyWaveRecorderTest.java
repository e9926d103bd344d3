/*
 * Robolectric tests of MyWaveRecorder writing WAV files from ShadowAudioRecord input. They cover
 * header fields for 8-bit, 16-bit and float recordings, no samples kept while paused, and the
 * automatic stop when free space reaches the reserve. pacedMicrophone installs a source that
 * sleeps 5 ms per read and fills buffers with level, so a test can change level between reads and
 * wait on the reads counter through waitReads. recorder gives each recorder a fresh latch that the
 * STOP state releases, and tests wait on it before reading the file. tearDown restores the default
 * source, which returns at once.
 */
package com.TaldeLio.simple_voice_recorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFormat;


import com.TaldeLio.simple_voice_recorder.ui.record.RecordFragment;
import com.github.squti.androidwaverecorder.RecorderState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
public class MyWaveRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Sample value the paced microphone delivers; reads counts every buffer. */
    static volatile short level = 1000;
    static final AtomicInteger reads = new AtomicInteger();

    /** A microphone that takes 5 ms per buffer and fills it with level. */
    public static void pacedMicrophone() {
        level = 1000;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sleeps and counts every read; an interrupt only ends the sleep early.
            private void pace() {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                reads.incrementAndGet();
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                pace();
                // 8-bit PCM is unsigned around 128; with level 1000, 1000 / 256 is 3, so every
                // byte is 131.
                Arrays.fill(data, offset, offset + size, (byte) (128 + level / 256));
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                pace();
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }

            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                pace();
                // Float samples are the level scaled by 1/32768: 1000 / 32768f.
                Arrays.fill(data, offset, offset + size, level / 32768f);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Recreated by every recorder() call, so it always tracks the most recently built recorder.
     */
    private CountDownLatch stopped;

    private MyWaveRecorder recorder(File file, long space, int encoding) {
        // The second argument is the free space in bytes; the space-reserve test expects recording
        // to stop 42,000,000 bytes short of it.
        MyWaveRecorder recorder = new MyWaveRecorder(file.getPath(), space, app);
        recorder.getWaveConfig().setSampleRate(16000);
        recorder.getWaveConfig().setAudioEncoding(encoding);
        stopped = new CountDownLatch(1);
        recorder.setOnStateChangeListener(new Function1<RecorderState, Unit>() {
            @Override
            public Unit invoke(RecorderState state) {
                if (state == RecorderState.STOP) stopped.countDown();
                return null;
            }
        });
        return recorder;
    }

    private static void waitReads(int count) throws InterruptedException {
        // The target is relative to the current count, so reads from earlier recordings do not
        // count; the wait has no timeout.
        int target = reads.get() + count;
        while (reads.get() < target) Thread.sleep(2);
    }

    private static ByteBuffer read(File file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void headerFieldsAndSizesMatchTheSamples() throws Exception {
        // Format 1 is integer PCM and 3 is IEEE float, as the WAV header codes them.
        int[][] cases = {
                // encoding, format, bits, rate; 44,100 Hz float gives a minimum buffer of part frames
                {AudioFormat.ENCODING_PCM_8BIT, 1, 8, 16000},
                {AudioFormat.ENCODING_PCM_16BIT, 1, 16, 16000},
                {AudioFormat.ENCODING_PCM_FLOAT, 3, 32, 16000},
                {AudioFormat.ENCODING_PCM_FLOAT, 3, 32, 44100}};
        pacedMicrophone();
        for (int[] c : cases) {
            // Names such as h32-44100.wav keep each case in its own file.
            File file = new File(app.getFilesDir(), "h" + c[2] + "-" + c[3] + ".wav");
            MyWaveRecorder recorder = recorder(file, 100000000L, c[0]);
            recorder.getWaveConfig().setSampleRate(c[3]);
            recorder.startRecording();
            // At least three buffers are read before stopping, so the data chunk is not empty.
            waitReads(3);
            recorder.stopRecording();
            assertTrue(stopped.await(5, TimeUnit.SECONDS));

            ByteBuffer wav = read(file);
            int length = wav.capacity();
            assertEquals(length - 8, wav.getInt(4));
            assertEquals(c[1], wav.getShort(20));
            assertEquals(1, wav.getShort(22));
            assertEquals(c[3], wav.getInt(24));
            // Byte rate for one channel is rate × bits / 8, for example 44100 × 32 / 8 = 176,400.
            assertEquals(c[3] * c[2] / 8, wav.getInt(28));
            assertEquals(c[2] / 8, wav.getShort(32));
            assertEquals(c[2], wav.getShort(34));
            assertEquals(length - 44, wav.getInt(40));
            assertTrue(length > 44);
            // The first sample holds what the microphone gave, little-endian.
            if (c[2] == 16) assertEquals(1000, wav.getShort(44));
            if (c[2] == 32) assertEquals(1000 / 32768f, wav.getFloat(44), 0f);
        }
    }

    @Test
    public void nothingIsWrittenWhilePausedAndResumeContinuesTheFile() throws Exception {
        pacedMicrophone();
        File file = new File(app.getFilesDir(), "pause.wav");
        MyWaveRecorder recorder = recorder(file, 100000000L, AudioFormat.ENCODING_PCM_16BIT);
        recorder.startRecording();
        waitReads(2);
        recorder.pauseRecording();
        // Reads during the pause deliver 2000 and then 3000; any 2000 in the file means a paused
        // buffer was written.
        level = 2000;
        waitReads(3);
        level = 3000;
        waitReads(2);
        recorder.resumeRecording();
        waitReads(2);
        recorder.stopRecording();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));

        ByteBuffer wav = read(file);
        boolean sawBefore = false, sawAfter = false;
        for (int i = 44; i < wav.capacity(); i += 2) {
            short sample = wav.getShort(i);
            assertFalse("sample read while paused was written", sample == 2000);
            // A 1000 after a 3000 would mean the samples before and after the pause are out of
            // order.
            if (sample == 1000) assertFalse(sawAfter);
            sawBefore |= sample == 1000;
            sawAfter |= sample == 3000;
        }
        assertTrue(sawBefore && sawAfter);
    }

    @Test
    public void stopsByItselfAtTheSpaceReserveAndBroadcasts() throws Exception {
        // The default source returns at once, so the 10,000 bytes left are reached quickly.
        File file = new File(app.getFilesDir(), "full.wav");
        // With 10,000 bytes above the 42,000,000 reserve, the test expects exactly 10,000 data
        // bytes.
        MyWaveRecorder recorder = recorder(file, 42000000L + 10000, AudioFormat.ENCODING_PCM_16BIT);
        recorder.startRecording();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));

        // 44 header bytes plus the 10,000 data bytes, and the data size field agrees.
        assertEquals(44 + 10000, file.length());
        assertEquals(10000, read(file).getInt(40));
        // The broadcast follows STOP on the recording thread.
        long end = System.currentTimeMillis() + 5000;
        boolean sent = false;
        while (!sent && System.currentTimeMillis() < end) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                sent |= RecordFragment.Broadcast_OUT_OF_FREE_SPACE_RECORDER.equals(intent.getAction());
            }
            Thread.sleep(5);
        }
        assertTrue(sent);
    }
}

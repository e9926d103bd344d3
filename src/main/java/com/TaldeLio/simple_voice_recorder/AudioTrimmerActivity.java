package com.TaldeLio.simple_voice_recorder;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.utils.Utility;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Saves the part of a recording between a chosen start and end as a new recording in the same
 * folder. ListenFragment starts it with the recording's path in "filePath" and gets the new path
 * back in "INTENT_AUDIO_FILE".
 */
public class AudioTrimmerActivity extends AppCompatActivity {
    /**
     * The offsets read below (sample rate at 24, block align at 32, sizes at 4 and 40) hold only
     * for this fixed 44-byte layout, the one MyWaveRecorder writes.
     */
    private static final int WAV_HEADER_SIZE = 44;
    private File audioFile;
    /**
     * The original's header, read in onCreate for .wav files only. The trimmed file gets a copy
     * with the two size fields rewritten.
     */
    private byte[] wavHeader;
    private SeekBar startSeekBar, endSeekBar;
    private TextView startTimeTxt, endTimeTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so the layout inflates with the current dark
        // or light style.
        if (Variables.isDarkTheme)
            setTheme(R.style.darkTheme);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_trimmer);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.trim_audio));
            //adds back arrow to the title bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The path comes only from the "filePath" extra; the new file is made next to this one.
        audioFile = new File(getIntent().getStringExtra("filePath"));

        // Both seek bars count milliseconds. A file that cannot be read keeps a length of 0, so
        // nothing can be saved from it.
        int duration = 0;
        try {
            duration = readDuration();
        } catch (IOException e) {
            e.printStackTrace();
        }

        TextView fileNameTxt = findViewById(R.id.trim_file_name_txt);
        TextView durationTxt = findViewById(R.id.trim_duration_txt);
        startTimeTxt = findViewById(R.id.trim_start_time_txt);
        endTimeTxt = findViewById(R.id.trim_end_time_txt);
        startSeekBar = findViewById(R.id.trim_start_seekbar);
        endSeekBar = findViewById(R.id.trim_end_seekbar);
        Button cancelBtn = findViewById(R.id.trim_cancel_btn);
        Button saveBtn = findViewById(R.id.trim_save_btn);

        fileNameTxt.setText(audioFile.getName());
        durationTxt.setText(getString(R.string.trim_length, Utility.parseDuration(String.valueOf(duration))));

        // One listener serves both bars and only updates the labels. The bars may cross here;
        // saveTrimmedAudio rejects a start that is not before the end.
        SeekBar.OnSeekBarChangeListener timeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == startSeekBar)
                    startTimeTxt.setText(Utility.parseDuration(String.valueOf(progress)));
                else
                    endTimeTxt.setText(Utility.parseDuration(String.valueOf(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        startSeekBar.setOnSeekBarChangeListener(timeListener);
        endSeekBar.setOnSeekBarChangeListener(timeListener);

        // The range starts as the whole recording.
        startSeekBar.setMax(duration);
        endSeekBar.setMax(duration);
        endSeekBar.setProgress(duration);
        startTimeTxt.setText(Utility.parseDuration("0"));
        endTimeTxt.setText(Utility.parseDuration(String.valueOf(duration)));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTrimmedAudio();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Length in milliseconds. For WAV it comes from the header and the file size, for m4a and 3gp
     * from the duration of the first track, which is the recorder's only track.
     */
    private int readDuration() throws IOException {
        // The check is case-sensitive, so a ".WAV" name is read through MediaExtractor instead of
        // the header.
        if (audioFile.getName().endsWith(".wav")) {
            wavHeader = new byte[WAV_HEADER_SIZE];
            RandomAccessFile in = new RandomAccessFile(audioFile, "r");
            in.readFully(wavHeader);
            in.close();

            ByteBuffer header = ByteBuffer.wrap(wavHeader).order(ByteOrder.LITTLE_ENDIAN);
            int sampleRate = header.getInt(24);
            int blockAlign = header.getShort(32);
            // Data bytes divided by block align gives whole frames. Example: a 320,044-byte file
            // of 16-bit mono has block align 2, so 160,000 frames.
            long frames = (audioFile.length() - WAV_HEADER_SIZE) / blockAlign;
            // Multiplying before dividing keeps millisecond precision. Example: 160,000 frames at
            // 16,000 Hz give 10,000 ms.
            return (int) (frames * 1000 / sampleRate);
        } else {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(audioFile.getPath());
            // KEY_DURATION is in microseconds. Example: 12,345,678 us become 12,345 ms.
            long durationUs = extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
            extractor.release();
            return (int) (durationUs / 1000);
        }
    }

    private void saveTrimmedAudio() {
        final int startMs = startSeekBar.getProgress();
        final int endMs = endSeekBar.getProgress();

        // An equal start and end would give an empty file, so it is rejected too.
        if (startMs >= endMs) {
            Toast.makeText(this, R.string.trim_start_before_end, Toast.LENGTH_SHORT).show();
            return;
        }

        // Same naming as the recorder uses for a taken name: memo.wav gives memo1.wav, then
        // memo2.wav.
        String name = audioFile.getName();
        // The name must contain a dot. The extension keeps it, for example ".m4a", and the base
        // path drops it.
        final String extension = name.substring(name.lastIndexOf("."));
        String fileName = new File(audioFile.getParent(), name.substring(0, name.lastIndexOf("."))).getPath();
        int i = 1;
        // Counting starts at 1, so the first trim of memo.wav is memo1.wav even if no other copy
        // exists.
        while (new File(fileName + (i) + extension).exists()) {
            i++;
        }
        final File trimmedFile = new File(fileName + (i) + extension);

        // The copy and the metadata read run off the UI thread; the list and the result are set
        // in runOnUiThread.
        new Thread() {
            public void run() {
                super.run();
                try {
                    // WAV is copied byte for byte; every other extension goes through MediaMuxer.
                    if (extension.equals(".wav"))
                        saveWav(trimmedFile, startMs, endMs);
                    else
                        saveCompressed(trimmedFile, startMs, endMs);
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AudioTrimmerActivity.this, R.string.trim_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                // The file is read for its list entry here on the worker thread, after it is fully
                // written.
                final RecordItem recordItem = Utility.getItemFromFile(trimmedFile);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.recordItems.add(recordItem);
                        Variables.shouldUpdateListen = true;

                        Intent result = new Intent();
                        // ListenFragment reads the new path back under this key.
                        result.putExtra("INTENT_AUDIO_FILE", trimmedFile.getPath());
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        }.start();
    }

    /**
     * Copies the whole sample frames from startMs up to endMs after the original's header, whose
     * RIFF and data sizes are set to the copied length.
     */
    private void saveWav(File trimmedFile, int startMs, int endMs) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(wavHeader).order(ByteOrder.LITTLE_ENDIAN);
        int sampleRate = header.getInt(24);
        int blockAlign = header.getShort(32);
        // The cast to long comes before the multiply. Example: 3,600,000 ms at 48,000 Hz is
        // 172,800,000,000, which would overflow an int. Frames round down: 1,500 ms at 44,100 Hz
        // gives 66,150.
        long startFrame = (long) startMs * sampleRate / 1000;
        long endFrame = (long) endMs * sampleRate / 1000;
        // Example: 66,150 frames of 16-bit mono give 132,300 bytes.
        long dataSize = (endFrame - startFrame) * blockAlign;

        // The RIFF size counts the 36 header bytes after the first 8 plus the data. Example:
        // 132,300 bytes of data give 132,336.
        header.putInt(4, (int) (36 + dataSize));
        header.putInt(40, (int) dataSize);

        RandomAccessFile in = new RandomAccessFile(audioFile, "r");
        FileOutputStream out = new FileOutputStream(trimmedFile);
        out.write(wavHeader);
        // The offset is a whole number of frames, so the copy starts on a sample boundary.
        in.seek(WAV_HEADER_SIZE + startFrame * blockAlign);

        byte[] buffer = new byte[65536];
        // If the original ends before endFrame, readFully throws, and the caller shows the failure
        // message.
        while (dataSize > 0) {
            int length = (int) Math.min(buffer.length, dataSize);
            in.readFully(buffer, 0, length);
            out.write(buffer, 0, length);
            dataSize -= length;
        }
        out.close();
        in.close();
    }

    /**
     * Copies the compressed samples whose times lie from startMs up to endMs into a new file of
     * the same container, with times shifted so the new file starts at 0.
     */
    private void saveCompressed(File trimmedFile, int startMs, int endMs) throws IOException {
        long startUs = startMs * 1000L;
        long endUs = endMs * 1000L;

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(audioFile.getPath());
        // Only track 0 is read and copied, matching readDuration.
        MediaFormat format = extractor.getTrackFormat(0);
        extractor.selectTrack(0);

        // MUXER_OUTPUT_3GPP exists from Android 8.0; older versions write 3gp files as MPEG-4.
        int outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        if (trimmedFile.getName().endsWith(".3gp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP;

        MediaMuxer muxer = new MediaMuxer(trimmedFile.getPath(), outputFormat);
        // The track must be added before start; the muxer accepts no new tracks after it.
        int track = muxer.addTrack(format);
        muxer.start();

        // A 1 MiB buffer is used when the format gives no maximum sample size.
        int bufferSize = 1024 * 1024;
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
            bufferSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Seeking may land before startUs, so earlier samples are skipped in the loop.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            long time = extractor.getSampleTime();
            // A negative size means the stream has ended. A sample at endUs or later is excluded,
            // so the range is half-open.
            if (size < 0 || time >= endUs)
                break;

            if (time >= startUs) {
                // Times are shifted so the first kept sample lands at 0. The sample flags are kept
                // so sync samples stay marked.
                info.set(0, size, time - startUs, extractor.getSampleFlags());
                muxer.writeSampleData(track, buffer, info);
            }
            extractor.advance();
        }

        // stop writes the container's index; the file cannot be played before it.
        muxer.stop();
        muxer.release();
        extractor.release();
    }
}

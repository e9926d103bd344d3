package com.TaldeLio.simple_voice_recorder.recorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

import com.TaldeLio.simple_voice_recorder.ui.record.RecordFragment;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.github.squti.androidwaverecorder.RecorderState;
import com.github.squti.androidwaverecorder.WaveConfig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Records mono PCM from AudioRecord on its own thread into a WAV file at filePath: a 44-byte
 * header, then the samples. STOP is reported from that thread once the header sizes are patched
 * and the file is closed, so a listener may keep or delete the file right away.
 */
public class MyWaveRecorder {
    /**
     * The header always says 1 channel, so this must stay mono unless wavHeader changes too.
     */
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    // The callers keep the same 42,000,000 bytes free for the system.
    private static final long RESERVED_SPACE = 42000000L;
    // The largest data size the header's 32-bit RIFF size can describe.
    private static final long MAX_WAV_DATA = 4294967295L - 36;

    private final String filePath;
    private final long availableSpace;
    private final Context context;
    private final WaveConfig waveConfig = new WaveConfig();
    // Null leaves the device default; true or false switches the suppressor where the device has one.
    private Boolean noiseSuppressorActive = null;
    private Function1<Integer, Unit> onAmplitudeListener;
    private Function1<RecorderState, Unit> onStateChangeListener;

    /**
     * Both flags are set from the caller's thread and read by the recording thread, hence
     * volatile.
     */
    private volatile boolean isRecording = false;
    private volatile boolean isPaused = false;

    public MyWaveRecorder(String filePath, long availableSpace, Context context) {
        this.filePath = filePath;
        this.availableSpace = availableSpace;
        this.context = context;
    }

    public WaveConfig getWaveConfig() {
        return waveConfig;
    }

    public void setNoiseSuppressorActive(boolean noiseSuppressorActive) {
        this.noiseSuppressorActive = noiseSuppressorActive;
    }

    public void setOnAmplitudeListener(Function1<Integer, Unit> onAmplitudeListener) {
        this.onAmplitudeListener = onAmplitudeListener;
    }

    public void setOnStateChangeListener(Function1<RecorderState, Unit> onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * Opens the file, writes the header and starts the microphone chosen in the tuning screen. If
     * the file cannot be opened nothing starts and no state is reported.
     */
    public void startRecording() {
        // The config is read once here. Changes made after startRecording do not affect the
        // running recording.
        final int sampleRate = waveConfig.getSampleRate();
        final int encoding = waveConfig.getAudioEncoding();
        // Example: 16-bit PCM gives 2 bytes per sample, float gives 4, 8-bit gives 1.
        final int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1
                : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        // This size in bytes is also the read size on the recording thread. Example of the
        // fallback below: 16,000 Hz at 2 bytes gives 3,200 bytes.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_MASK, encoding);
        // Devices without a minimum for this format report an error; a tenth of a second is read then.
        if (bufferSize <= 0) bufferSize = sampleRate * bytesPerSample / 10;
        // AudioRecord takes only whole frames.
        bufferSize -= bufferSize % bytesPerSample;
        // AudioRecord is created before the file is opened, which is why the failure path below
        // releases it.
        final AudioRecord audioRecord = new AudioRecord(Variables.audioSource, sampleRate, CHANNEL_MASK, encoding, bufferSize);

        final RandomAccessFile file;
        try {
            file = new RandomAccessFile(filePath, "rw");
            // Truncating first keeps bytes from an older, longer file at this path out of the new
            // one.
            file.setLength(0);
            file.write(wavHeader(sampleRate, encoding, bytesPerSample));
        } catch (IOException e) {
            e.printStackTrace();
            audioRecord.release();
            return;
        }

        final List<AudioEffect> effects = new ArrayList<>();
        int sessionId = audioRecord.getAudioSessionId();
        // The suppressor is touched only after setNoiseSuppressorActive. Every created effect is
        // kept so the thread can release it.
        if (noiseSuppressorActive != null && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(sessionId);
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(noiseSuppressorActive);
                effects.add(noiseSuppressor);
            }
        }
        // 1 turns the echo canceller on and 2 off; 0 leaves the device default.
        if ((Variables.echoCancellation == 1 || Variables.echoCancellation == 2) && AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler echoCanceler = AcousticEchoCanceler.create(sessionId);
            if (echoCanceler != null) {
                echoCanceler.setEnabled(Variables.echoCancellation == 1);
                effects.add(echoCanceler);
            }
        }

        // Clearing isPaused keeps a pause from an earlier run from carrying over. Both flags are
        // set before the thread starts, so its loop runs.
        isPaused = false;
        isRecording = true;
        audioRecord.startRecording();
        // START is reported on the caller's thread, while STOP comes from the recording thread.
        notifyState(RecorderState.START);

        final int readSize = bufferSize;
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudio(audioRecord, file, effects, encoding, bytesPerSample, readSize);
            }
        }, "MyWaveRecorder").start();
    }

    // While paused the microphone is still read, so resume continues with fresh audio, but nothing
    // is written.
    public void pauseRecording() {
        isPaused = true;
    }

    public void resumeRecording() {
        isPaused = false;
    }

    // The recording thread finishes the file and then reports STOP; a stopped recorder ignores this.
    public void stopRecording() {
        isRecording = false;
    }

    private void writeAudio(AudioRecord audioRecord, RandomAccessFile file, List<AudioEffect> effects,
                            int encoding, int bytesPerSample, int bufferSize) {
        // Example: with 100,000,000 bytes free the data may grow to 58,000,000 bytes.
        long limit = Math.min(availableSpace - RESERVED_SPACE, MAX_WAV_DATA);
        long written = 0;
        boolean outOfSpace = false;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
        byte[] data = buffer.array();
        // Both arrays match the byte buffer's size; each encoding uses only one of them.
        short[] shorts = new short[bufferSize / 2];
        float[] floats = new float[bufferSize / 4];
        try {
            while (isRecording) {
                int count;
                int peak = 0;
                // Clearing the position makes putShort and putFloat fill data from index 0, since
                // data is the buffer's backing array.
                buffer.clear();
                if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                    // 8-bit samples are unsigned around 128; the peak is scaled to the 16-bit range.
                    count = audioRecord.read(data, 0, data.length);
                    // Example: a byte of 255 gives 127 << 8 = 32,512.
                    for (int i = 0; i < count; i++) peak = Math.max(peak, Math.abs((data[i] & 0xFF) - 128) << 8);
                } else if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                    // Here count is in floats and is turned into bytes below.
                    count = audioRecord.read(floats, 0, floats.length, AudioRecord.READ_BLOCKING);
                    for (int i = 0; i < count; i++) {
                        buffer.putFloat(floats[i]);
                        // Samples outside -1..1 are clamped, so the peak never exceeds 32,767.
                        peak = Math.max(peak, (int) Math.min(32767f, Math.abs(floats[i]) * 32767f));
                    }
                    count *= 4;
                } else {
                    count = audioRecord.read(shorts, 0, shorts.length);
                    for (int i = 0; i < count; i++) {
                        buffer.putShort(shorts[i]);
                        peak = Math.max(peak, Math.abs(shorts[i]));
                    }
                    count *= 2;
                }
                // While paused, or after a failed read, nothing is written and no amplitude is
                // reported.
                if (count <= 0 || isPaused) continue;

                if (written + count > limit) {
                    // Whole samples up to the limit are written, then the recording ends by itself.
                    int fitting = (int) ((limit - written) / bytesPerSample * bytesPerSample);
                    file.write(data, 0, fitting);
                    written += fitting;
                    outOfSpace = true;
                    break;
                }
                file.write(data, 0, count);
                written += count;
                // The listener is invoked on the recording thread.
                if (onAmplitudeListener != null) onAmplitudeListener.invoke(peak);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Clearing the flag here makes a later stopRecording a no-op, even after an
            // out-of-space end.
            isRecording = false;
            try {
                // stop throws if the record never started; it is caught so the release calls still
                // run.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            audioRecord.release();
            for (AudioEffect effect : effects) effect.release();
            try {
                // The sizes come from the file's real length: RIFF size excludes the first 8
                // bytes, data size the 44-byte header.
                long length = file.length();
                file.seek(4);
                // Example: a 32,044-byte file gets a RIFF size of 32,036 and a data size of
                // 32,000.
                file.write(littleEndianInt(length - 8));
                file.seek(40);
                file.write(littleEndianInt(length - 44));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // STOP is sent only after the file is closed. The out-of-space broadcast follows it.
        notifyState(RecorderState.STOP);
        if (outOfSpace) {
            context.sendBroadcast(new Intent(RecordFragment.Broadcast_OUT_OF_FREE_SPACE_RECORDER));
        }
    }

    private void notifyState(RecorderState state) {
        if (onStateChangeListener != null) onStateChangeListener.invoke(state);
    }

    /**
     * Only the low 32 bits are written; MAX_WAV_DATA keeps the sizes within that range.
     */
    private static byte[] littleEndianInt(long value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
    }

    /**
     * Mono header with both sizes for an empty file; format 3 marks float samples, 1 integer PCM.
     * Example for 16000 Hz 16-bit: byte rate 32,000, block align 2.
     */
    private static byte[] wavHeader(int sampleRate, int encoding, int bytesPerSample) {
        // Offsets: RIFF size at 4, format at 20, channels at 22, rate at 24, byte rate at 28,
        // block align at 32, bits at 34, data size at 40.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII))
                .putInt(36)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16)
                .putShort((short) (encoding == AudioFormat.ENCODING_PCM_FLOAT ? 3 : 1))
                .putShort((short) 1)
                .putInt(sampleRate)
                .putInt(sampleRate * bytesPerSample)
                .putShort((short) bytesPerSample)
                .putShort((short) (bytesPerSample * 8))
                .put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt(0)
                .array();
    }
}

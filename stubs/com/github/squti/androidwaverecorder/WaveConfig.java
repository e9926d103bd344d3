// Stands in for com.github.squti.androidwaverecorder.WaveConfig from the androidwaverecorder
// library, which no registry serves; it holds the sample rate and PCM encoding MyWaveRecorder uses.
package com.github.squti.androidwaverecorder;

import android.media.AudioFormat;

public class WaveConfig {
    private int sampleRate = 16000;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getAudioEncoding() {
        return audioEncoding;
    }

    public void setAudioEncoding(int audioEncoding) {
        this.audioEncoding = audioEncoding;
    }
}

// Stands in for com.github.squti.androidwaverecorder.RecorderState from the androidwaverecorder
// library, which no registry serves; only the states the app uses are kept.
package com.github.squti.androidwaverecorder;

public enum RecorderState {
    START,
    STOP
}

/*
 * Runs the recording screen. One floating button starts, pauses and resumes a recording, and two
 * image buttons finish (keep) or cancel (delete) it. Compressed formats go through the platform
 * MediaRecorder, and ".wav" goes through MyWaveRecorder; the recorder is chosen once per session
 * from Variables.currFileRes and kept in lastFileExtension. A java.util.Timer polls the current
 * amplitude every 30 ms and posts it to the waveform view on the UI thread, while a Chronometer
 * carries the elapsed time across pauses through pauseOffset. The finish, cancel, size-limit,
 * start-failure, low-space and out-of-space paths all restore the same idle layout and set
 * isRecording false and isFirstTime true, and kept files are added to MyApplication.recordItems
 * and to the MediaStore audio table.
 */
package com.TaldeLio.simple_voice_recorder.ui.record;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.TaldeLio.simple_voice_recorder.MyApplication;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.recorder.MyWaveRecorder;
import com.TaldeLio.simple_voice_recorder.utils.Constants;
import com.TaldeLio.simple_voice_recorder.utils.Utility;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.github.squti.androidwaverecorder.RecorderState;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.visualizer.amplitude.AudioRecordView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Holds two static flags that drive the button state machine. Each session touches either
 * mediaRecorder or waveRecorder, never both, because each start method stops the other recorder
 * first.
 */
public class RecordFragment extends Fragment {
    /**
     * Non-null only while a compressed-format session is open. stopMediaRecording releases it and
     * sets it back to null, and the polling task checks it before reading the amplitude.
     */
    private MediaRecorder mediaRecorder = null;
    private Chronometer chronometer;
    private RecordViewModel recordViewModel;


    /**
     * Created for each WAV session by startWavRecording. stopWavRecording does not clear it, so a
     * non-null value does not mean that a WAV session is running.
     */
    private MyWaveRecorder waveRecorder;

    /**
     * Read by the WAV recorder's STOP listener: true keeps and registers the file, and false
     * deletes it. The cancel path sets it false and the listener sets it back to true, so each
     * cancel affects one stop only.
     */
    private boolean shouldSaveWav = true;
    /**
     * Holds the latest WAV level. The recorder's amplitude callback writes it and the 30 ms timer
     * task reads it; the two sides share no lock.
     */
    private int currentWavAmplitude = 0;
    /**
     * Holds the milliseconds already shown when the session was paused. On resume the chronometer
     * base becomes now minus this value, so the count continues. For example, if the session is
     * paused at 12,000 ms, the base on resume is now − 12,000 and the display goes on from 0:12.
     */
    private long pauseOffset = 0;
    /**
     * After this request code, onRequestPermissionsResult starts the recording if both checked
     * permissions are granted.
     */
    private static final int REQUEST_PERMISSIONS = 184;
    /**
     * Used for the request made when the screen is built. onRequestPermissionsResult has no case
     * for it, so the answer starts nothing.
     */
    private static final int REQUEST_PERMISSIONS_NO_START = 185;
    /**
     * Static, so every instance of the fragment shares these flags. onCreateView resets both when
     * it builds a new view.
     */
    private static boolean isRecording;
    /**
     * True when no session is open, so the next tap on the button starts a new file instead of
     * resuming one.
     */
    private static boolean isFirstTime = true;

    /**
     * Fixed at session start from Variables.currFileRes. The pause, resume, finish and cancel
     * handlers all branch on it, so changing the format setting mid-session does not switch
     * recorders.
     */
    private String lastFileExtension = "";

    private AudioRecordView audioRecordView;

    /**
     * Built on the first onCreateView and reused afterwards, so the bound views and listeners
     * survive later view requests.
     */
    private View mRootView = null;
    private FloatingActionButton recordFab;

    private EditText editRecord;
    private TextView fileTitleTxt;
    private TextView fileResTxt;
    private TextView tapToStart;
    private TextView storageLeftTxt;
    private TextView pausedTxt;
    private ImageView finishRecordImg;
    private ImageView cancelRecordImg;
    /**
     * A fresh Timer is made for each start or resume, because a cancelled java.util.Timer cannot
     * be scheduled again.
     */
    private Timer timer;
    /**
     * Action of the broadcast that onOutOfSpace listens for. The receiver is registered on the
     * hosting activity in onCreateView.
     */
    public static final String Broadcast_OUT_OF_FREE_SPACE_RECORDER = "com.TaldeLio.simple_voice_recorder.ui.listen.onOutOfSpace";
    /**
     * Requested once when the view is built, then reloaded by showAd after each finish or cancel
     * once ads are initialized.
     */
    private InterstitialAd interstitialAd;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the view. Later calls return the cached mRootView
        // after detaching it from its old parent, because a view cannot have two parents.
        if (mRootView == null) {
            recordViewModel =
                    ViewModelProviders.of(this).get(RecordViewModel.class);
            mRootView = inflater.inflate(R.layout.fragment_record, container, false);

            // A three-way switch on the static flags. If isRecording is true, the tap pauses.
            // Otherwise, if isFirstTime is true, it starts a new file. Otherwise it resumes the
            // paused session.
            final View.OnClickListener recordClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isRecording) {
                        isRecording = false;
                        recordFab.setImageResource(R.drawable.ic_record_white);
                        pausedTxt.setVisibility(View.VISIBLE);
                        // The WAV branch pauses with no API-level check.
                        if (lastFileExtension.equals(".wav")) {
                            // Stored before the clock stops so the resume branch can restore the
                            // same elapsed time.
                            pauseOffset = SystemClock.elapsedRealtime() - chronometer.getBase();
                            if (timer != null) timer.cancel();
                            chronometer.stop();
                            waveRecorder.pauseRecording();
                        } else {
                            // MediaRecorder.pause and resume exist only from API 24, hence SDK_INT
                            // > 23.
                            if (Build.VERSION.SDK_INT > 23) {
                                pauseOffset = SystemClock.elapsedRealtime() - chronometer.getBase();
                                if (timer != null) timer.cancel();
                                chronometer.stop();
                                if (mediaRecorder != null) mediaRecorder.pause();
                            } else {
                                // On older devices the pause is refused: the flag, icon and label
                                // are switched back to recording and a message is shown.
                                isRecording = true;
                                recordFab.setImageResource(R.drawable.ic_pause);
                                pausedTxt.setVisibility(View.INVISIBLE);
                                Toast.makeText(getContext(), R.string.version_sdk_mustbe_higher, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // The flags and icon switch to recording before any recorder starts. The
                        // failure paths in the start methods switch them back.
                        isRecording = true;
                        recordFab.setImageResource(R.drawable.ic_pause);
                        pausedTxt.setVisibility(View.INVISIBLE);

                        // Made before both branches. On a first start, startWavRecording schedules
                        // on this timer, while startMediaRecording cancels it and makes its own.
                        timer = new Timer();
                        if (isFirstTime) {
                            isFirstTime = false;
                            fileTitleTxt.setVisibility(View.VISIBLE);
                            finishRecordImg.setVisibility(View.VISIBLE);
                            cancelRecordImg.setVisibility(View.VISIBLE);

                            editRecord.setVisibility(View.GONE);
                            tapToStart.setVisibility(View.INVISIBLE);
                            storageLeftTxt.setVisibility(View.GONE);
                            fileResTxt.setVisibility(View.INVISIBLE);
                            chronometer.setVisibility(View.VISIBLE);
                            // Fixes the format for the whole session before
                            // checkPermissionsAndStartRecording picks a recorder from it.
                            lastFileExtension = Variables.currFileRes;

                            audioRecordView.recreate();
                            audioRecordView.setVisibility(View.VISIBLE);
                            // Either starts the recording now or only requests permissions. In the
                            // second case, the start comes from onRequestPermissionsResult.
                            checkPermissionsAndStartRecording();
                        } else {
                            if (lastFileExtension.equals(".wav")) {
                                if (waveRecorder != null) {
                                    waveRecorder.resumeRecording();
                                    // Rebuilds the base from pauseOffset so the shown time resumes
                                    // where it stopped.
                                    chronometer.setBase(SystemClock.elapsedRealtime() - pauseOffset);
                                    chronometer.start();
                                    // Starting at once and then every 30 ms, the last WAV level is
                                    // drawn on the UI thread. The null checks skip posting when
                                    // the fragment is detached, and a NullPointerException from a
                                    // racing detach is only logged.
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (waveRecorder != null && getActivity() != null) {
                                                try {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                audioRecordView.update(currentWavAmplitude);
                                                            } catch (NullPointerException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }, 0, 30);
                                }
                            } else if (mediaRecorder != null) {
                                if (Build.VERSION.SDK_INT > 23) {
                                    mediaRecorder.resume();
                                    chronometer.setBase(SystemClock.elapsedRealtime() - pauseOffset);
                                    chronometer.start();
                                    // MediaRecorder.getMaxAmplitude returns the peak since its
                                    // previous call, so each 30 ms sample covers one polling
                                    // interval.
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (mediaRecorder != null) {
                                                try {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                audioRecordView.update(mediaRecorder.getMaxAmplitude());
                                                            } catch (NullPointerException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }, 0, 30);
                                } else {
                                    // On API 23 and lower, resume is unavailable, so only a
                                    // message is shown.
                                    Toast.makeText(getContext(), R.string.version_sdk_mustbe_higher, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            };
            // The static flags may hold values from an earlier instance, so a freshly built screen
            // always starts idle.
            isRecording = false;
            isFirstTime = true;
            // Registers with the hosting activity, so this needs getActivity to be non-null here.
            // onDestroy removes the registration.
            register_onOutOfSpace();
            editRecord = mRootView.findViewById(R.id.edit_voice_record);
            recordFab = mRootView.findViewById(R.id.record_fab);
            audioRecordView = mRootView.findViewById(R.id.audio_recorder_view);
            fileTitleTxt = mRootView.findViewById(R.id.file_title_txt);
            tapToStart = mRootView.findViewById(R.id.tap_to_start);
            storageLeftTxt = mRootView.findViewById(R.id.storage_left_txt);
            fileResTxt = mRootView.findViewById(R.id.file_res_txt);
            pausedTxt = mRootView.findViewById(R.id.paused_txt);
            finishRecordImg = mRootView.findViewById(R.id.finish_record_img);
            cancelRecordImg = mRootView.findViewById(R.id.cancel_record_img);
            chronometer = mRootView.findViewById(R.id.my_chronometer);


            // Shows free space when the view is built. The same text is refreshed after each stop
            // and when the screen is shown with Variables.shouldUpdateFreeSpace set.
            storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
            fileResTxt.setText(Variables.currFileRes);

            // The first ad is requested up front, so showAd can find it loaded after the first
            // session.
            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.loadAd(new AdRequest.Builder().build());

            recordFab.setOnClickListener(recordClick);

            // Ends the session and keeps the file. The idle layout and clock are reset first, and
            // then the active recorder is stopped.
            finishRecordImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordFab.setImageResource(R.drawable.ic_record_white);
                    storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
                    pausedTxt.setVisibility(View.INVISIBLE);
                    fileTitleTxt.setVisibility(View.INVISIBLE);
                    finishRecordImg.setVisibility(View.INVISIBLE);
                    cancelRecordImg.setVisibility(View.INVISIBLE);

                    editRecord.setVisibility(View.VISIBLE);
                    tapToStart.setVisibility(View.VISIBLE);
                    storageLeftTxt.setVisibility(View.VISIBLE);
                    fileResTxt.setVisibility(View.VISIBLE);
                    chronometer.setVisibility(View.INVISIBLE);
                    audioRecordView.setVisibility(View.INVISIBLE);
                    isRecording = false;
                    isFirstTime = true;
                    chronometer.stop();
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    pauseOffset = 0;
                    // For WAV, the file is saved later by the STOP listener set in
                    // startWavRecording, so shouldSaveWav must be true before the stop is
                    // requested.
                    if (lastFileExtension.equals(".wav")) {
                        shouldSaveWav = true;
                        stopWavRecording();
                    } else {
                        stopMediaRecording();
                        // Rebuilds the path from the title label, which startMediaRecording set to
                        // the chosen file name with its extension.
                        final File recordedFile = new File(Variables.externalFilePath + "/" + fileTitleTxt.getText().toString());
                        // The size is read after the recorder has stopped, so it reflects the
                        // finished file.
                        final long fileSize = recordedFile.length();
                        // Builds the list item off the UI thread. Variables.shouldUpdateListen is
                        // set only after the item has been added.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.recordItems.add(Utility.getItemFromFile(recordedFile));
                                Variables.shouldUpdateListen = true;
                            }
                        }).start();
                        // Registers the file in the MediaStore audio table by its path. Any
                        // failure is only logged, and the saved message still shows.
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.MediaColumns.DATA, recordedFile.getAbsolutePath());
                            cv.put(MediaStore.MediaColumns.TITLE, recordedFile.getName());
                            cv.put(MediaStore.MediaColumns.SIZE, fileSize);
                            cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            cv.put(MediaStore.Audio.Media.ARTIST, getContext().getApplicationInfo().name);
                            cv.put(MediaStore.Audio.Media.IS_MUSIC, true);
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(recordedFile.getAbsolutePath());
                            Uri newUri = getContext().getContentResolver().insert(uri, cv);
                            Log.e("final URI >> ", newUri + " >> " + recordedFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(getContext(), R.string.recording_saved, Toast.LENGTH_SHORT).show();
                    }
                    showAd();
                }
            });

            // Discards the session. It shows the same idle layout as finish and then removes the
            // file.
            cancelRecordImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordFab.setImageResource(R.drawable.ic_record_white);
                    pausedTxt.setVisibility(View.INVISIBLE);
                    fileTitleTxt.setVisibility(View.INVISIBLE);
                    finishRecordImg.setVisibility(View.INVISIBLE);
                    cancelRecordImg.setVisibility(View.INVISIBLE);
                    editRecord.setVisibility(View.VISIBLE);
                    tapToStart.setVisibility(View.VISIBLE);
                    storageLeftTxt.setVisibility(View.VISIBLE);
                    fileResTxt.setVisibility(View.VISIBLE);
                    chronometer.setVisibility(View.INVISIBLE);
                    audioRecordView.setVisibility(View.INVISIBLE);
                    isRecording = false;
                    isFirstTime = true;
                    chronometer.stop();
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    pauseOffset = 0;
                    if (lastFileExtension.equals(".wav")) {
                        // The STOP listener is told to delete only when a WAV recorder exists. Its
                        // delete path sets the flag back to true.
                        if (waveRecorder != null) shouldSaveWav = false;
                        stopWavRecording();
                    } else {
                        // The recorder is stopped and released before the delete, so nothing is
                        // still writing to the file.
                        stopMediaRecording();
                        final File recordedFile = new File(Variables.externalFilePath + "/" + fileTitleTxt.getText().toString());
                        // The title label still holds the name chosen at start, so this points at
                        // the file just recorded.
                        deleteRecording(recordedFile);
                    }
                    showAd();
                }
            });

            // Asks for permissions when the screen is built, using the request code whose answer
            // starts nothing.
            checkPermissions();

        } else {
            // When the cached view has no parent, the cast value is null and the resulting
            // NullPointerException is only logged.
            try {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return mRootView;
    }

    /**
     * Runs after each finish or cancel. Nothing happens until Variables.mobileAdsInitialized is
     * set. After that, a loaded ad is shown when Variables.shouldShowAd is true, and a new ad is
     * requested whether or not one was shown. Any exception is only logged.
     */
    private void showAd() {
        try {
            if (Variables.mobileAdsInitialized) {
                if (interstitialAd.isLoaded()) {
                    if (Variables.shouldShowAd) {
                        interstitialAd.show();
                    }
                    Variables.shouldShowAd = !Variables.shouldShowAd;
                }
                interstitialAd.loadAd(new AdRequest.Builder().build());
                Variables.shouldShowAd = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a compressed recording at fileName plus lastFileExtension, where fileName is a full
     * path without an extension. When 44,000,000 bytes or fewer are free, it refuses to start and
     * restores the idle layout.
     */
    private void startMediaRecording(String fileName) {
        long availableInternalMemorySizeLong = getAvailableInternalMemorySizeLong();
        if (availableInternalMemorySizeLong > 44000000) {
            // Picks the first free name. If "memo.m4a" exists, it tries "memo1.m4a", "memo2.m4a"
            // and so on; with "memo.m4a" and "memo1.m4a" present, i stops at 2 and the file
            // becomes "memo2.m4a".
            int i = 1;
            if (new File(fileName + lastFileExtension).exists()) {
                while (new File(fileName + i + lastFileExtension).exists()) {
                    i++;
                }
                fileName = fileName + i;
            }
            fileTitleTxt.setText(new File(fileName + lastFileExtension).getName());
            // Only one recorder runs at a time, so a leftover WAV recorder is stopped first.
            if (waveRecorder != null) stopWavRecording();

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(Variables.audioSource);
            mediaRecorder.setAudioEncodingBitRate(Variables.audioBitrate);
            mediaRecorder.setOutputFile(fileName + lastFileExtension);
            mediaRecorder.setAudioSamplingRate(Variables.recordingSampleRate);
            // Caps the file so that about 42,000,000 bytes stay free. For example, 100,000,000
            // available bytes give a 58,000,000-byte limit, and the 44,000,000 entry check keeps
            // the limit above 2,000,000 bytes.
            mediaRecorder.setMaxFileSize(availableInternalMemorySizeLong - 42000000);
            // When the cap is reached, the session is ended and the file kept, using the same
            // steps as the finish button for compressed formats.
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        recordFab.setImageResource(R.drawable.ic_record_white);
                        storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
                        pausedTxt.setVisibility(View.INVISIBLE);
                        fileTitleTxt.setVisibility(View.INVISIBLE);
                        finishRecordImg.setVisibility(View.INVISIBLE);
                        cancelRecordImg.setVisibility(View.INVISIBLE);

                        editRecord.setVisibility(View.VISIBLE);
                        tapToStart.setVisibility(View.VISIBLE);
                        storageLeftTxt.setVisibility(View.VISIBLE);
                        fileResTxt.setVisibility(View.VISIBLE);
                        chronometer.setVisibility(View.INVISIBLE);
                        audioRecordView.setVisibility(View.INVISIBLE);
                        isRecording = false;
                        isFirstTime = true;
                        timer.cancel();
                        chronometer.stop();
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        pauseOffset = 0;
                        stopMediaRecording();
                        final File recordedFile = new File(Variables.externalFilePath + "/" + fileTitleTxt.getText().toString());
                        final long fileSize = recordedFile.length();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.recordItems.add(Utility.getItemFromFile(recordedFile));
                                Variables.shouldUpdateListen = true;
                            }
                        }).start();
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.MediaColumns.DATA, recordedFile.getAbsolutePath());
                            cv.put(MediaStore.MediaColumns.TITLE, recordedFile.getName());
                            cv.put(MediaStore.MediaColumns.SIZE, fileSize);
                            cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            cv.put(MediaStore.Audio.Media.ARTIST, getContext().getApplicationInfo().name);
                            cv.put(MediaStore.Audio.Media.IS_MUSIC, true);
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(recordedFile.getAbsolutePath());
                            Uri newUri = getContext().getContentResolver().insert(uri, cv);
                            Log.e("final URI >> ", newUri + " >> " + recordedFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(getContext(), R.string.recording_saved, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // ".m4a" gets MPEG-4 with AAC, and any other non-WAV extension gets 3GP with AMR
            // narrowband.
            if (lastFileExtension.equals(".m4a")) {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }


            // A failed prepare ends the session at once: the idle layout returns, a message shows,
            // and stopMediaRecording releases the recorder, whose stop call fails and is only
            // logged.
            try {
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                recordFab.setImageResource(R.drawable.ic_record_white);
                pausedTxt.setVisibility(View.INVISIBLE);
                fileTitleTxt.setVisibility(View.INVISIBLE);
                finishRecordImg.setVisibility(View.INVISIBLE);
                cancelRecordImg.setVisibility(View.INVISIBLE);
                editRecord.setVisibility(View.VISIBLE);
                tapToStart.setVisibility(View.VISIBLE);
                storageLeftTxt.setVisibility(View.VISIBLE);
                fileResTxt.setVisibility(View.VISIBLE);
                chronometer.setVisibility(View.INVISIBLE);
                audioRecordView.setVisibility(View.INVISIBLE);
                isRecording = false;
                isFirstTime = true;
                Toast.makeText(getContext(), R.string.cant_record, Toast.LENGTH_SHORT).show();
                stopMediaRecording();
                return;
            }
            try {
                mediaRecorder.start();
                // The old timer is cancelled and replaced, because a cancelled Timer cannot take
                // new tasks.
                if (timer != null) timer.cancel();
                timer = new Timer();
                // The clock starts from zero for the new file.
                pauseOffset = 0;
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();

                // The task runs on the timer's background thread and posts each view update to the
                // UI thread. getActivity can be null after a detach; the resulting exception is
                // caught and logged.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mediaRecorder != null) {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            audioRecordView.update(mediaRecorder.getMaxAmplitude());
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 0, 30);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                recordFab.setImageResource(R.drawable.ic_record_white);
                pausedTxt.setVisibility(View.INVISIBLE);
                fileTitleTxt.setVisibility(View.INVISIBLE);
                finishRecordImg.setVisibility(View.INVISIBLE);
                cancelRecordImg.setVisibility(View.INVISIBLE);
                editRecord.setVisibility(View.VISIBLE);
                tapToStart.setVisibility(View.VISIBLE);
                storageLeftTxt.setVisibility(View.VISIBLE);
                fileResTxt.setVisibility(View.VISIBLE);
                chronometer.setVisibility(View.INVISIBLE);
                audioRecordView.setVisibility(View.INVISIBLE);
                isRecording = false;
                isFirstTime = true;
                Toast.makeText(getContext(), R.string.cant_record, Toast.LENGTH_SHORT).show();
                stopMediaRecording();
            }


        } else {
            // Not enough space: no recorder is built, no file is created, and the user is told.
            recordFab.setImageResource(R.drawable.ic_record_white);
            pausedTxt.setVisibility(View.INVISIBLE);
            fileTitleTxt.setVisibility(View.INVISIBLE);
            finishRecordImg.setVisibility(View.INVISIBLE);
            cancelRecordImg.setVisibility(View.INVISIBLE);
            editRecord.setVisibility(View.VISIBLE);
            tapToStart.setVisibility(View.VISIBLE);
            storageLeftTxt.setVisibility(View.VISIBLE);
            fileResTxt.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.INVISIBLE);
            audioRecordView.setVisibility(View.INVISIBLE);
            isRecording = false;
            isFirstTime = true;
            Toast.makeText(getContext(), R.string.less_than_2_mb_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * WAV counterpart of startMediaRecording, with the same free-space check and name search. The
     * file is written by MyWaveRecorder, and saving or deleting happens in its STOP callback
     * rather than in the button handlers.
     */
    private void startWavRecording(String fileName) {
        // Cleared so the waveform does not start from the previous session's level.
        currentWavAmplitude = 0;

        long availableInternalMemorySizeLong = getAvailableInternalMemorySizeLong();
        if (availableInternalMemorySizeLong > 44000000) {
            int i = 1;
            if (new File(fileName + lastFileExtension).exists()) {
                while (new File(fileName + i + lastFileExtension).exists()) {
                    i++;
                }
                fileName = fileName + i;
            }
            // Captured as final for the STOP callback, which uses it to find the file after the
            // session ends.
            final String filePathWithExtension = fileName + lastFileExtension;
            fileTitleTxt.setText(new File(fileName + lastFileExtension).getName());
            // Only one recorder runs at a time, so an open MediaRecorder is stopped and released
            // first.
            if (mediaRecorder != null) stopMediaRecording();
            // Nothing is built or started when the fragment has no context.
            if (getContext() != null) {
                waveRecorder = new MyWaveRecorder(fileName + lastFileExtension, availableInternalMemorySizeLong, getContext());
                waveRecorder.getWaveConfig().setSampleRate(Variables.recordingSampleRate);

                // Maps the chosen bitrate setting to a PCM sample format. The low constant gives
                // 8-bit, the highest gives 32-bit float, and any other value gives 16-bit.
                switch (Variables.audioBitrate) {
                    case Constants.LOW_SOUND_QUALITY_BITRATE:
                        waveRecorder.getWaveConfig().setAudioEncoding(AudioFormat.ENCODING_PCM_8BIT);
                        break;
                    case Constants.HIGHEST_SOUND_QUALITY_BITRATE:
                        waveRecorder.getWaveConfig().setAudioEncoding(AudioFormat.ENCODING_PCM_FLOAT);
                        break;
                    default:
                        waveRecorder.getWaveConfig().setAudioEncoding(AudioFormat.ENCODING_PCM_16BIT);
                        break;
                }

                // Only ON or OFF change the suppressor; any other value leaves the recorder's own
                // setting.
                switch (Variables.noiseSuppression) {
                    case Constants.ON:
                        waveRecorder.setNoiseSuppressorActive(true);
                        break;
                    case Constants.OFF:
                        waveRecorder.setNoiseSuppressorActive(false);
                        break;
                }

                // Stores each reported level for the polling task. Returning null satisfies the
                // Kotlin Unit return type from Java.
                waveRecorder.setOnAmplitudeListener(new Function1<Integer, Unit>() {
                    @Override
                    public Unit invoke(Integer amp) {
                        currentWavAmplitude = amp;
                        return null;
                    }
                });

                // Only STOP is handled; every other state falls to the default case and does
                // nothing.
                waveRecorder.setOnStateChangeListener(new Function1<RecorderState, Unit>() {
                    @Override
                    public Unit invoke(RecorderState recorderState) {
                        switch (recorderState) {
                            case STOP:
                                // To keep the file, it is added to the in-app list off the UI
                                // thread and registered with MediaStore, and then the screen is
                                // reset.
                                if (shouldSaveWav) {
                                    final File recordedFile = new File(filePathWithExtension);
                                    final long fileSize = recordedFile.length();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyApplication.recordItems.add(Utility.getItemFromFile(recordedFile));
                                            Variables.shouldUpdateListen = true;
                                        }
                                    }).start();
                                    try {
                                        ContentValues cv = new ContentValues();
                                        cv.put(MediaStore.MediaColumns.DATA, recordedFile.getAbsolutePath());
                                        cv.put(MediaStore.MediaColumns.TITLE, recordedFile.getName());
                                        cv.put(MediaStore.MediaColumns.SIZE, fileSize);
                                        cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                        cv.put(MediaStore.Audio.Media.ARTIST, getContext().getApplicationInfo().name);
                                        cv.put(MediaStore.Audio.Media.IS_MUSIC, true);
                                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(recordedFile.getAbsolutePath());
                                        Uri newUri = getContext().getContentResolver().insert(uri, cv);
                                        Log.e("final URI >> ", newUri + " >> " + recordedFile.getAbsolutePath());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The view work is posted to the main thread so that views are
                                    // touched only there. It is skipped when the fragment has no
                                    // activity.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                recordFab.setImageResource(R.drawable.ic_record_white);
                                                storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
                                                pausedTxt.setVisibility(View.INVISIBLE);
                                                fileTitleTxt.setVisibility(View.INVISIBLE);
                                                finishRecordImg.setVisibility(View.INVISIBLE);
                                                cancelRecordImg.setVisibility(View.INVISIBLE);

                                                editRecord.setVisibility(View.VISIBLE);
                                                tapToStart.setVisibility(View.VISIBLE);
                                                storageLeftTxt.setVisibility(View.VISIBLE);
                                                fileResTxt.setVisibility(View.VISIBLE);
                                                chronometer.setVisibility(View.INVISIBLE);
                                                audioRecordView.setVisibility(View.INVISIBLE);
                                                isRecording = false;
                                                isFirstTime = true;
                                                chronometer.stop();
                                                chronometer.setBase(SystemClock.elapsedRealtime());
                                                pauseOffset = 0;
                                                // Ends the amplitude polling for this session; the
                                                // next start or resume makes a new Timer.
                                                timer.cancel();
                                                Toast.makeText(getActivity(), R.string.recording_saved, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                } else {
                                    // Reset first, so the next stop saves by default.
                                    shouldSaveWav = true;
                                    // The reset and the deleted message follow only a successful
                                    // delete. The cancel button has already restored most of the
                                    // idle layout itself.
                                    if (new File(filePathWithExtension).delete()) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    recordFab.setImageResource(R.drawable.ic_record_white);
                                                    storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
                                                    pausedTxt.setVisibility(View.INVISIBLE);
                                                    fileTitleTxt.setVisibility(View.INVISIBLE);
                                                    finishRecordImg.setVisibility(View.INVISIBLE);
                                                    cancelRecordImg.setVisibility(View.INVISIBLE);

                                                    editRecord.setVisibility(View.VISIBLE);
                                                    tapToStart.setVisibility(View.VISIBLE);
                                                    storageLeftTxt.setVisibility(View.VISIBLE);
                                                    fileResTxt.setVisibility(View.VISIBLE);
                                                    chronometer.setVisibility(View.INVISIBLE);
                                                    audioRecordView.setVisibility(View.INVISIBLE);
                                                    isRecording = false;
                                                    isFirstTime = true;
                                                    chronometer.stop();
                                                    chronometer.setBase(SystemClock.elapsedRealtime());
                                                    pauseOffset = 0;
                                                    timer.cancel();
                                                    Toast.makeText(getActivity(), R.string.recording_deleted, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return null;
                    }
                });
                // After the start, the clock is reset to zero and polling begins on the timer made
                // by the tap that opened the session.
                waveRecorder.startRecording();


                pauseOffset = 0;
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                // Same 30 ms polling as the resume path. It reads currentWavAmplitude rather than
                // asking the recorder.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (waveRecorder != null && getActivity() != null) {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            audioRecordView.update(currentWavAmplitude);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 0, 30);
            }

        } else {
            // Not enough space: no WAV recorder is built, and the screen returns to idle with a
            // message.
            recordFab.setImageResource(R.drawable.ic_record_white);
            pausedTxt.setVisibility(View.INVISIBLE);
            fileTitleTxt.setVisibility(View.INVISIBLE);
            finishRecordImg.setVisibility(View.INVISIBLE);
            cancelRecordImg.setVisibility(View.INVISIBLE);

            editRecord.setVisibility(View.VISIBLE);
            tapToStart.setVisibility(View.VISIBLE);
            storageLeftTxt.setVisibility(View.VISIBLE);
            fileResTxt.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.INVISIBLE);
            audioRecordView.setVisibility(View.INVISIBLE);
            isRecording = false;
            isFirstTime = true;
            Toast.makeText(getContext(), R.string.less_than_2_mb_available, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stops and releases the MediaRecorder and resets the clock. stop() on a recorder that never
     * started throws, which is only logged. mediaRecorder must be non-null.
     */
    private void stopMediaRecording() {
        if (chronometer != null) {
            chronometer.stop();
            chronometer.setBase(SystemClock.elapsedRealtime());
        }
        pauseOffset = 0;
        if (timer != null) timer.cancel();
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Release runs even when stop failed. Clearing the field makes the polling task and later
        // checks see that no recorder is open.
        mediaRecorder.release();
        mediaRecorder = null;
        if (storageLeftTxt != null) {
            storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
        }
    }

    /**
     * Stops the WAV recorder and resets the clock. The file is saved or deleted later by the STOP
     * listener, which reads shouldSaveWav, so callers set that flag first. A null recorder or a
     * failing stop raises a RuntimeException that is only logged, and waveRecorder is not cleared.
     */
    private void stopWavRecording() {
        if (chronometer != null) {
            chronometer.stop();
            chronometer.setBase(SystemClock.elapsedRealtime());
        }
        pauseOffset = 0;
        if (timer != null) timer.cancel();
        try {
            waveRecorder.stopRecording();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (storageLeftTxt != null) {
            storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
        }
    }

    /**
     * Shows the deleted message only when the file was actually removed. A missing file produces
     * no message.
     */
    private void deleteRecording(File recordingFile) {
        if (recordingFile.delete()) {
            Toast.makeText(getContext(), R.string.recording_deleted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run while the fragment is attached, because getActivity is used without a check.
     */
    private void register_onOutOfSpace() {
        IntentFilter intentFilter = new IntentFilter(Broadcast_OUT_OF_FREE_SPACE_RECORDER);
        getActivity().registerReceiver(onOutOfSpace, intentFilter);
    }

    /**
     * Resets the screen, clock and polling when the out-of-space broadcast arrives; it does not
     * stop mediaRecorder or waveRecorder itself. The audioRecordView check skips the work before
     * the views are bound.
     */
    private BroadcastReceiver onOutOfSpace = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (audioRecordView != null) {
                recordFab.setImageResource(R.drawable.ic_record_white);
                storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
                pausedTxt.setVisibility(View.INVISIBLE);
                fileTitleTxt.setVisibility(View.INVISIBLE);
                finishRecordImg.setVisibility(View.INVISIBLE);
                cancelRecordImg.setVisibility(View.INVISIBLE);

                editRecord.setVisibility(View.VISIBLE);
                tapToStart.setVisibility(View.VISIBLE);
                storageLeftTxt.setVisibility(View.VISIBLE);
                fileResTxt.setVisibility(View.VISIBLE);
                chronometer.setVisibility(View.INVISIBLE);
                audioRecordView.setVisibility(View.INVISIBLE);
                isRecording = false;
                isFirstTime = true;
                if (timer != null) timer.cancel();
                if (chronometer != null) {
                    chronometer.stop();
                    chronometer.setBase(SystemClock.elapsedRealtime());
                }
                pauseOffset = 0;
                storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));
            }
        }
    };


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            fileResTxt.setText(Variables.currFileRes);
            if (Variables.shouldUpdateFreeSpace) {
                // The flag is cleared before the refresh, so one request gives one update.
                Variables.shouldUpdateFreeSpace = false;
                storageLeftTxt.setText(getAvailableInternalMemorySize() + " " + getString(R.string.remain));

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the format label in line with Variables.currFileRes whenever the fragment resumes.
        fileResTxt.setText(Variables.currFileRes);
    }

    /**
     * A request is made when either recording audio or reading storage is missing. Write access is
     * asked for as well, but its state is not checked here.
     */
    private void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS_NO_START);

        }

    }

    /**
     * Starts recording only when both checked permissions are already held. Otherwise the start
     * waits for onRequestPermissionsResult with REQUEST_PERMISSIONS.
     */
    private void checkPermissionsAndStartRecording() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS);
        } else {
            // mkdirs also creates missing parent folders, and its result is not checked.
            File file = new File(Variables.externalFilePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (lastFileExtension.equals(".wav")) {
                // The path has no extension yet; the start methods add the number suffix and
                // lastFileExtension.
                startWavRecording(new File(Variables.externalFilePath + "/" + editRecord.getText().toString()).getPath());
            } else {
                startMediaRecording(new File(Variables.externalFilePath + "/" + editRecord.getText().toString()).getPath());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only REQUEST_PERMISSIONS is acted on; results for REQUEST_PERMISSIONS_NO_START change
        // nothing here.
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Indexes 0 and 1 follow the request order, RECORD_AUDIO then
                // READ_EXTERNAL_STORAGE, and the write result at index 2 is ignored. An empty or
                // one-element array counts as a denial.
                if (grantResults.length > 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        File file = new File(Variables.externalFilePath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        if (lastFileExtension.equals(".wav")) {
                            startWavRecording(new File(Variables.externalFilePath + "/" + editRecord.getText().toString()).getPath());
                        } else {
                            startMediaRecording(new File(Variables.externalFilePath + "/" + editRecord.getText().toString()).getPath());
                        }

                    } else {
                        Toast.makeText(getContext(), R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                        // A denial closes the hosting activity along with the toast.
                        getActivity().finish();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }

                break;
        }
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from 60 minutes on. 3,725,000 ms gives "1:02:05",
     * and exactly 60 minutes gives "1:00:00".
     */
    private String parseDuration(long durationInMillis) {
        int totalSeconds = (int) durationInMillis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        String durationTxt = "";
        if (minutes >= 60) {
            int hours = minutes / 60;
            minutes %= 60;
            durationTxt = hours + ":";
            if (minutes < 10) durationTxt += "0";
        }
        durationTxt += minutes + ":";
        if (seconds < 10) durationTxt += "0";
        durationTxt += seconds;
        return durationTxt;
    }


    /**
     * Returns the bytes on the data partition that are available to the app, computed as free
     * blocks times block size. For example, 250,000 blocks of 4,096 bytes give 1,024,000,000.
     */
    private long getAvailableInternalMemorySizeLong() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    // Reported free space keeps a reserve of about 42 MB out of the total.
    private String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return formatSize((availableBlocks * blockSize) - 42000000);
    }


    /**
     * Divides by 1024 for each step up to GB. For example, 500,000,000 bytes go to 488,281 and
     * then 476, giving "476 MB". 1,500,000,000 go to 1,464,843, then 1,430, then 1, giving "1 GB".
     */
    private String formatSize(long size) {
        String suffix = null;

        // Values under 1 MB, including negative ones, get no suffix and become "<1 MB" below.
        if (size >= 1024) {
            size /= 1024L;
            if (size >= 1024) {
                size /= 1024L;
                if (size >= 1024) {
                    size /= 1024L;
                    suffix = " GB";
                } else {
                    suffix = " MB";
                }
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a comma every three digits from the right, so "1023" becomes "1,023" and a GB
        // count of 12345 becomes "12,345".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        else resultBuffer = new StringBuilder("<1 MB");
        return resultBuffer.toString();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The waveform view is recreated on every configuration change, such as a rotation, once
        // it exists.
        if (audioRecordView != null) audioRecordView.recreate();

    }

    private static short getShort(byte argB1, byte argB2) {
        return (short) (argB1 | (argB2 << 8));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver added in onCreateView. A receiver that is not registered, or a
        // missing activity, raises a RuntimeException that is only logged.
        try {
            getActivity().unregisterReceiver(onOutOfSpace);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

}

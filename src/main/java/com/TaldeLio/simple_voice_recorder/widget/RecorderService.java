/*
 * Runs one recording session as a foreground service. On creation it checks permissions, copies
 * the saved recording preferences into the static Variables fields, picks a free file name in the
 * VoiceRecorder folder, and starts either MyWaveRecorder for ".wav" or a MediaRecorder for any
 * other extension. Free space on the data partition decides whether recording may start and caps
 * the file size. While recording, a 30 ms Timer broadcasts the elapsed time to
 * RecorderWidgetProvider, alongside started and stopped broadcasts. A stop comes from the
 * registered stop broadcast, the size cap or the WAV recorder's STOP state; each saving path adds
 * a RecordItem to MyApplication.recordItems, inserts the file into MediaStore, sets Variables
 * flags and calls stopSelf. A nested AsyncTask holds a separate AudioRecord-to-WAV writer with its
 * own header code.
 */
package com.TaldeLio.simple_voice_recorder.widget;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.TaldeLio.simple_voice_recorder.MyApplication;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.recorder.MyWaveRecorder;
import com.TaldeLio.simple_voice_recorder.utils.Constants;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.github.squti.androidwaverecorder.RecorderState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class RecorderService extends Service {
    /**
     * Replaced with a fresh Timer at each recording start, because a cancelled java.util.Timer
     * rejects new tasks. Every stop path cancels it so the elapsed-time broadcasts end with the
     * recording.
     */
    private Timer timer;
    /**
     * Non-null only while the compressed-format path owns a recorder. stopMediaRecording releases
     * it and sets it back to null, and the null checks in startWavRecording and the stop receiver
     * rely on that.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Set only on the WAV path. MediaPrepare and the stop receiver stop it when it is non-null.
     */
    private MyWaveRecorder waveRecorder;

    /**
     * Wall-clock milliseconds. startTime is taken right after recording starts, and the timer task
     * writes mCurrTime as the difference on the timer's own thread.
     */
    private long mCurrTime = 0, startTime = 0;
    /**
     * File name with extension of the clip being recorded, for example Voice Recording2.m4a. Every
     * save path rebuilds the full path from the VoiceRecorder folder plus this name, so it must be
     * set before recording starts.
     */
    private String fileTitle = "";

    /**
     * Shared formatter for the saved-clip date: weekday, two-digit day, month abbreviation and
     * four-digit year, with English day and month names whatever the device locale.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);

    @Override
    public void onCreate() {
        // The whole session begins here rather than in onStartCommand, so it runs once per service
        // instance.
        super.onCreate();

        // From API 26 on, a service started in the foreground must post a notification on a
        // channel through startForeground. This uses notification id 1 and a fixed channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel for the foreground service
            String channelId = "widget_recorder_channel";
            String channelName = "Widget Voice Recorder channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            // Create a notification for the foreground service
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("")
                    .setContentText("");

            // Start the service in the foreground
            startForeground(1, notificationBuilder.build());
        }

        // Order matters here. The timer must exist before the start methods call timer.cancel().
        // The stop receiver is registered before recording begins, so a stop broadcast is already
        // handled once recording is under way.
        timer = new Timer();
        register_buttonClicked();
        checkPermissionsAndStartRecording();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only defers to the default behaviour. Recording is started from onCreate, so a further
        // start command sent while the service is alive does not begin a second recording.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Recording is allowed only when both RECORD_AUDIO and READ_EXTERNAL_STORAGE are granted. If
     * either is missing, the method broadcasts the stopped state, shows a toast and stops the
     * service without touching storage. On success it copies the six recording preferences into
     * the static Variables fields, which the start methods and MediaPrepare then read instead of
     * taking them as parameters.
     */
    private void checkPermissionsAndStartRecording() {
        // Check for necessary permissions before starting the recording
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Get the directory for saving recordings
            File VoiceRecordDir;

            // Below Android 10 the folder sits in shared external storage. From Android 10 on it
            // is the app-specific external files directory. Every save handler repeats this same
            // rule, so they must change in step with it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                VoiceRecordDir = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
            } else {
                VoiceRecordDir = new File(getApplicationContext().getExternalFilesDir(null), "VoiceRecorder");
            }

            String ParentPath = VoiceRecordDir.getPath();
            if (!VoiceRecordDir.exists()) {
                VoiceRecordDir.mkdirs();
            }

            // Retrieve user preferences for recording settings
            SharedPreferences soundQualityPref = getSharedPreferences("SoundQualityPref", MODE_PRIVATE);
            // Each preference lives in its own SharedPreferences file under one key. Defaults
            // apply when a key was never written: medium bitrate, device-default echo and noise
            // settings, 16000 Hz, ".wav" and the standard microphone source.
            Variables.audioBitrate = soundQualityPref.getInt("soundQuality", Constants.MEDIUM_SOUND_QUALITY_BITRATE);

            SharedPreferences echoCancellationPref = getSharedPreferences("EchoCancellationPref", MODE_PRIVATE);
            Variables.echoCancellation = echoCancellationPref.getInt("echoCancellation", Constants.DEVICE_DEFAULT);

            SharedPreferences noiseSuppressionPref = getSharedPreferences("NoiseSuppressionPref", MODE_PRIVATE);
            Variables.noiseSuppression = noiseSuppressionPref.getInt("noiseSuppression", Constants.DEVICE_DEFAULT);

            SharedPreferences sampleRatePref = getSharedPreferences("SampleRatePref", MODE_PRIVATE);
            Variables.recordingSampleRate = sampleRatePref.getInt("sampleRate", 16000);

            SharedPreferences encodingPref = getSharedPreferences("EncodingPref", MODE_PRIVATE);
            Variables.currFileRes = encodingPref.getString("encoding", ".wav");

            SharedPreferences microphonePref = getSharedPreferences("MicrophonePref", MODE_PRIVATE);
            Variables.audioSource = microphonePref.getInt("microphone", MediaRecorder.AudioSource.MIC);

            // Start recording based on the selected encoding format
            if (Variables.currFileRes.equals(".wav")) {
                // A base path without extension. The start methods append Variables.currFileRes
                // after picking a free name.
                String mFilePath = new File(ParentPath + "/" + "Voice Recording").getPath();
                startWavRecording(mFilePath);
            } else {
                String mFilePath = new File(ParentPath + "/" + "Voice Recording").getPath();
                startMediaRecording(mFilePath);
            }
        } else {
            // Notify the user if the required permissions are not granted
            Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
            intent.setAction("recorderStopped");
            // The widget is told that recording ended even though it never began.
            intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_STOPPED);
            // The intent names RecorderWidgetProvider as its component, so only that receiver gets
            // the broadcast. The service is stopped right after the toast.
            sendBroadcast(intent);

            Toast.makeText(RecorderService.this, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();

            stopSelf();
        }
    }

    // Start recording using MediaRecorder (for encoding formats other than WAV)
    private void startMediaRecording(String mFilePath) {
        // Free bytes on the data partition, measured once. The same figure is both the start check
        // and the size budget passed to MediaPrepare.
        long space = getAvailableInternalMemorySizeLong();

        // Needs more than 44,000,000 free bytes. MediaPrepare keeps 42,000,000 of them in reserve,
        // so at least about 2,000,000 bytes remain for the recording itself.
        if (space > 44000000) {
            // Ensure that the recording is saved with a unique file name
            String filePath = mFilePath;
            // Picks the first free name by appending a counter. If the unnumbered name is free it
            // is used as is. With Voice Recording.m4a and Voice Recording1.m4a both present, the
            // loop stops at x = 2 and the base becomes Voice Recording2.
            if (new File(filePath + Variables.currFileRes).exists()) {
                int x = 1;
                while (new File(filePath + x + Variables.currFileRes).exists()) {
                    x++;
                }
                filePath = filePath + x;
            }

            // Stored before preparing, so the max-size listener and the stop receiver can find the
            // file by name.
            fileTitle = new File(filePath + Variables.currFileRes).getName();

            MediaPrepare(filePath, space);

        } else {
            // Notify the user if there is insufficient storage space
            Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
            intent.setAction("recorderStopped");
            intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_STOPPED);
            sendBroadcast(intent);
            Toast.makeText(RecorderService.this, R.string.less_than_2_mb_available, Toast.LENGTH_LONG).show();

            stopSelf();
        }
    }

    /**
     * Builds, prepares and starts a MediaRecorder that writes mFilePath plus the extension, capped
     * at the free space minus a 42,000,000-byte reserve. If prepare or start fails, it shows a
     * toast, releases the recorder through stopMediaRecording and stops the service. On success it
     * broadcasts the started state and begins the 30 ms elapsed-time updates.
     */
    private void MediaPrepare(String mFilePath, long space) {
        // A WAV recorder left from an earlier start is stopped first, so only one recorder runs. A
        // RuntimeException from stopping it is logged and ignored.
        if (waveRecorder != null) {
            try {
                waveRecorder.stopRecording();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(Variables.audioSource);
        mediaRecorder.setAudioEncodingBitRate(Variables.audioBitrate);
        mediaRecorder.setOutputFile(mFilePath + Variables.currFileRes);
        mediaRecorder.setAudioSamplingRate(Variables.recordingSampleRate);

        //we specify max desired file size before initializing media recorder
        mediaRecorder.setMaxFileSize(space - 42000000);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Reaching the cap ends the session as a stop request would. The recorder is
                // released, the clip is listed and indexed, the widget is told recording stopped,
                // and the service ends.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    stopMediaRecording();

                    File dir;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        dir = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
                    } else {
                        dir = new File(getApplicationContext().getExternalFilesDir(null), "VoiceRecorder");
                    }
                    File file = new File(dir.getPath() + "/" + fileTitle);
                    long fileSize = file.length();

                    // getItemFromFile can block this thread for up to about 2 seconds while the
                    // file's metadata can't be read.
                    MyApplication.recordItems.add(getItemFromFile(new File(dir.getPath() + "/" + fileTitle)));
                    Variables.shouldUpdateListen = true;

                    try {
                        // Indexes the file in MediaStore by absolute path with a generic audio
                        // MIME type. Any exception is only logged, and the clip stays on disk and
                        // in the list.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, file.getName());
                        values.put(MediaStore.MediaColumns.SIZE, fileSize);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.Audio.Media.ARTIST, getApplicationInfo().name);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                        Uri newUri = getContentResolver().insert(uri, values);
                        Log.e("final URI >> ", newUri + " >> " + file.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // stopMediaRecording already cancelled this timer. Calling cancel() again on a
                    // cancelled Timer has no effect.
                    if (timer != null) {
                        timer.cancel();
                    }

                    Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
                    intent.setAction("recorderStopped");
                    intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_STOPPED);
                    sendBroadcast(intent);
                    Toast.makeText(RecorderService.this, R.string.recording_saved, Toast.LENGTH_SHORT).show();

                    stopSelf();
                }
            }
        });

        // Only the exact extension ".m4a" gets MPEG-4 with AAC. Every other non-WAV extension is
        // written as 3GPP with AMR narrowband.
        if (Variables.currFileRes.equals(".m4a")) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(RecorderService.this, R.string.cant_record, Toast.LENGTH_SHORT).show();

            // stopMediaRecording logs the exception from stop() on a recorder that never started.
            stopMediaRecording();
            stopSelf();
            return;
        }

        try {
            mediaRecorder.start();
            // startTime is read only after start() succeeds, so the displayed time leaves out
            // preparation.
            startTime = System.currentTimeMillis();

            Toast.makeText(RecorderService.this, R.string.recording_started, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
            intent.setAction("recorderStarted");
            intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_STARTED);
            sendBroadcast(intent);

            // The old timer is cancelled and replaced because a cancelled java.util.Timer cannot
            // take new tasks. The task starts at once, repeats every 30 ms on the timer's
            // background thread and sends the formatted elapsed time; for example, 65,000 ms is
            // sent as "1:05".
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mCurrTime = System.currentTimeMillis() - startTime;
                    String currTime = parseDuration(mCurrTime);

                    Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
                    intent.setAction("recorderCurrTime");
                    intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_CURR_TIME).putExtra("recordTime", currTime);
                    sendBroadcast(intent);
                }
            }, 0, 30);
        } catch (IllegalStateException e) {
            // The recorder was prepared by this point, so stopMediaRecording still releases it
            // before the service ends.
            e.printStackTrace();
            Toast.makeText(RecorderService.this, R.string.cant_record, Toast.LENGTH_SHORT).show();

            stopMediaRecording();
            stopSelf();
        }
    }

    // Start recording in WAV format
    private void startWavRecording(String mFilePath) {
        // Uses the same space check and naming rule as startMediaRecording, then configures a
        // MyWaveRecorder from the Variables preferences and starts it. Unlike the MediaRecorder
        // path, saving on this path happens when the recorder reports the STOP state, whatever
        // caused the stop.
        long space = getAvailableInternalMemorySizeLong();
        if (space > 44000000) {
            String filePath = mFilePath;
            if (new File(filePath + Variables.currFileRes).exists()) {
                int x = 1;
                while (new File(filePath + x + Variables.currFileRes).exists()) {
                    x++;
                }
                filePath = filePath + x;
            }

            fileTitle = new File(filePath + Variables.currFileRes).getName();

            // Releases a MediaRecorder from an earlier start so only one recorder is active.
            // stopMediaRecording also cancels the current timer.
            if (mediaRecorder != null) {
                // Stop media recorder if it is still running
                stopMediaRecording();
            }

            waveRecorder = new MyWaveRecorder(filePath + Variables.currFileRes, space, this);
            waveRecorder.getWaveConfig().setSampleRate(Variables.recordingSampleRate);

            // The bitrate preference selects the PCM sample format, since WAV is uncompressed. At
            // the 16000 Hz default, 16-bit samples take 16000 × 2 = 32,000 bytes per second per
            // channel; 8-bit takes half that and float takes double.
            switch (Variables.audioBitrate) {
                case Constants.HIGHEST_SOUND_QUALITY_BITRATE:
                    waveRecorder.getWaveConfig().setAudioEncoding(AudioFormat.ENCODING_PCM_FLOAT); // For 320000 bitrate, using float PCM encoding
                    break;
                case Constants.LOW_SOUND_QUALITY_BITRATE:
                    waveRecorder.getWaveConfig().setAudioEncoding(AudioFormat.ENCODING_PCM_8BIT); // For 96000 bitrate, using Pcm 8 bit encoding
                    break;
                default:
                    waveRecorder.getWaveConfig().setAudioEncoding(AudioFormat.ENCODING_PCM_16BIT); // Any other bitrate uses Pcm 16 bit encoding
                    break;
            }

            // Only explicit ON and OFF change the suppressor. DEVICE_DEFAULT, or any other value,
            // falls through and leaves the recorder's own setting.
            switch (Variables.noiseSuppression) {
                case Constants.ON:
                    waveRecorder.setNoiseSuppressorActive(true);
                    break;
                case Constants.OFF:
                    waveRecorder.setNoiseSuppressorActive(false);
                    break;
            }

            waveRecorder.setOnStateChangeListener(new Function1<RecorderState, Unit>() {
                @Nullable
                @Override
                public Unit invoke(RecorderState recorderState) {
                    // START needs no work here, because the started toast and broadcast are sent
                    // right after startRecording() below.
                    switch (recorderState) {
                        case STOP:
                            // Handle recording stop state
                            File file, dir;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                dir = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
                            } else {
                                dir = new File(getApplicationContext().getExternalFilesDir(null), "VoiceRecorder");
                            }
                            file = new File(dir.getPath() + "/" + fileTitle);
                            long fileSize = file.length();

                            // Same save steps as the MediaRecorder paths. They run on whichever
                            // thread delivers the state change, and the metadata read in
                            // getItemFromFile may sleep there for up to about 2 seconds.
                            MyApplication.recordItems.add(getItemFromFile(new File(dir.getPath() + "/" + fileTitle)));
                            Variables.shouldUpdateListen = true;

                            try {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                                values.put(MediaStore.MediaColumns.TITLE, file.getName());
                                values.put(MediaStore.MediaColumns.SIZE, fileSize);
                                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                values.put(MediaStore.Audio.Media.ARTIST, getApplicationInfo().name);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                                Uri newUri = getContentResolver().insert(uri, values);
                                Log.e("final URI >> ", newUri + " >> " + file.getAbsolutePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The toast, broadcast and stopSelf are posted to the main looper, so
                            // they run on the main thread whichever thread reported STOP. The
                            // timer is cancelled here because the stop receiver does not cancel it
                            // for this path.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (timer != null) {
                                        timer.cancel();
                                    }

                                    Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
                                    intent.setAction("recorderStopped");
                                    intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_STOPPED);
                                    sendBroadcast(intent);
                                    Toast.makeText(RecorderService.this, R.string.recording_saved, Toast.LENGTH_SHORT).show();

                                    // On this path the free-space flag is set here; the
                                    // MediaRecorder path sets it in stopMediaRecording.
                                    Variables.shouldUpdateFreeSpace = true;

                                    stopSelf();
                                }
                            });
                            break;
                        case START:
                            break;
                    }
                    return null;
                }
            });

            waveRecorder.startRecording();
            // Taken after startRecording() returns; the timer below measures from this instant.
            startTime = System.currentTimeMillis();
            Toast.makeText(RecorderService.this, R.string.recording_started, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
            intent.setAction("recorderStarted");
            intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_STARTED);
            sendBroadcast(intent);

            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mCurrTime = System.currentTimeMillis() - startTime;
                    String currTime = parseDuration(mCurrTime);

                    Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
                    intent.setAction("recorderCurrTime");
                    intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_CURR_TIME).putExtra("recordTime", currTime);
                    sendBroadcast(intent);
                }
            }, 0, 30);
        } else {
            // Same low-space outcome as in startMediaRecording: no file is created and the service
            // ends.
            Intent intent = new Intent(RecorderService.this, RecorderWidgetProvider.class);
            intent.setAction("recorderStopped");
            intent.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_STOPPED);
            sendBroadcast(intent);

            Toast.makeText(RecorderService.this, R.string.less_than_2_mb_available, Toast.LENGTH_LONG).show();

            stopSelf();
        }
    }

    /**
     * Precondition: mediaRecorder is non-null, or release() throws. stop() throws a
     * RuntimeException when the recorder never started or captured no data. That exception is
     * logged, so release() and the null reset still run.
     */
    private void stopMediaRecording() {
        if (timer != null) {
            timer.cancel();
        }

        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mediaRecorder.release();
        // Null marks that no MediaRecorder is active. The checks in startWavRecording and the stop
        // receiver depend on this.
        mediaRecorder = null;

        Variables.shouldUpdateFreeSpace = true;
    }

    /**
     * Cancels the elapsed-time updates and stops the WAV recorder. It requires waveRecorder to be
     * non-null.
     */
    private void stopWavRecording() {
        if (timer != null) {
            timer.cancel();
        }

        waveRecorder.stopRecording();
    }

    // Handle stop button click event sent from the widget
    private void register_buttonClicked() {
        // The receiver matches only this exact action string, so the sender must use the same
        // text. It stays registered until onDestroy.
        IntentFilter filter = new IntentFilter("com.TaldeLio.simple_voice_recorder.Widget.RecorderWidgetProvider.onStopClicked");
        registerReceiver(onStopClicked, filter);
    }

    /**
     * Handles a stop request for either recorder type, and each branch runs only when its recorder
     * field is non-null. After the MediaRecorder has been released, a repeated request skips that
     * branch entirely.
     */
    private BroadcastReceiver onStopClicked = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For WAV, this receiver only stops the recorder. Saving, the stopped broadcast and
            // stopSelf for that path live in the STOP branch of the listener set in
            // startWavRecording. A RuntimeException from stopping is logged.
            if (waveRecorder != null) {
                try {
                    waveRecorder.stopRecording();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

            if (mediaRecorder != null) {
                // The recorder is stopped and released first, so the file on disk is finished
                // before its size and duration are read.
                stopMediaRecording();

                File dir;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    dir = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
                } else {
                    dir = new File(getApplicationContext().getExternalFilesDir(null), "VoiceRecorder");
                }
                File file = new File(dir.getPath() + "/" + fileTitle);
                long fileSize = file.length();

                MyApplication.recordItems.add(getItemFromFile(new File(dir.getPath() + "/" + fileTitle)));
                Variables.shouldUpdateListen = true;

                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, file.getName());
                    values.put(MediaStore.MediaColumns.SIZE, fileSize);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                    values.put(MediaStore.Audio.Media.ARTIST, getApplicationInfo().name);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                    Uri newUri = getContentResolver().insert(uri, values);
                    Log.e("final URI >> ", newUri + " >> " + file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent i = new Intent(RecorderService.this, RecorderWidgetProvider.class);
                i.setAction("recorderStopped");
                i.putExtra("serviceType", RecorderWidgetProvider.SERVICE_RECORDER_STOPPED);
                sendBroadcast(i);
                Toast.makeText(RecorderService.this, R.string.recording_saved, Toast.LENGTH_SHORT).show();

                stopSelf();
            }
        }
    };

    /* Asynchronous task that reads data from the {@link AudioRecord}
     * and saves it into the file.
     * Also constructs WAVE file header before writing data into the file with respect to
     * audio source, sample rate, channel mask and encoding parameters. */
    private static class RecordWaveTask extends AsyncTask<File, Void, Object[]> {
        /**
         * Held weakly, so the task does not keep the context from being garbage-collected.
         */
        private WeakReference<Context> weakReferenceContext;

        private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
        /**
         * These static finals read Variables only once, when the class is first initialized, so
         * preferences changed later don't reach tasks created afterwards. BUFFER_SIZE uses
         * ENCODING's initial 16-bit value and is twice AudioRecord's minimum for that rate and
         * mask.
         */
        private static final int AUDIO_SOURCE = Variables.audioSource;
        private static final int SAMPLE_RATE = Variables.recordingSampleRate;
        private static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_MASK, ENCODING) * 2;
        /**
         * Free-space budget in bytes, set by the constructor. doInBackground turns it into the
         * byte cap for audio data.
         */
        private long availableSize = 0;

        // constructor
        private RecordWaveTask(Context context, long availableSize) {
            weakReferenceContext = new WeakReference<>(context);
            this.availableSize = availableSize;
        }

        @Override
        protected Object[] doInBackground(File... files) {
            // Records into files[0] until the task is cancelled, an error cancels it, or the byte
            // cap is reached, then patches the header sizes. It returns {file length, elapsed ms},
            // or {the IOException} if patching fails.
            AudioRecord audioRecord = null;
            FileOutputStream outputStream = null;
            long writtenSize = 0L;
            long startTime = 0L;
            long estimatedTime = 0L;
            byte[] buffer = null;

            try {
                audioRecord = new AudioRecord(
                        AUDIO_SOURCE,
                        SAMPLE_RATE,
                        CHANNEL_MASK,
                        ENCODING,
                        BUFFER_SIZE);

                // Effects are attached to the recorder's audio session only when the preference is
                // ON and the device offers them. DEVICE_DEFAULT adds nothing.
                if (Variables.noiseSuppression == Constants.ON && NoiseSuppressor.isAvailable())
                    NoiseSuppressor.create(audioRecord.getAudioSessionId());

                if (Variables.echoCancellation == Constants.ON && AcousticEchoCanceler.isAvailable())
                    AcousticEchoCanceler.create(audioRecord.getAudioSessionId());

                outputStream = new FileOutputStream(files[0]);
                // Write the WAVE header before any audio data; its size fields are filled in afterwards.
                writeWavHeader(outputStream, CHANNEL_MASK, SAMPLE_RATE, ENCODING);

                buffer = new byte[BUFFER_SIZE];
                // elapsedRealtime counts time spent in deep sleep and is not moved by wall-clock
                // changes, so the measured duration stays steady.
                startTime = SystemClock.elapsedRealtime();
                audioRecord.startRecording();
                // Limit the recording to 4 GB, the largest size a WAVE header can describe
                if (availableSize > 4294967295L) {
                    // When more than 4,294,967,295 bytes are free, the cap is that value itself,
                    // and no reserve is subtracted in this branch.
                    int i = 1;
                    writtenSize = 0;
                    while (i != 0) {
                        if (!isCancelled()) {
                            try {
                                int read = audioRecord.read(buffer, 0, buffer.length);
                                // A chunk that would cross the cap is written byte by byte until
                                // writtenSize passes the cap, then i = 0 ends the loop. Chunks
                                // that fit go out in a single write.
                                if (writtenSize + read > 4294967295L) {
                                    for (int c = 0; c < read && writtenSize <= 4294967295L; c++) {
                                        try {
                                            outputStream.write(buffer[c]);
                                            writtenSize++;
                                        } catch (ArrayIndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                    i = 0;
                                } else {
                                    try {
                                        outputStream.write(buffer, 0, read);
                                        writtenSize += read;
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // cancel(false) makes isCancelled() true, so the next pass takes
                                // the else branch and leaves the loop.
                                cancel(false);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                                cancel(false);
                            }
                        } else {
                            i = 0;
                        }
                    }
                } else {
                    // Keeps the same 42,000,000-byte reserve as the MediaRecorder path:
                    // 100,000,000 free bytes allow 58,000,000 bytes of audio.
                    availableSize = availableSize - 42000000;
                    int i = 1;

                    writtenSize = 0;
                    while (i != 0) {
                        if (!isCancelled()) {
                            try {
                                int read = audioRecord.read(buffer, 0, buffer.length);
                                if (writtenSize + read > availableSize) {
                                    for (int c = 0; c < read && writtenSize <= availableSize; c++) {
                                        try {
                                            outputStream.write(buffer[c]);
                                            writtenSize++;
                                        } catch (ArrayIndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                    i = 0;
                                } else {
                                    try {
                                        outputStream.write(buffer, 0, read);
                                        writtenSize += read;
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                cancel(false);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                                cancel(false);
                            }
                        } else {
                            i = 0;
                        }
                    }
                }
            } catch (IOException e) {
                // Setup failed; the stream and recorder are released below
            } catch (IllegalArgumentException e) {
                // Covers invalid AudioRecord parameters as well as an unacceptable mask or
                // encoding rejected by writeWavHeader.
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed before the header patch below, so the file length read
                // there includes all written audio.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (audioRecord != null) {
                    try {
                        // The recorder is stopped and released only if it is still recording. Only
                        // then is estimatedTime set; otherwise it stays 0.
                        if (audioRecord.getRecordingState() ==
                                AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.stop();
                            audioRecord.release();
                            estimatedTime = SystemClock.elapsedRealtime();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Runs whatever happened above. A file holding just the 44-byte header gets a data
                // size of 0 and a chunk size of 36.
                updateWavHeader(files[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return new Object[]{e};
            }

            // The second element is the stop time minus the start time, in milliseconds.
            return new Object[]{
                    files[0].length(),
                    estimatedTime - startTime
            };
        }

        // Currently does nothing; the bit rate is left unchanged.
        private void setBitrate(int bitRate) {
        }

        /**
         * Writes a 44-byte WAVE header into the specified
         * {@link OutputStream}. <br> Proper values for <tt>channelMask</tt>,
         * <tt>encoding</tt> specified in {@link AudioFormat}. <br>The {@code dataSize} and
         * {@code totalSize} fields of the header will be set to <tt>0</tt>.
         * These should later be modified in the file directly.
         *
         * @param outputStream The output stream to write the header.
         * @param channelMask  The channel mask used for recording process<br>Consult
         *                     {@link AudioFormat} for possible values.
         * @param sampleRate   The sample rate used for recording process.
         * @param encoding     The encoding of recording process <br>Consult {@link AudioFormat}
         *                     for possible values.
         * @throws IOException                  – in case of I/O error.
         * @throws IllegalArgumentException     – in case of unacceptable parameters.
         */

        private static void writeWavHeader(OutputStream outputStream, int channelMask, int sampleRate,
                                           int encoding) throws IOException {
            // Mono maps to 1 channel and stereo to 2; 8-bit, float and 16-bit PCM map to 8, 32 and
            // 16 bits. Any other mask or encoding throws before anything is written.
            short channels, bitDepth;

            switch (channelMask) {
                case AudioFormat.CHANNEL_IN_MONO:
                    channels = 1;
                    break;
                case AudioFormat.CHANNEL_IN_STEREO:
                    channels = 2;
                    break;
                default:
                    throw new IllegalArgumentException("Unacceptable channel mask");
            }

            switch (encoding) {
                case AudioFormat.ENCODING_PCM_8BIT:
                    bitDepth = 8;
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    bitDepth = 32;
                    break;
                case AudioFormat.ENCODING_PCM_16BIT:
                    bitDepth = 16;
                    break;
                default:
                    throw new IllegalArgumentException("Unacceptable encoding");
            }

            // Delegates to the short overload, which derives the byte rate and block align from
            // these two values.
            writeWavHeader(outputStream, channels, sampleRate, bitDepth);

        }

        /**
         * @see #writeWavHeader(OutputStream, int, int, int)
         */
        private static void writeWavHeader(OutputStream outputStream, short channels,
                                           int sampleRate, short bitDepth) throws IOException {
            // Convert the multi-byte integers to little-endian raw-byte arrays
            byte[] littleBytes = ByteBuffer
                    .allocate(14)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(channels)
                    .putInt(sampleRate)
                    .putInt(sampleRate * channels * (bitDepth / 8))
                    .putShort((short) (channels * (bitDepth / 8)))
                    .putShort(bitDepth)
                    .array();
            // Not necessarily the best, but it's very easy to visualize this way
            byte[] header = new byte[]{
                    // RIFF header
                    'R', 'I', 'F', 'F', // ChunkID
                    0, 0, 0, 0, // ChunkSize (must be updated later)
                    'W', 'A', 'V', 'E', // Format
                    // fmt subchunk
                    'f', 'm', 't', ' ', // Subchunk1ID
                    16, 0, 0, 0, // Subchunk1Size
                    1, 0, // PCM
                    littleBytes[0], littleBytes[1], // Number of channels
                    littleBytes[2], littleBytes[3], littleBytes[4], littleBytes[5], // Sample rate
                    littleBytes[6], littleBytes[7], littleBytes[8], littleBytes[9], // Byte rate
                    littleBytes[10], littleBytes[11], // Block align
                    littleBytes[12], littleBytes[13], // Bits per sample
                    // data subchunk
                    'd', 'a', 't', 'a', // Subchunk2ID
                    0, 0, 0, 0, // Subchunk2Size (must be updated later)
            };
            // Exactly 44 bytes are written: 12 for the RIFF part, 24 for the fmt chunk and 8 for
            // the start of the data chunk. For mono 16-bit at 16000 Hz, the byte rate is 16000 × 1
            // × 2 = 32,000 and the block align is 2.
            outputStream.write(header, 0, header.length);
        }

        // Updates the audio data length field in the header of the specified .wav file
        private static void updateWavHeader(File file) throws IOException {
            // Both sizes come from the final file length: a 1,000,044-byte file gets ChunkSize
            // 1,000,036 and data size 1,000,000. The int cast keeps the low 32 bits, so lengths up
            // to 4,294,967,295 still produce the right unsigned little-endian bytes.
            byte[] sizes = ByteBuffer
                    .allocate(8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    // There are probably a bunch of different/better ways to calculate
                    // these two given your circumstances. Cast should be safe since
                    // if the WAV is > 4 GB we've already made a terrible mistake.
                    .putInt((int) (file.length() - 8))  // ChunkSize
                    .putInt((int) (file.length() - 44))  //Data chunk size...
                    .array();
            RandomAccessFile accessWave = null;
            //noinspection CaughtExceptionImmediatelyRethrown
            try {
                accessWave = new RandomAccessFile(file, "rw");
                // ChunkSize
                accessWave.seek(4);
                accessWave.write(sizes, 0, 4);
                // Subchunk2Size
                accessWave.seek(40);
                accessWave.write(sizes, 4, 4);  //Write size to correct position...
            } catch (IOException ex) {
                // Rethrow but we still close accessWave in our finally
                throw ex;
            } finally {
                // Closing in finally releases the file handle whether or not a write failed. A
                // failure on close is only logged, so the write's exception is the one that
                // propagates.
                if (accessWave != null) {
                    try {
                        accessWave.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }


        // Callbacks
        private AsyncTaskListener listener;

        @Override
        protected void onCancelled(Object[] result) {
            // Routes cancellation through onPostExecute, so the listener hears about the end of
            // the task either way.
            this.onPostExecute(result);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // With no listener set, the end of the task goes unreported.
            if (this.listener != null) {
                listener.onAsyncTaskFinished();
            }
        }

        /**
         * Assigns async task listener which can be used to react on some action
         * after asynchronous work is done in {@code RecordWaveTask}
         *
         * @param listener A listener implementing
         *                 {@link AsyncTaskListener} interface.
         */
        public void setListener(AsyncTaskListener listener) {
            this.listener = listener;
        }

        // Listener used to react on the end of the RecordWaveTask
        public interface AsyncTaskListener {
            /**
             * Invoked when {@link RecordWaveTask#onPostExecute(Object[])} of a given
             * {@code RecordWaveTask} is finished.
             */
            void onAsyncTaskFinished();
        }
    }

    private static short getShort(byte argB1, byte argB2) {
        return (short) (argB1 | (argB2 << 8));
    }

    /**
     * Builds the list entry for a saved recording. The loop tries four times, 500 ms apart, to
     * read the file; one that can't be read keeps 0:00.
     */
    private static RecordItem getItemFromFile(File file) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

        boolean trying = true;
        String length = "0:00";
        int tries = 0;
        // tries++ < 4 allows four attempts. A failure in setDataSource, or a non-numeric duration
        // that makes Long.parseLong throw, sleeps 500 ms, so a file that never reads blocks the
        // caller for about 2 seconds in total.
        while (trying && tries++ < 4) {
            try {
                metaRetriever.setDataSource(file.getPath());
                length = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                length = parseDuration(length);
                trying = false;
            } catch (RuntimeException e) {
                e.printStackTrace();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            // The retriever is released after the loop whatever the outcome. release() declares
            // IOException here, hence the catch.
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Date lastModDate = new Date(file.lastModified());
        // The date comes from the file's last-modified time, not from when recording started.
        String date = sdf.format(lastModDate);

        // Size in MiB, truncated to two decimals. 3,000,000 bytes give 2.861…, ×100 is 286.1,
        // which floors to 286 and shows as "2.86 MB".
        float FLmegabyte = (float) file.length() / (1024 * 1024);
        double megabyte = Math.floor(FLmegabyte * 100) / 100;

        return new RecordItem(file.getName(), date, megabyte + " MB", length, false);
    }

    /**
     * Multiplies free blocks by block size for the partition holding the data directory. Both
     * values are longs, so large volumes don't overflow int.
     */
    private long getAvailableInternalMemorySizeLong() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Formats a millisecond string as m:ss, or as h:mm:ss once minutes reach 60. Null gives
     * "0:00", and a non-numeric string throws NumberFormatException. Example: "65000" is 65 s,
     * that is 1 min 5 s, printed "1:05"; "3725000" prints "1:02:05".
     */
    private static String parseDuration(String duration) {
        String finalTime = "0:00";
        if (duration != null) {
            long millSecond = Long.parseLong(duration);
            // As in the long overload, the cast to int applies before dividing by 1000.
            int second = (int) millSecond / 1000;
            int min = second / 60;
            second = second % 60;

            String hrs = "";
            if (min >= 60) {
                int hr = min / 60;
                min = min % 60;

                hrs = hr + ":";
                // Minutes get a leading zero only when hours are shown, so 62 minutes prints as
                // 1:02:.. while 5 minutes alone prints as 5:..
                if (min < 10) hrs = hrs + "0";
            }

            finalTime = hrs + min + ":";
            if (second < 10) {
                finalTime = finalTime + "0" + second;
            } else {
                finalTime = finalTime + second;
            }
        }

        return finalTime;
    }

    /**
     * Formats the timer tasks' elapsed milliseconds for the widget, with the same rules as the
     * String overload but no null case.
     */
    private String parseDuration(long duration) {
        String finalTime;
        // The int cast applies to the millisecond value before dividing. Hours appear from 60
        // minutes on, so exactly 60 minutes prints as "1:00:00". Example: 3,725,000 ms gives
        // 3725 s and 62 min, which prints as "1:02:05".
        int second = (int) duration / 1000;
        int min = second / 60;
        second = second % 60;

        String hrs = "";
        if (min >= 60) {
            int hr = min / 60;
            min = min % 60;

            hrs = hr + ":";
            if (min < 10) hrs = hrs + "0";
        }

        finalTime = hrs + min + ":";
        if (second < 10) {
            finalTime = finalTime + "0" + second;
        } else {
            finalTime = finalTime + second;
        }

        return finalTime;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The RuntimeException catch covers the IllegalArgumentException that unregisterReceiver
        // throws when the receiver is not registered.
        try {
            unregisterReceiver(onStopClicked);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}

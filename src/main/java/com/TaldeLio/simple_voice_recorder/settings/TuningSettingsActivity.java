/*
 * Shows and edits recording preferences in three lists: microphone, encoding and sample rate in
 * the first; sound quality, noise suppression and echo cancellation in the second; sort order in
 * the third. displaySettings reads the current values from the shared Variables fields, turns each
 * into a label, and builds the three RecyclerView adapters. Each row click opens a radio-list
 * dialog for one setting, with the current value checked. Picking an item relabels the row,
 * updates the matching Variables field and writes the value to its own SharedPreferences file. A
 * new sort order sets Variables.bigChanges, and the back action then relaunches MainActivity and
 * ends the process.
 */
package com.TaldeLio.simple_voice_recorder.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.MainActivity;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.adapters.RadioListAdapter;
import com.TaldeLio.simple_voice_recorder.adapters.SettingsAdapter;
import com.TaldeLio.simple_voice_recorder.items.RadioListItem;
import com.TaldeLio.simple_voice_recorder.items.SettingsItem;
import com.TaldeLio.simple_voice_recorder.utils.Constants;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;

/**
 * The adapters and their backing lists are kept as fields because the dialog handlers change rows
 * in place long after displaySettings has returned.
 */
public class TuningSettingsActivity extends AppCompatActivity {

    /**
     * These stay null until the worker thread in displaySettings posts its UI runnable. The
     * dialogs that use them can only be opened from click listeners set in that same runnable, so
     * they never see a null adapter.
     */
    private SettingsAdapter mSettingsGeneralAdapter;
    private SettingsAdapter mSettingsOtherAdapter;
    private SettingsAdapter mSettingsOther2Adapter;
    private RecyclerView generalRecyclerView;
    private RecyclerView otherRecyclerView;
    private RecyclerView other2RecyclerView;
    /**
     * Each list backs one adapter. The dialogs change a row's description by fixed index (0, 1 or
     * 2), so the item order must match the title arrays built in displaySettings.
     */
    ArrayList<SettingsItem> settingsGeneralItems;
    ArrayList<SettingsItem> settingsOtherItems;
    ArrayList<SettingsItem> settingsOther2Items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, or the inflated
        // views keep the default theme.
        if(Variables.isDarkTheme)
            setTheme(R.style.darkTheme);
        else
            setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuning_settings);

        // These three ids must exist in activity_tuning_settings; findViewById would return null
        // otherwise and the setLayoutManager calls below would throw.
        generalRecyclerView = findViewById(R.id.recyclerview_general);
        otherRecyclerView = findViewById(R.id.recyclerview_other);
        other2RecyclerView = findViewById(R.id.recyclerview_other2);

        // A LayoutManager can be attached to only one RecyclerView at a time, so each list gets
        // its own instance.
        LinearLayoutManager generalLayoutManager = new LinearLayoutManager(TuningSettingsActivity.this);
        LinearLayoutManager otherLayoutManager = new LinearLayoutManager(TuningSettingsActivity.this);
        LinearLayoutManager other2LayoutManager = new LinearLayoutManager(TuningSettingsActivity.this);

        generalRecyclerView.setLayoutManager(generalLayoutManager);
        otherRecyclerView.setLayoutManager(otherLayoutManager);
        other2RecyclerView.setLayoutManager(other2LayoutManager);

        // With nested scrolling off, the lists do not take scroll gestures for themselves, so the
        // surrounding layout handles scrolling for the whole page.
        generalRecyclerView.setNestedScrollingEnabled(false);
        otherRecyclerView.setNestedScrollingEnabled(false);
        other2RecyclerView.setNestedScrollingEnabled(false);

        // getSupportActionBar returns null when the theme has no action bar, hence the check. The
        // up arrow it enables is handled in onOptionsItemSelected.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.tuning));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The lists are filled on a background thread, so the adapters exist only after that
        // thread posts back to the UI thread.
        displaySettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow. Routing it through onBackPressed means the restart
        // check there also runs when the user leaves this way.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds all three lists from the current Variables values. Each description array is
     * index-aligned with its title array: row i shows general[i] with general_description[i]. Runs
     * from onCreate and again from onRestart, and each run replaces the lists and adapters with
     * new ones.
     */
    private void displaySettings() {
        //GENERAL
        String[] general = {getString(R.string.microphone), getString(R.string.encoding), getString(R.string.sample_rate)};
        //OTHER2
        String[] other2 = {getString(R.string.sort_by)};
        //OTHER
        String[] other = {getString(R.string.sound_quality), getString(R.string.noise_suppression), getString(R.string.echo_cancellation)};


        String microphone;
        // Only VOICE_COMMUNICATION gets its own label. Any other source, MIC included, is shown as
        // the main microphone.
        if(Variables.audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            microphone = getString(R.string.main_for_voice);
        else
            microphone = getString(R.string.main);

        String encoding = "";

        // A String switch compares with equals, so the stored extension must match exactly, dot
        // included. Any other value, such as "wav" without the dot, falls into the default branch
        // and shows the WAV label.
        switch (Variables.currFileRes) {
            case ".wav":
            default:
                encoding = getString(R.string.wav_pcm);
                break;
            case ".m4a":
                encoding = getString(R.string.m4a);
                break;
            case ".3gp":
                encoding = getString(R.string.threegp);
                break;
        }

        String sampleRate = "";

        // Matches exact rates in Hz. A rate not in this table, for example 12000, reaches default
        // and is shown with the khz8 label.
        switch (Variables.recordingSampleRate) {
            case 48000:
                sampleRate = getString(R.string.khz48);
                break;
            case 44100:
                sampleRate = getString(R.string.khz44_1);
                break;
            case 32000:
                sampleRate = getString(R.string.khz32);
                break;
            case 22050:
                sampleRate = getString(R.string.khz22);
                break;
            case 16000:
                sampleRate = getString(R.string.khz16);
                break;
            case 11025:
                sampleRate = getString(R.string.khz11);
                break;
            case 8000:
            default:
                sampleRate = getString(R.string.khz8);
                break;
        }

        String noiseSuppression = "";

        // Any value other than ON or OFF is shown with the device-default label.
        switch (Variables.noiseSuppression) {
            case Constants.DEVICE_DEFAULT:
            default:
                noiseSuppression = getString(R.string.device_default);
                break;
            case Constants.ON:
                noiseSuppression = getString(R.string.on);
                break;
            case Constants.OFF:
                noiseSuppression = getString(R.string.off);
                break;
        }

        String echoCancellation = "";

        // Same mapping as noise suppression: ON and OFF get their own labels, and anything else is
        // shown as device default.
        switch (Variables.echoCancellation) {
            case Constants.DEVICE_DEFAULT:
            default:
                echoCancellation = getString(R.string.device_default);
                break;
            case Constants.ON:
                echoCancellation = getString(R.string.on);
                break;
            case Constants.OFF:
                echoCancellation = getString(R.string.off);
                break;
        }

        String sortBy = "";

        // An unlisted value is shown with the default sort label, the same as SORT_BY_DEFAULT.
        switch (Variables.sortBy) {
            case Constants.SORT_BY_DEFAULT:
            default:
                sortBy = getString(R.string.sort_default);
                break;
            case Constants.SORT_BY_DATE:
                sortBy = getString(R.string.date);
                break;
            case Constants.SORT_BY_DURATION:
                sortBy = getString(R.string.duration);
                break;
            case Constants.SORT_BY_FILE_SIZE:
                sortBy = getString(R.string.file_size);
                break;
            case Constants.SORT_BY_FILE_EXTENSION:
                sortBy = getString(R.string.file_extension);
                break;
            case Constants.SORT_BY_TITLE:
                sortBy = getString(R.string.title);
                break;
        }

        // The order must match general[] and the row indices used later: showDialogMicrophone
        // writes row 0, showDialogEncoding row 1 and showDialogSampleRate row 2.
        final String[] general_description = {microphone, encoding, sampleRate};
        final String[] other2_description = {sortBy};
        // Bitrates not offered by showDialogSoundQuality show the medium label, the default.
        String soundQuality = getString(Variables.audioBitrate == Constants.HIGHEST_SOUND_QUALITY_BITRATE ? R.string.high_320kbps
                : Variables.audioBitrate == Constants.LOW_SOUND_QUALITY_BITRATE ? R.string.low_96kpbs : R.string.medium_128kbps);
        // Indices 0, 1 and 2 are sound quality, noise suppression and echo cancellation. These are
        // the rows rewritten by showDialogSoundQuality, showDialogNoiseSuppression and
        // showDialogEchoCancellation.
        final String[] other_description = {soundQuality, noiseSuppression, echoCancellation};
        // New lists are made on every call, so the run from onRestart starts fresh instead of
        // appending a second copy of each row to the old lists.
        settingsGeneralItems = new ArrayList<>();
        settingsOtherItems = new ArrayList<>();
        settingsOther2Items = new ArrayList<>();
        // Only building the item lists runs on this thread. Creating adapters, attaching them and
        // wiring listeners all happen in runOnUiThread, because views may only be touched from the
        // main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                for(int i = 0; i < general.length; i++) {
                    // Apart from title and description, every row gets the same fixed arguments,
                    // so the three lists have a uniform row style.
                    settingsGeneralItems.add(new SettingsItem(general[i], "", general_description[i], "", 0, true,
                            false, false, false, false, false, false,false));
                }

                for(int j = 0; j < other.length; j++) {
                    settingsOtherItems.add(new SettingsItem(other[j], "", other_description[j], "", 0, true,
                            false, false, false, false, false, false,false));
                }

                for(int k = 0; k < other2.length; k++) {
                    settingsOther2Items.add(new SettingsItem(other2[k], "", other2_description[k], "", 0, true,
                            false, false, false, false, false, false,false));
                }

                // The lists are complete before this runnable is posted, so each adapter receives
                // its full item list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSettingsGeneralAdapter = new SettingsAdapter(settingsGeneralItems);
                        mSettingsOtherAdapter = new SettingsAdapter(settingsOtherItems);
                        mSettingsOther2Adapter = new SettingsAdapter(settingsOther2Items);
                        mSettingsOtherAdapter.hasSoundQualitySetting(true);
                        // Assigning the adapters replaces any set by an earlier call, so after
                        // onRestart the listeners below apply to the new adapters.
                        generalRecyclerView.setAdapter(mSettingsGeneralAdapter);
                        otherRecyclerView.setAdapter(mSettingsOtherAdapter);
                        other2RecyclerView.setAdapter(mSettingsOther2Adapter);

                        mSettingsGeneralAdapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, ConstraintLayout constraintLayout) {
                                // Positions follow general[]: 0 is microphone, 1 is encoding, 2 is
                                // sample rate. Any other position is ignored.
                                switch (position) {
                                    case 0:
                                        showDialogMicrophone();
                                        break;
                                    case 1:
                                        showDialogEncoding();
                                        break;
                                    case 2:
                                        showDialogSampleRate();
                                        break;
                                }
                            }

                            // Child-item and switch callbacks are part of the listener interface,
                            // but these rows only react to plain clicks, so the bodies stay empty.
                            @Override
                            public void onChildItemClick(int position) {

                            }

                            @Override
                            public void onSwitchClick(int position, ConstraintLayout constraintLayout) {

                            }

                            @Override
                            public void onChildSwitchClick(int position) {

                            }
                        });

                        mSettingsOtherAdapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, ConstraintLayout constraintLayout) {
                                // Positions follow the order of other[]. Row 0 opens
                                // the sound quality dialog, row 1 opens noise suppression, and row
                                // 2 opens echo cancellation. This matches the adapter being
                                // flagged with hasSoundQualitySetting(true).
                                switch (position) {
                                    case 0:
                                        showDialogSoundQuality();
                                        break;
                                    case 1:
                                        // The noise suppression and echo cancellation dialogs open
                                        // only while the encoding is ".wav". With ".m4a" or
                                        // ".3gp", tapping these rows does nothing.
                                        if(Variables.currFileRes.equals(".wav"))
                                            showDialogNoiseSuppression();
                                        break;
                                    case 2:
                                        if(Variables.currFileRes.equals(".wav"))
                                            showDialogEchoCancellation();
                                        break;
                                }
                            }

                            @Override
                            public void onChildItemClick(int position) {

                            }

                            @Override
                            public void onSwitchClick(int position, ConstraintLayout constraintLayout) {

                            }

                            @Override
                            public void onChildSwitchClick(int position) {

                            }
                        });

                        mSettingsOther2Adapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, ConstraintLayout constraintLayout) {
                                // The sort list has one row, so only position 0 opens a dialog.
                                if(position == 0)
                                    showDialogSortBy();
                            }

                            @Override
                            public void onChildItemClick(int position) {

                            }

                            @Override
                            public void onSwitchClick(int position, ConstraintLayout constraintLayout) {

                            }

                            @Override
                            public void onChildSwitchClick(int position) {

                            }
                        });
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Opens a radio-list dialog with the six sort orders. The label and constant arrays are
     * index-aligned, so picking position 3 stores SORT_BY_DURATION and shows the duration label.
     */
    private void showDialogSortBy() {
        final String[] strListSortBy = {getString(R.string.sort_default), getString(R.string.title),
                getString(R.string.date), getString(R.string.duration), getString(R.string.file_size),
                getString(R.string.file_extension)};
        final int[] sortByConstants = {Constants.SORT_BY_DEFAULT, Constants.SORT_BY_TITLE,
                Constants.SORT_BY_DATE, Constants.SORT_BY_DURATION, Constants.SORT_BY_FILE_SIZE,
                Constants.SORT_BY_FILE_EXTENSION};

        final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(TuningSettingsActivity.this);
        // Inflated with a null parent because the dialog supplies its own container. The lint
        // warning about that is suppressed here.
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.radiolist_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_radiolist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(TuningSettingsActivity.this));
        Button button = view.findViewById(R.id.button_cancel);
        TextView textView = view.findViewById(R.id.dialog_text);
        textView.setText(getString(R.string.sort_by));
        mAlertDialog.setView(view);
        final AlertDialog alertDialog = mAlertDialog.create();
        // Tapping outside closes the dialog without changing anything, the same as the cancel
        // button.
        alertDialog.setCanceledOnTouchOutside(true);
        if (alertDialog.getWindow() != null) {
            // A transparent window background means only the inflated layout is drawn, not the
            // default dialog background behind it.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ArrayList<RadioListItem> mList = new ArrayList<>();
        // The item whose constant equals Variables.sortBy is checked. A stored value that matches
        // none of the six leaves every item unchecked. The bound 6 is the length of both arrays.
        for(int i = 0; i < 6; i++)
        {
            if(Variables.sortBy == sortByConstants[i])
                mList.add(new RadioListItem(strListSortBy[i], true));
            else
                mList.add(new RadioListItem(strListSortBy[i], false));
        }

        RadioListAdapter mAdapter = new RadioListAdapter(mList);

        recyclerView.setAdapter(mAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The row is relabeled and redrawn first, and then the value is stored in
                // Variables and in SortByPref under "sortBy".
                settingsOther2Items.get(0).setDescription(strListSortBy[position]);
                mSettingsOther2Adapter.setItems(settingsOther2Items);
                mSettingsOther2Adapter.notifyItemChanged(0);
                Variables.sortBy = sortByConstants[position];
                saveSortBy(sortByConstants[position]);
                // In this activity only the sort dialog sets bigChanges. onBackPressed reads it to
                // decide whether to restart the app.
                Variables.bigChanges = true;
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Two choices, MIC and VOICE_COMMUNICATION, index-aligned with their labels.
     */
    private void showDialogMicrophone() {
        final String[] strListMicrophone = {getString(R.string.main), getString(R.string.main_for_voice)};
        final int[] microphones = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_COMMUNICATION};

        final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(TuningSettingsActivity.this);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.radiolist_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_radiolist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(TuningSettingsActivity.this));
        Button button = view.findViewById(R.id.button_cancel);
        TextView textView = view.findViewById(R.id.dialog_text);
        textView.setText(getString(R.string.microphone));
        mAlertDialog.setView(view);
        final AlertDialog alertDialog = mAlertDialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ArrayList<RadioListItem> mList = new ArrayList<>();
        for(int i = 0; i < 2; i++)
        {
            // A stored source that is neither leaves both items unchecked, even though
            // displaySettings labels it as the main microphone.
            if(Variables.audioSource == microphones[i])
                mList.add(new RadioListItem(strListMicrophone[i], true));
            else
                mList.add(new RadioListItem(strListMicrophone[i], false));
        }

        RadioListAdapter mAdapter = new RadioListAdapter(mList);

        recyclerView.setAdapter(mAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Updates row 0 of the general list, then the in-memory source, then
                // MicrophonePref under "microphone". The dialog closes only after all three are
                // done.
                settingsGeneralItems.get(0).setDescription(strListMicrophone[position]);
                mSettingsGeneralAdapter.setItems(settingsGeneralItems);
                mSettingsGeneralAdapter.notifyItemChanged(0);
                Variables.audioSource = microphones[position];
                saveMicrophone(microphones[position]);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Lists WAV, M4A and 3GP with their extensions in matching order. The chosen extension, dot
     * included, becomes Variables.currFileRes.
     */
    private void showDialogEncoding() {
        final String[] strListEncoding = {getString(R.string.wav_pcm), getString(R.string.m4a),
                getString(R.string.threegp)};
        final String[] encodings = {".wav", ".m4a", ".3gp"};

        final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(TuningSettingsActivity.this);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.radiolist_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_radiolist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(TuningSettingsActivity.this));
        Button button = view.findViewById(R.id.button_cancel);
        TextView textView = view.findViewById(R.id.dialog_text);
        textView.setText(getString(R.string.encoding));
        mAlertDialog.setView(view);
        final AlertDialog alertDialog = mAlertDialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ArrayList<RadioListItem> mList = new ArrayList<>();
        for(int i = 0; i < 3; i++)
        {
            // equals is called on the array element, so a null currFileRes simply matches nothing
            // and no item is checked.
            if(encodings[i].equals(Variables.currFileRes))
                mList.add(new RadioListItem(strListEncoding[i], true));
            else
                mList.add(new RadioListItem(strListEncoding[i], false));
        }

        RadioListAdapter mAdapter = new RadioListAdapter(mList);

        recyclerView.setAdapter(mAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The extension is saved to EncodingPref first, then row 1 is relabeled, and then
                // the in-memory value changes.
                saveEncoding(encodings[position]);
                settingsGeneralItems.get(1).setDescription(strListEncoding[position]);
                mSettingsGeneralAdapter.setItems(settingsGeneralItems);
                mSettingsGeneralAdapter.notifyItemChanged(1);
                Variables.currFileRes = encodings[position];
                // The whole second list is rebound because whether its noise suppression and echo
                // cancellation rows open a dialog depends on currFileRes being ".wav".
                mSettingsOtherAdapter.notifyDataSetChanged();
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows seven sample rates with the current one checked, and stores the pick in memory and in
     * SampleRatePref.
     */
    private void showDialogSampleRate() {
        final String[] strListSampleRate = {getString(R.string.khz48), getString(R.string.khz44_1),
                                            getString(R.string.khz32), getString(R.string.khz22),
                                            getString(R.string.khz16), getString(R.string.khz11),
                                            getString(R.string.khz8)};
        // Rates in Hz, highest first, in the same order as the labels. The loop bound 7 is the
        // length of both arrays.
        final int[] sampleRates = {48000, 44100, 32000, 22050, 16000, 11025, 8000};

        final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(TuningSettingsActivity.this);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.radiolist_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_radiolist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(TuningSettingsActivity.this));
        Button button = view.findViewById(R.id.button_cancel);
        TextView textView = view.findViewById(R.id.dialog_text);
        textView.setText(getString(R.string.sample_rate));
        mAlertDialog.setView(view);
        final AlertDialog alertDialog = mAlertDialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ArrayList<RadioListItem> mList = new ArrayList<>();
        for(int i = 0; i < 7; i++)
        {
            // A rate outside this table leaves no item checked, whereas displaySettings shows such
            // a rate with the khz8 label.
            if(sampleRates[i] == Variables.recordingSampleRate)
                mList.add(new RadioListItem(strListSampleRate[i], true));
            else
                mList.add(new RadioListItem(strListSampleRate[i], false));
        }

        RadioListAdapter mAdapter = new RadioListAdapter(mList);

        recyclerView.setAdapter(mAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Row 2 of the general list holds the sample rate. The new rate is then stored in
                // memory and under "sampleRate".
                settingsGeneralItems.get(2).setDescription(strListSampleRate[position]);
                mSettingsGeneralAdapter.setItems(settingsGeneralItems);
                mSettingsGeneralAdapter.notifyItemChanged(2);
                Variables.recordingSampleRate = sampleRates[position];
                saveSampleRate(sampleRates[position]);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Reachable only while the encoding is ".wav", because of the check in the second list's click
     * listener.
     */
    private void showDialogNoiseSuppression() {
        final String[] strListNoiseSuppression = {getString(R.string.device_default), getString(R.string.on),
                getString(R.string.off)};
        // Values index-aligned with the labels: DEVICE_DEFAULT, ON, OFF.
        final int[] noiseSuppressions = {Constants.DEVICE_DEFAULT, Constants.ON, Constants.OFF};

        final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(TuningSettingsActivity.this);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.radiolist_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_radiolist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(TuningSettingsActivity.this));
        Button button = view.findViewById(R.id.button_cancel);
        TextView textView = view.findViewById(R.id.dialog_text);
        textView.setText(getString(R.string.noise_suppression));
        mAlertDialog.setView(view);
        final AlertDialog alertDialog = mAlertDialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ArrayList<RadioListItem> mList = new ArrayList<>();
        for(int i = 0; i < 3; i++)
        {
            // The loop bound 3 matches both arrays. A stored value outside the three constants
            // leaves nothing checked.
            if(Variables.noiseSuppression == noiseSuppressions[i])
                mList.add(new RadioListItem(strListNoiseSuppression[i], true));
            else
                mList.add(new RadioListItem(strListNoiseSuppression[i], false));
        }

        RadioListAdapter mAdapter = new RadioListAdapter(mList);

        recyclerView.setAdapter(mAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Row 1 of the second list holds noise suppression. The value then goes to
                // Variables and to NoiseSuppressionPref.
                settingsOtherItems.get(1).setDescription(strListNoiseSuppression[position]);
                mSettingsOtherAdapter.setItems(settingsOtherItems);
                mSettingsOtherAdapter.notifyItemChanged(1);
                Variables.noiseSuppression = noiseSuppressions[position];
                saveNoiseSuppression(noiseSuppressions[position]);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Same layout and flow as the noise suppression dialog. It is also reachable only while the
     * encoding is ".wav".
     */
    private void showDialogEchoCancellation() {
        final String[] strListEchoCancellation = {getString(R.string.device_default), getString(R.string.on),
                getString(R.string.off)};
        final int[] echoCancellations = {Constants.DEVICE_DEFAULT, Constants.ON, Constants.OFF};

        final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(TuningSettingsActivity.this);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.radiolist_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_radiolist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(TuningSettingsActivity.this));
        Button button = view.findViewById(R.id.button_cancel);
        TextView textView = view.findViewById(R.id.dialog_text);
        textView.setText(getString(R.string.echo_cancellation));
        mAlertDialog.setView(view);
        final AlertDialog alertDialog = mAlertDialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ArrayList<RadioListItem> mList = new ArrayList<>();
        for(int i = 0; i < 3; i++)
        {
            // A stored value outside DEVICE_DEFAULT, ON and OFF leaves every item unchecked.
            if(Variables.echoCancellation == echoCancellations[i])
                mList.add(new RadioListItem(strListEchoCancellation[i], true));
            else
                mList.add(new RadioListItem(strListEchoCancellation[i], false));
        }

        RadioListAdapter mAdapter = new RadioListAdapter(mList);

        recyclerView.setAdapter(mAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Row 2 of the second list holds echo cancellation. The value then goes to
                // Variables and to EchoCancellationPref.
                settingsOtherItems.get(2).setDescription(strListEchoCancellation[position]);
                mSettingsOtherAdapter.setItems(settingsOtherItems);
                mSettingsOtherAdapter.notifyItemChanged(2);
                Variables.echoCancellation = echoCancellations[position];
                saveEchoCancellation(echoCancellations[position]);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Three bitrates, highest first, index-aligned with their labels.
     */
    private void showDialogSoundQuality() {
        final String[] strListSoundQuality = {getString(R.string.high_320kbps), getString(R.string.medium_128kbps),
                getString(R.string.low_96kpbs)};
        final int[] soundQualities = {Constants.HIGHEST_SOUND_QUALITY_BITRATE, Constants.MEDIUM_SOUND_QUALITY_BITRATE,
                Constants.LOW_SOUND_QUALITY_BITRATE};

        final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(TuningSettingsActivity.this);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.radiolist_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_radiolist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(TuningSettingsActivity.this));
        Button button = view.findViewById(R.id.button_cancel);
        TextView textView = view.findViewById(R.id.dialog_text);
        textView.setText(getString(R.string.sound_quality));
        mAlertDialog.setView(view);
        final AlertDialog alertDialog = mAlertDialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ArrayList<RadioListItem> mList = new ArrayList<>();
        for(int i = 0; i < 3; i++)
        {
            // A stored bitrate matching none of the three leaves every item unchecked, even though
            // displaySettings shows it with the medium label.
            if(Variables.audioBitrate == soundQualities[i])
                mList.add(new RadioListItem(strListSoundQuality[i], true));
            else
                mList.add(new RadioListItem(strListSoundQuality[i], false));
        }

        RadioListAdapter mAdapter = new RadioListAdapter(mList);

        recyclerView.setAdapter(mAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Row 0 of the second list holds sound quality. The chosen bitrate is then stored
                // in Variables.audioBitrate and under "soundQuality".
                settingsOtherItems.get(0).setDescription(strListSoundQuality[position]);
                mSettingsOtherAdapter.setItems(settingsOtherItems);
                mSettingsOtherAdapter.notifyItemChanged(0);
                Variables.audioBitrate = soundQualities[position];
                saveSoundQuality(soundQualities[position]);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Writes one int under the given file and key. apply queues the disk write and returns without
     * waiting for it.
     */
    private void saveValue(String prefs_name, String variable, int value) {
        SharedPreferences preferences = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(variable, value);

        editor.apply();
    }

    /**
     * Each save method writes one key to its own private preferences file. Renaming a file or key
     * here means a value saved earlier is no longer found under the new name.
     */
    private void saveSortBy(int value) {
        SharedPreferences preferences = getSharedPreferences("SortByPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("sortBy", value);

        editor.apply();
    }

    private void saveMicrophone(int value) {
        SharedPreferences preferences = getSharedPreferences("MicrophonePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("microphone", value);

        editor.apply();
    }

    /**
     * Stores the extension string, dot included, for example ".m4a", as a String rather than an
     * int.
     */
    private void saveEncoding(String encoding) {
        SharedPreferences preferences = getSharedPreferences("EncodingPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("encoding", encoding);

        editor.apply();
    }

    private void saveSampleRate(int value) {
        SharedPreferences preferences = getSharedPreferences("SampleRatePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("sampleRate", value);

        editor.apply();
    }

    private void saveNoiseSuppression(int value) {
        SharedPreferences preferences = getSharedPreferences("NoiseSuppressionPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("noiseSuppression", value);

        editor.apply();
    }

    private void saveEchoCancellation(int value) {
        SharedPreferences preferences = getSharedPreferences("EchoCancellationPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("echoCancellation", value);

        editor.apply();
    }

    private void saveSoundQuality(int value) {
        SharedPreferences preferences = getSharedPreferences("SoundQualityPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("soundQuality", value);

        editor.apply();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        displaySettings();
    }

    /**
     * Starts MainActivity with NEW_TASK and CLEAR_TOP, finishes the caller if it is an Activity,
     * then ends the process. The app comes back at MainActivity in a new process, so static state
     * such as the Variables fields starts over from its initial values.
     */
    public static void triggerRebirth(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // exit(0) stops the process at once, so no code after this call runs in it.
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and finishes this activity before any restart.
        super.onBackPressed();
        // The flag is cleared before the restart, so that if the process survives, the next back
        // press that follows no sort change does not restart again.
        if(Variables.bigChanges) {
            Variables.bigChanges = false;
            triggerRebirth(TuningSettingsActivity.this);
        }
    }
}

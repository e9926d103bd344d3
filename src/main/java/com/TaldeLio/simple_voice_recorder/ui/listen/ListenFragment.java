/*
 * Lists the saved recordings and plays them through a bound MediaPlayerService. Each list the view
 * model emits becomes the shared MyApplication.recordItems and is shown by a RecordItemAdapter.
 * Tapping a row calls playAudio, which starts and binds the service on first use and afterwards
 * sends the new path by broadcast. The play, forward and backward buttons send int actions by
 * broadcast, the seek bar calls the bound player directly, and a Handler polls the play position
 * every 50 ms once the service reports it is ready. A long press swaps in a MultiRecordAdapter
 * under an action mode for deleting or sharing several files, and each row's popup menu sets
 * ringtones, trims, shares, renames, deletes or opens the folder. Recordings load only after
 * storage permission is granted, and setting a ringtone needs permission to write system settings.
 */
package com.TaldeLio.simple_voice_recorder.ui.listen;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.AudioTrimmerActivity;
import com.TaldeLio.simple_voice_recorder.MyApplication;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.adapters.MultiRecordAdapter;
import com.TaldeLio.simple_voice_recorder.adapters.RecordItemAdapter;
import com.TaldeLio.simple_voice_recorder.adapters.StandardItemAdapter;
import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.items.StandardItem;
import com.TaldeLio.simple_voice_recorder.service.MediaPlayerService;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

import static android.app.Activity.RESULT_OK;
import static android.content.Context.BIND_AUTO_CREATE;
import static com.TaldeLio.simple_voice_recorder.utils.Variables.externalFilePath;
import static com.TaldeLio.simple_voice_recorder.utils.Variables.shouldUpdateFreeSpace;

public class ListenFragment extends Fragment {

    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches it before
     * loading the recordings.
     */
    private static final int REQUEST_WRITE_READ_EXTERNAL_STORAGE = 183;
    private ListenViewModel listenViewModel;
    private TextView recordsWillAppear, currDurTxt, durTxt;
    private FloatingActionButton playFab;
    private RecordItemAdapter recordItemAdapter;
    private RecyclerView recordRecyclerview;
    /**
     * Records picked while the multi-select action mode is open. onCreateActionMode replaces this
     * list and onDestroyActionMode empties it, so it never outlives one action mode. Entries are
     * the same objects held in MyApplication.recordItems, and the delete and toggle code looks
     * them up with contains and remove.
     */
    private ArrayList<RecordItem> selectedItems = new ArrayList<>();
    private SeekBar seekBar;
    /**
     * Root view kept across calls to onCreateView, so the layout, listeners and adapter are built
     * once and reused when the fragment's view is created again.
     */
    private View mRootView = null;
    /**
     * Service instance taken from the local binder in onServiceConnected; it stays null until the
     * first bind completes.
     */
    public MediaPlayerService player;
    /**
     * True from onServiceConnected until onServiceDisconnected. It guards every direct call on
     * player and decides whether playAudio starts the service or broadcasts to it.
     */
    public boolean serviceBound = false;
    /**
     * isPlaying follows the play and pause icon on playFab. isFinishedPlaying starts true, so the
     * first press of play, forward or backward goes through playAudio rather than a broadcast.
     * playAudio clears it and onPlayerFinished sets it again.
     */
    private boolean isPlaying = false, isFinishedPlaying = true;
    /**
     * Action of every broadcast this fragment sends to control playback. A broadcast carries
     * either a mediaPath extra naming a file or an int extra named action.
     */
    public static final String Broadcast_PLAY_NEW_AUDIO = "com.TaldeLio.simple_voice_recorder.ui.listen.PlayNewAudio";
    /**
     * Last path given to playAudio. When nothing is playing, the buttons replay it. The empty
     * string means no recording has been chosen yet.
     */
    private String currSelectedPath = "";
    /**
     * Index into MyApplication.recordItems, not into the adapter's possibly filtered list, of the
     * row last long-pressed. onCreateActionMode reads it.
     */
    private int lastLongPosition = 0;
    /**
     * Request codes that onActivityResult uses to tell a return from the system write-settings
     * screen apart from a return from the trimmer.
     */
    private static final int REQUEST_WRITE_SETTINGS = 184, TRIM_AUDIO = 1001;
    /**
     * The write-settings request is kept so that onActivityResult can read the file extras back
     * and rebuild the ringtone dialog, because the settings screen returns no data.
     */
    private Intent writeSettingsIntent;

    /**
     * The first call inflates the layout and wires every listener. Later calls return the same
     * root after detaching it from its old parent, because a view can have only one parent. When
     * Variables.shouldUpdateListen is set, a later call also reloads the adapter from the shared
     * list.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so onCreateOptionsMenu runs and the search action appears.
        setHasOptionsMenu(true);

        if (mRootView == null) {
            // The view model is scoped to this fragment, so it lives as long as the fragment does
            // and not only as long as the view.
            listenViewModel = ViewModelProviders.of(this).get(ListenViewModel.class);

            mRootView = inflater.inflate(R.layout.fragment_listen, container, false);
            recordsWillAppear = mRootView.findViewById(R.id.records_will_appear);
            currDurTxt = mRootView.findViewById(R.id.curr_dur_time_txt);
            durTxt = mRootView.findViewById(R.id.dur_time_txt);

            //Add seekbar listener
            seekBar = mRootView.findViewById(R.id.media_seekbar);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The player is moved only when the user drags the bar. The polling runnable
                    // also calls setProgress, but with fromUser false, so the 50 ms updates never
                    // feed back into seekTo.
                    if (serviceBound && fromUser) {
                        try {
                            // The NullPointerException catch covers player being null while
                            // serviceBound is true.
                            player.seekTo(progress);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });


            recordRecyclerview = mRootView.findViewById(R.id.record_recyclerview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recordRecyclerview.setLayoutManager(layoutManager);

            // Each emission is stored as the shared MyApplication.recordItems, which the delete,
            // rename and action-mode code then edit in place and push back into the adapter.
            listenViewModel.getRecordItems().observe(getViewLifecycleOwner(), new Observer<ArrayList<RecordItem>>() {
                @Override
                public void onChanged(ArrayList<RecordItem> recordItems) {
                    MyApplication.recordItems = recordItems;

                    // The placeholder text shows only when the list is empty.
                    if (recordItems.size() > 0) {
                        recordsWillAppear.setVisibility(View.GONE);
                    } else {
                        recordsWillAppear.setVisibility(View.VISIBLE);
                    }

                    // The adapter and its click listener are made once, on the first emission.
                    // Later emissions only replace the adapter's items, so listeners are never
                    // attached twice.
                    if (recordItemAdapter != null) {
                        recordItemAdapter.setItems(recordItems);
                    } else {
                        recordItemAdapter = new RecordItemAdapter(recordItems);
                        // The view cache size comes from the size of the first list only.
                        recordRecyclerview.setItemViewCacheSize(recordItems.size());
                        recordRecyclerview.setAdapter(recordItemAdapter);

                        recordItemAdapter.setOnItemClickListener(new RecordItemAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // position indexes the adapter's current list, which a search may
                                // have filtered. The item is highlighted first and its file, built
                                // from the recordings directory plus the item title, is then
                                // played.
                                recordItemAdapter.setSelectedItem(recordItemAdapter.getItems().get(position));
                                recordItemAdapter.notifyDataSetChanged();
                                playAudio(new File(externalFilePath + "/" + recordItemAdapter.getItems().get(position).getmTitle()).getPath());
                            }

                            @Override
                            public void onLongItemClick(int position, View v) {
                                // Converts the adapter position into an index in the full shared
                                // list, because the two differ while a search is active. For
                                // example, if the filter leaves only the third recording visible,
                                // position 0 maps to index 2.
                                lastLongPosition = MyApplication.recordItems.indexOf(recordItemAdapter.getItems().get(position));
                                ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallbacks);
                            }

                            @Override
                            public void onMoreClick(int position, View v) {
                                showPopupMenu(position, v);
                            }
                        });

                    }
                }
            });

            playFab = mRootView.findViewById(R.id.play_fab);
            ImageView forwardBtn = mRootView.findViewById(R.id.forward_btn);
            ImageView backwardBtn = mRootView.findViewById(R.id.backward_btn);

            // When bound and a file is loaded, this toggles playback. It sends action 1 while
            // playing and action 0 while paused, swaps the icon at once and flips isPlaying.
            // Otherwise it replays the last chosen path through playAudio, which restarts it from
            // the beginning.
            playFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // isFinishedPlaying is true after a file ends, so a press at that point goes
                    // to the else branch and starts the file again instead of broadcasting.
                    if (serviceBound && !isFinishedPlaying) {
                        if (isPlaying) {
                            playFab.setImageResource(R.drawable.ic_play_arrow);

                            Intent intent = new Intent(Broadcast_PLAY_NEW_AUDIO);
                            intent.putExtra("action", 1);
                            getActivity().sendBroadcast(intent);
                        } else {
                            playFab.setImageResource(R.drawable.ic_pause);

                            Intent intent = new Intent(Broadcast_PLAY_NEW_AUDIO);
                            intent.putExtra("action", 0);
                            getActivity().sendBroadcast(intent);
                        }
                        // isPlaying is flipped locally without waiting for the service.
                        // onPlayerPaused and onPlayerFinished set it false again when the service
                        // reports them.
                        isPlaying = !isPlaying;
                    } else {
                        //player is not set up yet
                        if (!TextUtils.isEmpty(currSelectedPath))
                            playAudio(currSelectedPath);
                    }
                }
            });

            // Sends action 2 while a file is loaded. With nothing loaded it restarts the last
            // chosen file, the same fallback as the play button.
            forwardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (serviceBound && !isFinishedPlaying) {
                        Intent intent = new Intent(Broadcast_PLAY_NEW_AUDIO);
                        intent.putExtra("action", 2);
                        getActivity().sendBroadcast(intent);
                    } else {
                        if (!TextUtils.isEmpty(currSelectedPath))
                            playAudio(currSelectedPath);
                    }
                }
            });

            // Sends action 3 while a file is loaded, with the same fallback to playAudio.
            backwardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (serviceBound && !isFinishedPlaying) {
                        Intent intent = new Intent(Broadcast_PLAY_NEW_AUDIO);
                        intent.putExtra("action", 3);
                        getActivity().sendBroadcast(intent);
                    } else {
                        if (!TextUtils.isEmpty(currSelectedPath))
                            playAudio(currSelectedPath);
                    }
                }
            });

            // Runs after the observer is registered, so recordings loaded here or later in
            // onRequestPermissionsResult reach the list.
            checkPermissions();

        } else {
            // Reused root: the flag is set elsewhere when the recordings on disk change, and it is
            // cleared here so each change causes only one reload.
            if (Variables.shouldUpdateListen) {
                Variables.shouldUpdateListen = false;
                ((ViewGroup) container.getParent()).removeView(mRootView);

                // Pushes the shared list, which may have been edited while this view was away,
                // into the existing adapter.
                recordItemAdapter.setItems(MyApplication.recordItems);
            } else {
                // A missing container or parent raises a NullPointerException that is caught here,
                // and the cached root is returned unchanged.
                try {
                    ((ViewGroup) container.getParent()).removeView(mRootView);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        return mRootView;

    }

    /**
     * Multi-select mode opened by a long press. Creating it marks the pressed record and switches
     * the list to MultiRecordAdapter. Its menu deletes or shares the selection, and destroying it
     * restores the normal adapter and clears every selected flag.
     */
    public ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The pressed record is replaced by a copy with its selected flag set to true, so
            // MultiRecordAdapter draws it checked. The copy, not the old object, is what goes into
            // selectedItems next.
            MyApplication.recordItems.set(lastLongPosition, new RecordItem(MyApplication.recordItems.get(lastLongPosition).getmTitle(),
                    MyApplication.recordItems.get(lastLongPosition).getmDescription(),
                    MyApplication.recordItems.get(lastLongPosition).getmFileSize(),
                    MyApplication.recordItems.get(lastLongPosition).getmFileDuration(), true));

            //선택된 레코드 목록에 의해 길게 누름 위치를 추가
            selectedItems = new ArrayList<>();
            selectedItems.add(MyApplication.recordItems.get(lastLongPosition));

            // The title shows how many records are selected, for example "1" right after the long
            // press.
            mode.setTitle("" + selectedItems.size());

            displayMultiItems(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Builds the delete and share menu for the mode. Returning false reports that the menu
            // needed no further update.
            inflater.inflate(R.menu.multi_record_menu, menu);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Delete clears the adapter's highlighted item if it is among the selection, deletes
            // each file, removes each entry from the shared list and flags free space for an
            // update.
            if (item.getItemId() == R.id.edit_delete) {
                if (selectedItems.size() > 0) {
                    //삭제할 수있는 항목 선택
                    for (RecordItem selectedItem : selectedItems) {

                        // Clears the highlight so the normal adapter does not point at a record
                        // that is about to be removed.
                        if (recordItemAdapter.getItems().contains(selectedItem))
                            recordItemAdapter.setSelectedItem(null);

                        // The list entry below is removed whatever this delete returns.
                        new File(externalFilePath + "/" + selectedItem.getmTitle()).delete();

                        MyApplication.recordItems.remove(selectedItem);
                    }

                    recordItemAdapter.setItems(MyApplication.recordItems);

                    //저장소 공간 업데이트
                    shouldUpdateFreeSpace = true;

                    // finish() triggers onDestroyActionMode, which puts the normal adapter back.
                    mode.finish();
                } else {
                    Toast.makeText(getContext(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                }
            } else if (item.getItemId() == R.id.edit_share) {
                if (selectedItems.size() > 0) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    //공유 항목 선택
                    for (RecordItem selectedItem : selectedItems) {
                        uris.add(Uri.fromFile(new File(externalFilePath + "/" + selectedItem.getmTitle())));
                    }
                    convertAndShareMultipleAudio(uris);
                } else {
                    Toast.makeText(getContext(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                }

                // After a share attempt the mode closes even when nothing was selected. An empty
                // delete, by contrast, keeps the mode open with a toast.
                mode.finish();
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The normal adapter is reattached and reloaded from the shared list, which may now be
            // shorter after a delete.
            selectedItems.clear();
            recordRecyclerview.setAdapter(recordItemAdapter);
            recordItemAdapter.setItems(MyApplication.recordItems);

            // Clears the selected flag on every record so the next multi-select starts with
            // nothing checked.
            for (RecordItem item : MyApplication.recordItems) {
                item.setSelected(false);
            }

            // Updates the placeholder because a delete may have emptied the list.
            if (MyApplication.recordItems.size() > 0) {
                recordsWillAppear.setVisibility(View.GONE);
            } else {
                recordsWillAppear.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * The multi-select adapter shows the full shared list, not the search-filtered one, so
     * positions in its callbacks index MyApplication.recordItems directly. A click on a row and a
     * click on its radio button both toggle the same record.
     */
    private void displayMultiItems(ActionMode mode) {
        MultiRecordAdapter multiRecordAdapter;

        multiRecordAdapter = new MultiRecordAdapter(MyApplication.recordItems);
        recordRecyclerview.setAdapter(multiRecordAdapter);

        multiRecordAdapter.setOnItemClickListener(new MultiRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v, RadioButton radioButton) {
                selectItem(MyApplication.recordItems.get(position), v, radioButton, mode, position);
            }

            @Override
            public void onRadioClick(int position, View v, RadioButton radioButton) {
                selectItem(MyApplication.recordItems.get(position), v, radioButton, mode, position);

            }
        });
    }

    /**
     * Toggles one record and keeps three things in step: membership in selectedItems, the record's
     * selected flag, and the row's background and radio button. The title tracks the count. For
     * example, selecting two records and then deselecting one leaves the title at "1".
     */
    private void selectItem(RecordItem item, View v, RadioButton radioButton, ActionMode mode, int position) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
            MyApplication.recordItems.get(position).setSelected(false);

            mode.setTitle("" + selectedItems.size());

            // The unselected background depends on the theme: a dark colour resource in the dark
            // theme, plain white otherwise.
            if (Variables.isDarkTheme) {
                v.setBackgroundColor(getResources().getColor(R.color.darkBackground));
            } else {
                v.setBackgroundColor(Color.WHITE);
            }

            radioButton.setChecked(false);
        } else {
            selectedItems.add(item);
            MyApplication.recordItems.get(position).setSelected(true);

            mode.setTitle("" + selectedItems.size());

            // The selected background likewise depends on the theme.
            if (Variables.isDarkTheme) {
                v.setBackgroundColor(getResources().getColor(R.color.selected_itemDark));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.selected_item));
            }
            radioButton.setChecked(true);
        }
    }

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that creates the
     * fragment.
     */
    private Handler mSeekbarUpdateHandler = new Handler();
    /**
     * Polls the bound player and reschedules itself every 50 ms while serviceBound is true. It
     * stops on its own once the binding drops. onPlayerReady starts it, and onPlayerFinished and
     * onDestroy remove it.
     */
    private Runnable mUpdateSeekbar = new Runnable() {

        @Override
        public void run() {

            if (serviceBound) {
                int currentPosition = player.getCurrentPosition();

                // A negative position is shown as 0 on both the bar and the label.
                if (currentPosition < 0) {
                    seekBar.setProgress(0);
                    currDurTxt.setText(createTimerLabel(0));
                } else {
                    seekBar.setProgress(currentPosition);
                    currDurTxt.setText(createTimerLabel(currentPosition));
                }

                mSeekbarUpdateHandler.postDelayed(this, 50);
            }

        }
    };

    // PLAY AUDIO
    private void playAudio(String media) {
        //Check is service is active
        currSelectedPath = media;

        // Cleared before playback starts, so the next button press goes to the broadcast branch
        // instead of starting the file again.
        isFinishedPlaying = false;

        // Before binding, the path travels as an extra on the start intent. startService keeps the
        // service running on its own terms and bindService with BIND_AUTO_CREATE delivers the
        // binder to serviceConnection. After binding, later paths are sent by broadcast.
        if (!serviceBound) {
            Intent playerIntent = new Intent(getContext(), MediaPlayerService.class);

            playerIntent.putExtra("mediaPath", media);
            getActivity().startService(playerIntent);
            getActivity().bindService(playerIntent, serviceConnection, BIND_AUTO_CREATE);
            // The icon and isPlaying are set at once, before the service confirms. onPlayerPaused
            // and onPlayerFinished correct them later.
            isPlaying = true;
            playFab.setImageResource(R.drawable.ic_pause);
        } else {
            //Service is active
            //Send media with BroadcastReceiver
            Intent intent = new Intent(Broadcast_PLAY_NEW_AUDIO);
            intent.putExtra("mediaPath", media);
            getActivity().sendBroadcast(intent);
            isPlaying = true;
            playFab.setImageResource(R.drawable.ic_pause);
        }
    }

    // CONNECTS THE APPLICATION TO THE SERVICE
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder works only because the service returns its local binder in
            // the same process.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();

            serviceBound = true;

            // The listener connects service events to the UI. Ready sets the duration label and
            // seek bar range and starts polling. Finished resets the icon and both flags and stops
            // polling. Paused only resets the icon and isPlaying.
            player.setListener(new MediaPlayerService.MediaPlayerListener() {
                @Override
                public void onPlayerReady() {
                    if (serviceBound) {
                        durTxt.setText(createTimerLabel(player.getDuration()));
                        // The maximum is the duration in the same millisecond units that the
                        // polling runnable writes as progress. For example, a 90,000 ms file gives
                        // a bar running from 0 to 90,000.
                        seekBar.setMax(player.getDuration());
                        // A zero delay makes the first position update run on the handler's next
                        // turn instead of 50 ms later.
                        mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
                    }
                }

                @Override
                public void onPlayerFinished() {
                    playFab.setImageResource(R.drawable.ic_play_arrow);
                    isPlaying = false;
                    // Marks the file as ended, so the next press of play, forward or backward
                    // calls playAudio instead of broadcasting.
                    isFinishedPlaying = true;

                    mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                }

                @Override
                public void onPlayerPaused() {
                    playFab.setImageResource(R.drawable.ic_play_arrow);
                    isPlaying = false;
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the polling runnable stop at its next run and sends later
            // plays back through startService and bindService.
            serviceBound = false;
        }
    };

    /**
     * position is the adapter position of the row, in the possibly filtered list. Each action
     * rebuilds the file from the directory plus the item title. Rename and delete also convert the
     * position into a shared-list index. IndexOutOfBoundsException is caught in case the list
     * changed after the menu opened.
     */
    private void showPopupMenu(int position, View v) {

        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.ringtone_menu:
                        try {
                            setAudioRingtone(new File(externalFilePath + "/" + recordItemAdapter.getItems().get(position).getmTitle()));
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        return true;
                    case R.id.edit_menu:

                        // Pauses any playback before the trimmer opens.
                        if (player != null)
                            player.pauseMedia();

                        Intent audioTrimmerIntent = new Intent(getContext(), AudioTrimmerActivity.class);
                        audioTrimmerIntent.putExtra("filePath", new File(externalFilePath + "/" + recordItemAdapter.getItems().get(position).getmTitle()).getPath());
                        // The trimmer's result comes back in onActivityResult under TRIM_AUDIO.
                        startActivityForResult(audioTrimmerIntent, TRIM_AUDIO);

                        return true;
                    case R.id.share_menu:
                        try {
                            convertAndShareAudio(new File(externalFilePath + "/" + recordItemAdapter.getItems().get(position).getmTitle()).getPath());
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        return true;
                    case R.id.rename_menu:
                        try {
                            renameAudioDialog(new File(externalFilePath + "/" + recordItemAdapter.getItems().get(position).getmTitle()),
                                    externalFilePath,
                                    MyApplication.recordItems.indexOf(recordItemAdapter.getItems().get(position)));
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        return true;
                    case R.id.delete_menu:
                        try {
                            deleteRecording(new File(externalFilePath + "/" + recordItemAdapter.getItems().get(position).getmTitle()),
                                    MyApplication.recordItems.indexOf(recordItemAdapter.getItems().get(position)));
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        return true;
                    case R.id.dir_menu:

                        openFolder();

                        return true;
                }
                // Unmatched ids are still reported as handled.
                return true;
            }
        });

        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.show();

    }

    /**
     * Views the recordings directory with the folder MIME type through a chooser. The chooser is
     * started before the resolve check, and when no app resolves the plain intent, the directory
     * path is also shown as a toast.
     */
    private void openFolder() {

        Intent openFolderIntent = new Intent(Intent.ACTION_VIEW);
        openFolderIntent.setDataAndType(Uri.parse(externalFilePath), "resource/folder");

        startActivity(Intent.createChooser(openFolderIntent, "Open folder"));

        if (openFolderIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            // if we can not find any file explorer to open
            Toast.makeText(getActivity(), externalFilePath, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On API 23 and above without permission to write system settings, this opens the system
     * screen for this package and returns. The file's path, name and length go with that intent so
     * onActivityResult can rebuild this dialog. Otherwise it shows a three-item dialog and writes
     * the chosen default sound.
     */
    private void setAudioRingtone(final File audioFile) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getActivity().getPackageName()));
                intent.putExtra("absolutePath", audioFile.getAbsolutePath())
                        .putExtra("fileName", audioFile.getName())
                        .putExtra("length", audioFile.length());
                writeSettingsIntent = intent;

                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                return;
            }
        }

        // The order of these labels fixes the positions used by the switch below: 0 is phone, 1 is
        // notification and 2 is alarm.
        final String[] items = new String[3];
        items[0] = getActivity().getResources().getString(R.string.phone);
        items[1] = getActivity().getResources().getString(R.string.notification);
        items[2] = getActivity().getResources().getString(R.string.alarm);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.ringtone_dialog, null);
        RecyclerView dialogRecyclerview = dialogView.findViewById(R.id.dialog_ringtone_recyclerview);
        dialogRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ArrayList<StandardItem> standardItems = new ArrayList<>();

        for (String item : items) {
            standardItems.add(new StandardItem(item));
        }

        StandardItemAdapter standardItemAdapter = new StandardItemAdapter(standardItems);
        dialogRecyclerview.setAdapter(standardItemAdapter);

        standardItemAdapter.setOnItemClickListener(new StandardItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // All three cases write the same columns except for which IS_ flag is true. Each
                // deletes any media row already stored under this path so the insert does not
                // leave a duplicate, inserts the new row and makes the returned URI the default
                // for that sound type.
                ContentValues values = new ContentValues();

                switch (position) {
                    case 0:
                        values.put(MediaStore.MediaColumns.DATA, audioFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, audioFile.getName());
                        // A wildcard audio type is written because the file's real format is not
                        // checked here.
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, audioFile.length());
                        values.put(MediaStore.MediaColumns.ARTIST, "VoiceRecorder");
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        //Insert it into the database
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(audioFile.getAbsolutePath());

                        //Remove any existing media entry for this file
                        getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                new String[]{audioFile.getAbsolutePath()});
                        // If the insert returns null, ringUri.toString() below throws, and the
                        // catch swallows it so the dialog still closes.
                        Uri ringUri = getActivity().getContentResolver().insert(uri, values);
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                    RingtoneManager.TYPE_RINGTONE,
                                    ringUri);
                            // Besides RingtoneManager, the phone ringtone key in Settings.System
                            // is also written directly.
                            Settings.System.putString(getActivity().getContentResolver(), Settings.System.RINGTONE, ringUri.toString());
                            Toast.makeText(getActivity(), R.string.ringtone_changed, Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        break;
                    // Notification sound, written to both RingtoneManager and the Settings.System
                    // notification key.
                    case 1:
                        values.put(MediaStore.MediaColumns.DATA, audioFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, audioFile.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, audioFile.length());
                        values.put(MediaStore.MediaColumns.ARTIST, "VoiceRecorder");
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        uri = MediaStore.Audio.Media.getContentUriForPath(audioFile.getAbsolutePath());

                        //Remove any existing media entry for this file
                        getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                new String[]{audioFile.getAbsolutePath()});

                        ringUri = getActivity().getContentResolver().insert(uri, values);
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                    RingtoneManager.TYPE_NOTIFICATION,
                                    ringUri);
                            // This is the same step as the phone case, using the notification key.
                            Settings.System.putString(getActivity().getContentResolver(), Settings.System.NOTIFICATION_SOUND, ringUri.toString());
                            Toast.makeText(getActivity(), R.string.ringtone_changed, Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        break;
                    // Alarm sound, written to both RingtoneManager and the Settings.System alarm
                    // key.
                    case 2:
                        values.put(MediaStore.MediaColumns.DATA, audioFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, audioFile.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, audioFile.length());
                        values.put(MediaStore.MediaColumns.ARTIST, "VoiceRecorder");
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        uri = MediaStore.Audio.Media.getContentUriForPath(audioFile.getAbsolutePath());

                        //Remove any existing media entry for this file
                        getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                new String[]{audioFile.getAbsolutePath()});

                        ringUri = getActivity().getContentResolver().insert(uri, values);
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                    RingtoneManager.TYPE_ALARM,
                                    ringUri);
                            Settings.System.putString(getActivity().getContentResolver(), Settings.System.ALARM_ALERT, ringUri.toString());
                            Toast.makeText(getActivity(), R.string.ringtone_changed, Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        break;
                }

                // The dialog closes after any choice, whether or not setting the sound succeeded.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    private void convertAndShareAudio(String audioFile) {

        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");

            Uri fileUri = Uri.fromFile(new File(audioFile));
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            startActivity(Intent.createChooser(shareIntent, "Share Audio"));

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same policy change as convertAndShareAudio, followed by one ACTION_SEND_MULTIPLE carrying
     * every URI in the order given.
     */
    private void convertAndShareMultipleAudio(ArrayList<Uri> fileUris) {

        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");

            // The URI list travels as a parcelable array list under EXTRA_STREAM, as
            // ACTION_SEND_MULTIPLE expects.
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

            startActivity(Intent.createChooser(shareIntent, "Share Audio"));

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * position is an index into MyApplication.recordItems. The new name is the typed text plus the
     * original extension from the last dot, so renaming "meeting.m4a" with "notes" targets
     * "notes.m4a". The IME enter path and the OK button run the same checks.
     */
    private void renameAudioDialog(File file, String filePath, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.rename_file_dialog, null);
        final Button cancelBtn = dialogView.findViewById(R.id.button_cancel);
        final Button okBtn = dialogView.findViewById(R.id.button_ok);
        final EditText renameEditText = dialogView.findViewById(R.id.createlistdir_edittext);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A file name with no dot makes lastIndexOf return -1 and substring throw, in both
        // handlers.
        renameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME_NULL together with ACTION_DOWN is the enter key. Other editor actions reach
                // no code here but are still consumed, because the method always returns true.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(new View(getContext()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // The OK button's enabled state, kept by the TextWatcher, is used as the sign
                    // that the typed name is valid.
                    if (okBtn.isEnabled()) {

                        // Renaming is refused when a file with the target name already exists, so
                        // no recording is overwritten.
                        if (!(new File(filePath + "/" + renameEditText.getText().toString()
                                + file.getName().substring(file.getName().lastIndexOf(".")))).exists()) {

                            boolean success = file.renameTo(new File(filePath + "/" + renameEditText.getText().toString() + file.getName().substring(file.getName().lastIndexOf("."))));

                            if (success) {

                                // The list entry is replaced by a new RecordItem with the new
                                // title and the selected flag false. Description, size and
                                // duration are copied from the old entry.
                                MyApplication.recordItems.set(position, new RecordItem(renameEditText.getText().toString() + file.getName().substring(file.getName().lastIndexOf(".")),
                                        MyApplication.recordItems.get(position).getmDescription(),
                                        MyApplication.recordItems.get(position).getmFileSize(),
                                        MyApplication.recordItems.get(position).getmFileDuration(), false));
                                recordItemAdapter.setItems(MyApplication.recordItems);
                                alertDialog.dismiss();

                            } else Toast.makeText(getContext(), R.string.title_is_not_available, Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(getContext(), R.string.title_is_not_available, Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                // Returning true consumes every editor action, so the IME does not run its own
                // handling.
                return true;
            }
        });

        renameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // OK is disabled and dimmed to half opacity while the field is empty.
                if (s.length() != 0) {
                    okBtn.setAlpha(1f);
                    okBtn.setEnabled(true);
                } else {
                    okBtn.setAlpha(.5f);
                    okBtn.setEnabled(false);
                }

                //We also check to see if the search query contains / so the user cannot add directories
                if (s.toString().contains("/") || s.toString().contains("\\")) {
                    okBtn.setAlpha(.5f);
                    okBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same existence check and rename as the enter-key path. A failed rename and a
                // name already taken show the same toast.
                if (!(new File(filePath + "/" + renameEditText.getText().toString() +
                        file.getName().substring(file.getName().lastIndexOf("."))).exists())) {
                    boolean success = file.renameTo(new File(filePath + "/"
                            + renameEditText.getText().toString() + file.getName().substring(file.getName().lastIndexOf("."))));

                    if (success) {
                        // Here too the entry is replaced with the new title and a cleared selected
                        // flag.
                        MyApplication.recordItems.set(position, new RecordItem(renameEditText.getText().toString() + file.getName().substring(file.getName().lastIndexOf(".")),
                                MyApplication.recordItems.get(position).getmDescription(),
                                MyApplication.recordItems.get(position).getmFileSize(),
                                MyApplication.recordItems.get(position).getmFileDuration(), false));
                        recordItemAdapter.setItems(MyApplication.recordItems);
                        alertDialog.dismiss();
                    } else Toast.makeText(getContext(), R.string.title_is_not_available, Toast.LENGTH_SHORT).show();
                } else Toast.makeText(getContext(), R.string.title_is_not_available, Toast.LENGTH_SHORT).show();

            }
        });

        // The dialog opens with the OK button enabled until the first text change runs the
        // watcher.
        alertDialog.show();
    }

    /**
     * position indexes MyApplication.recordItems. The list, placeholder and free-space flag change
     * only when the file is actually deleted. If the delete fails, nothing changes and no message
     * is shown.
     */
    private void deleteRecording(File file, int position) {
        if (file.delete()) {
            MyApplication.recordItems.remove(position);
            recordItemAdapter.setItems(MyApplication.recordItems);

            // Shows the placeholder once the last recording is gone.
            if (MyApplication.recordItems.size() <= 0) {
                recordsWillAppear.setVisibility(View.VISIBLE);
            }

            // The deletion toast appears only after the list and adapter already reflect the
            // change.
            Toast.makeText(getContext(), R.string.recording_deleted, Toast.LENGTH_SHORT).show();

            //Update free space
            shouldUpdateFreeSpace = true;
        }
    }

    /**
     * Only read permission is checked, but read and write are requested together. When read is
     * already granted, the recordings load at once without a prompt.
     */
    private void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_READ_EXTERNAL_STORAGE);
        } else {
            listenViewModel.loadRecordings(getActivity());
        }
    }

    /**
     * Adds the search action. The search field's colours follow the theme, and each change of the
     * query filters the adapter.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.listen_menu, menu);

        MenuItem search = menu.findItem(R.id.search_menu);
        // The action view is cast to the AndroidX SearchView, so the menu resource must declare
        // that class.
        SearchView searchView = (SearchView) search.getActionView();

        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Reaches the SearchView's inner text field by its AndroidX id to recolour its hint and
        // text.
        EditText searchText = searchView.findViewById(R.id.search_src_text);

        if (Variables.isDarkTheme) {
            searchText.setHintTextColor(getResources().getColor(R.color.editTextHintColorDark));
            searchText.setTextColor(getResources().getColor(R.color.titleColorDark));
        } else {
            searchText.setHintTextColor(getResources().getColor(R.color.editTextHintColor));
            searchText.setTextColor(getResources().getColor(R.color.titleColor));
        }

        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setQueryHint(getString(R.string.search_for_audio));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering goes through the adapter's Filter and changes getItems(), which is why
                // the click handlers convert positions before touching the shared list. This
                // assumes recordItemAdapter already exists when the first query is typed.
                recordItemAdapter.getFilter().filter(s);
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both requested permissions must be granted to load the list. Any denial, or a result
        // with fewer than two entries such as a cancelled prompt, shows a toast and closes the
        // activity.
        if (requestCode == REQUEST_WRITE_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    //load the list
                    listenViewModel.loadRecordings(getActivity());
                } else {
                    Toast.makeText(getContext(), R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            } else {
                Toast.makeText(getContext(), R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the write-settings screen. Nothing happens if permission is still
        // missing. The dialog is built from the extras of the request, since the settings screen
        // returns no data.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.System.canWrite(getActivity())) {
                    return;
                }
            }

            // The dialog is built only if setAudioRingtone has stored its request and that request
            // still carries extras.
            if (writeSettingsIntent != null) {
                final Bundle bundle = writeSettingsIntent.getExtras();
                if (bundle != null) {
                    final String[] items = new String[3];
                    items[0] = getActivity().getResources().getString(R.string.phone);
                    items[1] = getActivity().getResources().getString(R.string.notification);
                    items[2] = getActivity().getResources().getString(R.string.alarm);

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    View dialogView = getLayoutInflater().inflate(R.layout.ringtone_dialog, null);
                    RecyclerView dialogRecyclerview = dialogView.findViewById(R.id.dialog_ringtone_recyclerview);
                    dialogRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
                    builder.setView(dialogView);

                    final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(true);

                    if (alertDialog.getWindow() != null)
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ArrayList<StandardItem> standardItems = new ArrayList<>();

                    for (String item : items) {
                        standardItems.add(new StandardItem(item));
                    }

                    StandardItemAdapter standardItemAdapter = new StandardItemAdapter(standardItems);
                    dialogRecyclerview.setAdapter(standardItemAdapter);

                    standardItemAdapter.setOnItemClickListener(new StandardItemAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {

                            ContentValues values = new ContentValues();

                            switch (position) {
                                case 0:
                                    // Path, name and length come from the extras setAudioRingtone
                                    // put on the settings intent under absolutePath, fileName and
                                    // length.
                                    values.put(MediaStore.MediaColumns.DATA, bundle.getString("absolutePath"));
                                    values.put(MediaStore.MediaColumns.TITLE, bundle.getString("fileName"));
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                    values.put(MediaStore.MediaColumns.SIZE, bundle.getLong("length"));
                                    values.put(MediaStore.MediaColumns.ARTIST, "VoiceRecorder");
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                    //Insert it into the database
                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(bundle.getString("absolutePath"));

                                    //Remove any existing media entry for this file
                                    getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{bundle.getString("absolutePath")});
                                    // As in setAudioRingtone, a null insert result makes the call
                                    // below fail, and the catch swallows it.
                                    Uri ringUri = getActivity().getContentResolver().insert(uri, values);
                                    try {
                                        // Unlike setAudioRingtone, this path sets the default only
                                        // through RingtoneManager and writes no Settings.System
                                        // key itself.
                                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                                RingtoneManager.TYPE_RINGTONE,
                                                ringUri);
                                        Toast.makeText(getActivity(), R.string.ringtone_changed, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }

                                    break;
                                case 1:
                                    values.put(MediaStore.MediaColumns.DATA, bundle.getString("absolutePath"));
                                    values.put(MediaStore.MediaColumns.TITLE, bundle.getString("fileName"));
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                    values.put(MediaStore.MediaColumns.SIZE, bundle.getLong("length"));
                                    values.put(MediaStore.MediaColumns.ARTIST, "VoiceRecorder");
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                    uri = MediaStore.Audio.Media.getContentUriForPath(bundle.getString("absolutePath"));

                                    //Remove any existing media entry for this file
                                    getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{bundle.getString("absolutePath")});

                                    // Notification case: same delete and insert, then
                                    // RingtoneManager with TYPE_NOTIFICATION.
                                    ringUri = getActivity().getContentResolver().insert(uri, values);
                                    try {
                                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                                RingtoneManager.TYPE_NOTIFICATION,
                                                ringUri);
                                        Toast.makeText(getActivity(), R.string.ringtone_changed, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                    break;
                                case 2:
                                    values.put(MediaStore.MediaColumns.DATA, bundle.getString("absolutePath"));
                                    values.put(MediaStore.MediaColumns.TITLE, bundle.getString("fileName"));
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                    values.put(MediaStore.MediaColumns.SIZE, bundle.getLong("length"));
                                    values.put(MediaStore.MediaColumns.ARTIST, "VoiceRecorder");
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                    uri = MediaStore.Audio.Media.getContentUriForPath(bundle.getString("absolutePath"));

                                    //Remove any existing media entry for this file
                                    getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{bundle.getString("absolutePath")});

                                    // Alarm case: same delete and insert, then RingtoneManager
                                    // with TYPE_ALARM.
                                    ringUri = getActivity().getContentResolver().insert(uri, values);
                                    try {
                                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                                RingtoneManager.TYPE_ALARM,
                                                ringUri);
                                        Toast.makeText(getActivity(), R.string.ringtone_changed, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                    break;
                            }
                            // Closes the rebuilt dialog after any of the three choices.
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            }
        } else if (requestCode == TRIM_AUDIO) {

            // A successful trim reports the saved file's path under INTENT_AUDIO_FILE and shows it
            // in a long toast.
            if (resultCode == RESULT_OK && data != null) {

                String audioPath = data.getExtras().getString("INTENT_AUDIO_FILE");

                Toast.makeText(getContext(), "Audio stored at " + audioPath, Toast.LENGTH_LONG).show();
            }

            // Reloads the list only if other code set the flag. A missing view or adapter raises a
            // NullPointerException that is caught and printed.
            if (Variables.shouldUpdateListen) {
                try {
                    Variables.shouldUpdateListen = false;

                    if (MyApplication.recordItems.size() > 0) {
                        recordsWillAppear.setVisibility(View.GONE);
                    } else {
                        recordsWillAppear.setVisibility(View.VISIBLE);
                    }

                    recordItemAdapter.setItems(MyApplication.recordItems);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from 60 minutes on. For 3,725,000 ms: x is 3725,
     * min is 62 and sec is 5, giving "1:02:05". Exactly 3,600,000 ms gives "1:00:00".
     */
    private String createTimerLabel(int duration) {
        String timerLabel = "";

        // Integer division drops the leftover milliseconds, so 59,999 ms counts as 59 seconds and
        // shows "0:59".
        int x = duration / 1000;

        int min = x / 60;
        // sec is always from 0 to 59, and min may exceed 59 until the hour split below.
        int sec = x % 60;

        // Hours are only shown from 60 minutes on
        if (min >= 60) {
            int hours = min / 60;
            min %= 60;
            timerLabel = hours + ":";
            // Minutes are padded to two digits only when an hour part comes before them, for
            // example "1:05:00" but "5:00".
            if (min < 10) {
                timerLabel += "0";
            }
        }

        timerLabel += min + ":";

        // Seconds are always padded, so 65,000 ms gives "1:05".
        if (sec < 10) {
            timerLabel += "0";
        }
        timerLabel += sec;

        return timerLabel;
    }

    /**
     * Shown again after being hidden, the fragment reloads the list when the flag is set, using
     * the same steps and NullPointerException catch as the TRIM_AUDIO branch.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (Variables.shouldUpdateListen) {
                try {
                    // The flag is cleared before the reload, so one change causes only one
                    // refresh.
                    Variables.shouldUpdateListen = false;

                    if (MyApplication.recordItems.size() > 0) {
                        recordsWillAppear.setVisibility(View.GONE);
                    } else {
                        recordsWillAppear.setVisibility(View.VISIBLE);
                    }

                    recordItemAdapter.setItems(MyApplication.recordItems);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops this fragment's listener so the service stops calling back into a destroyed
        // fragment, and stops the seek bar polling a player that the activity unbinds.
        if (player != null)
            player.mediaPlayerListener = null;
        mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
    }
}

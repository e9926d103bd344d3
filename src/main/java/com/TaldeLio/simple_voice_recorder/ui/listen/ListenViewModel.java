/*
 * Lists the saved recordings for the Listen screen. A worker thread scans
 * Variables.externalFilePath and keeps files whose dotted extension is a key of
 * Utility.AudioMimeTypes. It orders them by the mode in Variables.sortBy, turns each into a
 * RecordItem with Utility.getItemFromFile, and publishes the list through getRecordItems on the UI
 * thread. Four modes sort the File objects before conversion; the duration mode sorts the finished
 * items by parsing their duration labels with seconds. Each loadRecordings call starts its own
 * thread and replaces the published list when it finishes, so the last thread to finish sets what
 * observers see.
 */
package com.TaldeLio.simple_voice_recorder.ui.listen;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.utils.Constants;
import com.TaldeLio.simple_voice_recorder.utils.Utility;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads the recordings folder into RecordItems, ordered by Variables.sortBy.
 */
public class ListenViewModel extends ViewModel {

    /**
     * Written only with setValue inside runOnUiThread, so observers receive the list on the main
     * thread; it holds no value until the first load completes.
     */
    private MutableLiveData<ArrayList<RecordItem>> recordItems = new MutableLiveData<>();

    public LiveData<ArrayList<RecordItem>> getRecordItems() {
        return recordItems;
    }

    /**
     * Reading each file's metadata can be slow, so the folder is read on a worker thread and the
     * list is handed back on the activity's UI thread. A missing folder gives an empty list.
     */
    public void loadRecordings(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> files = new ArrayList<>();
                File[] folderFiles = new File(Variables.externalFilePath).listFiles();
                if (folderFiles != null) {
                    for (File file : folderFiles) {
                        // The key looked up keeps its dot, such as ".m4a", since getExtension
                        // returns the extension that way.
                        if (Utility.AudioMimeTypes.containsKey(getExtension(file)))
                            files.add(file);
                    }
                }

                // Date, size, extension and title come from the file; duration from the items.
                switch (Variables.sortBy) {
                    case Constants.SORT_BY_DATE:
                        Collections.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(File a, File b) {
                                // The arguments are swapped so the newest file comes first; the
                                // size case below swaps them the same way to put the largest
                                // first.
                                return Long.compare(b.lastModified(), a.lastModified());
                            }
                        });
                        break;
                    case Constants.SORT_BY_FILE_SIZE:
                        Collections.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(File a, File b) {
                                return Long.compare(b.length(), a.length());
                            }
                        });
                        break;
                    case Constants.SORT_BY_FILE_EXTENSION:
                        Collections.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(File a, File b) {
                                // Ascending and case-sensitive on the dotted extension;
                                // Collections.sort is stable, so files sharing an extension keep
                                // their listFiles order.
                                return getExtension(a).compareTo(getExtension(b));
                            }
                        });
                        break;
                    case Constants.SORT_BY_TITLE:
                        Collections.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(File a, File b) {
                                return a.getName().compareToIgnoreCase(b.getName());
                            }
                        });
                        // A sortBy value that matches no case here leaves the files in the order
                        // listFiles gave them.
                        break;
                }

                final ArrayList<RecordItem> items = new ArrayList<>();
                for (File file : files) {
                    items.add(Utility.getItemFromFile(file));
                }

                // Longest first: "1:05" is 65 s and "1:02:05" is (1*60+2)*60+5 = 3725 s, so the
                // hour-long item sorts ahead.
                if (Variables.sortBy == Constants.SORT_BY_DURATION) {
                    Collections.sort(items, new Comparator<RecordItem>() {
                        @Override
                        public int compare(RecordItem a, RecordItem b) {
                            return Long.compare(seconds(b.getmFileDuration()), seconds(a.getmFileDuration()));
                        }
                    });
                }

                // setValue may only be called on the main thread, hence the hop back through the
                // activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordItems.setValue(items);
                    }
                });
            }
        }).start();
    }

    // ".wav" for "memo.wav"; "" when the name has no dot.
    private static String getExtension(File file) {
        // lastIndexOf picks the final dot, so "a.b.wav" gives ".wav".
        int dot = file.getName().lastIndexOf(".");
        return dot < 0 ? "" : file.getName().substring(dot);
    }

    // Seconds in a duration label such as "1:05" or "1:02:05".
    private static long seconds(String duration) {
        long seconds = 0;
        for (String part : duration.split(":")) {
            // Each earlier part is worth 60 of the next: for "1:05", 0*60+1 = 1, then 1*60+5 = 65.
            seconds = seconds * 60 + Long.parseLong(part);
        }
        return seconds;
    }
}

/*
 * Checks that ListenViewModel.loadRecordings lists the audio files of the folder named by
 * Variables.externalFilePath in the order chosen by Variables.sortBy, skips .txt files, and yields
 * an empty list when the folder does not exist. The helper load sets the sort order, builds a
 * fresh view model, observes its LiveData and pumps the main looper until a list arrives, so each
 * assertion sees its own load.
 */
package com.TaldeLio.simple_voice_recorder.ui.listen;

import static com.TaldeLio.simple_voice_recorder.ui.record.RecordFragmentTest.waitFor;
import static com.TaldeLio.simple_voice_recorder.ui.listen.ListenFragmentTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.utils.Constants;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sort orders and the folder rules of ListenViewModel.loadRecordings. */
@RunWith(RobolectricTestRunner.class)
public class ListenViewModelTest {
    private File dir;
    private Activity activity;

    @Before
    public void setUp() {
        // Points the app at a VoiceRecorder folder under the app's files directory; setUp never
        // creates it, so the missing-folder test finds it absent.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "VoiceRecorder");
        Variables.externalFilePath = dir.getPath();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<String> load(int sortBy) throws Exception {
        Variables.sortBy = sortBy;
        ListenViewModel viewModel = new ListenViewModel();
        ArrayList<String> titles = new ArrayList<>();
        // Each delivered list is followed by the marker "end", which lets waitFor see that the
        // observer ran even when the list is empty; the marker is removed before returning.
        viewModel.getRecordItems().observeForever(items -> {
            for (RecordItem item : items) titles.add(item.getmTitle());
            titles.add("end");
        });
        viewModel.loadRecordings(activity);
        waitFor(() -> titles.contains("end"));
        titles.remove("end");
        return titles;
    }

    @Test
    public void eachSortOrder() throws Exception {
        dir.mkdirs();
        // name, bytes, duration, last change
        wav(dir, "b.wav", 300, 61000).setLastModified(1_000_000_000_000L);
        wav(dir, "A.mp3", 100, 9000).setLastModified(3_000_000_000_000L);
        wav(dir, "c.m4a", 200, 3_700_000).setLastModified(2_000_000_000_000L);
        new File(dir, "readme.txt").createNewFile();

        List<String> folder = new ArrayList<>();
        // The default order is whatever File.list returns, so the expected list is read from the
        // folder rather than fixed.
        for (String name : dir.list()) if (!name.endsWith(".txt")) folder.add(name);
        assertEquals(folder, load(Constants.SORT_BY_DEFAULT));
        // Date, duration and size each put the largest value first: A (3,000,000,000,000) before c
        // before b by last change, c (3,700,000) over b (61,000) over A (9,000) by duration, b
        // (300) over c (200) over A (100) by size.
        assertEquals(Arrays.asList("A.mp3", "c.m4a", "b.wav"), load(Constants.SORT_BY_DATE));
        assertEquals(Arrays.asList("c.m4a", "b.wav", "A.mp3"), load(Constants.SORT_BY_DURATION));
        assertEquals(Arrays.asList("b.wav", "c.m4a", "A.mp3"), load(Constants.SORT_BY_FILE_SIZE));
        assertEquals(Arrays.asList("c.m4a", "A.mp3", "b.wav"), load(Constants.SORT_BY_FILE_EXTENSION));
        assertEquals(Arrays.asList("A.mp3", "b.wav", "c.m4a"), load(Constants.SORT_BY_TITLE));
    }

    @Test
    public void missingFolderGivesEmptyList() throws Exception {
        assertTrue(load(Constants.SORT_BY_DEFAULT).isEmpty());
    }
}

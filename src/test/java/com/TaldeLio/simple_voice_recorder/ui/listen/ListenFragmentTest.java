/*
 * Runs MainActivity with the Listen tab selected against real WAV files in the app's
 * "VoiceRecorder" external files folder. It checks listing, playback through a bound
 * MediaPlayerService, search, rename, delete, the share, folder and edit intents, setting a
 * ringtone, and multi-selection. wav writes each file and registers its duration with both the
 * metadata retriever and the media player shadows, so the list and the player agree on its length.
 * Rows load off the main thread, so tests wait with RecordFragmentTest.waitFor and idle the main
 * looper after each click.
 */
package com.TaldeLio.simple_voice_recorder.ui.listen;

import static com.TaldeLio.simple_voice_recorder.ui.record.RecordFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.AudioTrimmerActivity;
import com.TaldeLio.simple_voice_recorder.MainActivity;
import com.TaldeLio.simple_voice_recorder.MyApplication;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.adapters.RecordItemAdapter;
import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.service.MediaPlayerService;
import com.TaldeLio.simple_voice_recorder.utils.Constants;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The Listen tab as MainActivity hosts it: one test for each of its actions, plus the rename checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListenFragmentTest {
    /**
     * Shared by the wav helper's callers and the permission, app-op and service setup.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Granted up front so the recording and storage code runs without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Fakes the data partition as 1 000 000 blocks with 500 000 free and available. The delete
        // test later raises this to 800 000 to see the free-space text change.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        dir = new File(app.getExternalFilesDir(null), "VoiceRecorder");
        dir.mkdirs();
        // Variables fields are static and outlive a test, so both flags start false; the record
        // flow is later awaited on shouldUpdateListen turning true.
        Variables.shouldUpdateListen = false;
        Variables.shouldUpdateFreeSpace = false;
    }

    /** A real 8 kHz mono 16-bit WAV, with the length the phone's media framework reports. */
    static File wav(File dir, String name, int dataBytes, int durationMs) throws IOException {
        File file = new File(dir, name);
        // The buffer holds a 44-byte header plus the data, e.g. 100 data bytes give a 144-byte
        // file.
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The fields, in order, are: RIFF size (36 + dataBytes), a 16-byte fmt chunk, PCM format
        // 1, one channel, and 8000 Hz. Then come a byte rate of 16000 (8000 × 2 bytes), a block
        // align of 2, 16 bits per sample, and the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        Files.write(file.toPath(), b.array());
        // The duration is registered, not derived from the data: 100 bytes at 16000 bytes/s is
        // about 6 ms of audio, yet a test lists it as 65000 ms.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void openListen(int rows) throws Exception {
        // visible() attaches the window so layout and clicks behave as on a device.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        tab(R.id.navigation_listen);
        list = activity.findViewById(R.id.record_recyclerview);
        // getChildCount counts laid-out row views, so this waits until the expected rows are on
        // screen.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows);
    }

    private void tab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(id);
        idle();
    }

    private View row(int position) {
        // Only laid-out positions have a holder; a position off screen would throw here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads the adapter's items rather than the views, so it reflects filtering and renames even
     * for rows not drawn.
     */
    private ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<>();
        for (RecordItem item : ((RecordItemAdapter) list.getAdapter()).getItems()) titles.add(item.getmTitle());
        return titles;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void menu(int row, int itemId) {
        row(row).findViewById(R.id.more_btn).performClick();
        // The more button shows a popup menu; the item is then triggered by id, as if the user
        // picked it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private int fabIcon() {
        // Reports which drawable resource the fab was built from: ic_pause while playing,
        // ic_play_arrow otherwise.
        return shadowOf(((ImageView) activity.findViewById(R.id.play_fab)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsRecordingsInSavedOrderAndAddsNewRecording() throws Exception {
        // Sorting by date shows newest first: newer (1.6e12), then older (1.5e12), then broken
        // (1.4e12). notes.txt is not a recording, so four files give three rows.
        Variables.sortBy = Constants.SORT_BY_DATE;
        wav(dir, "older.wav", 100, 65000).setLastModified(1_500_000_000_000L);
        wav(dir, "newer.wav", 11000, 5000).setLastModified(1_600_000_000_000L);
        new File(dir, "notes.txt").createNewFile();
        // One the retriever can't read is listed with no duration.
        File broken = wav(dir, "broken.wav", 100, 1000);
        broken.setLastModified(1_400_000_000_000L);
        // The retriever throws for this file, so its row shows 0:00.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
        openListen(3);

        assertEquals("newer.wav", text(row(0), R.id.title_txt));
        assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(new Date(1_600_000_000_000L)),
                text(row(0), R.id.description_txt));
        // 11 044 bytes (44 header + 11 000 data) shows as 0.01 MB.
        assertEquals("0.01 MB", text(row(0), R.id.size_txt));
        // Durations show as minutes:seconds: 5000 ms is 0:05 and 65000 ms is 1:05.
        assertEquals("0:05", text(row(0), R.id.dur_txt));
        assertEquals("1:05", text(row(1), R.id.dur_txt));
        assertEquals("0:00", text(row(2), R.id.dur_txt));

        // Record on the Record tab from a microphone that takes 5 ms a buffer, then come back.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read sleeps 5 ms and reports a full buffer, so the recording thread keeps
            // producing data at a steady pace.
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        tab(R.id.navigation_record);
        click(R.id.record_fab);
        // The new file's name is read from the Record screen so its duration can be registered
        // before it is finished.
        String made = text(R.id.file_title_txt);
        ShadowMediaMetadataRetriever.addMetadata(new File(dir, made).getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Gives the recording thread time to read some buffers before recording stops.
        Thread.sleep(50);
        click(R.id.finish_record_img);
        // Finishing sets shouldUpdateListen, which the Listen tab uses to reload when selected
        // again.
        waitFor(() -> Variables.shouldUpdateListen);
        tab(R.id.navigation_listen);
        waitFor(() -> list.getChildCount() == 4);
        // The new recording appears as row 3, with the 3000 ms duration registered above.
        assertEquals(made, text(row(3), R.id.title_txt));
        assertEquals("0:03", text(row(3), R.id.dur_txt));
    }

    @Test
    public void tapPlaysAndPlayerControlsWork() throws Exception {
        wav(dir, "a.wav", 100, 20000);
        openListen(1);
        // The service is built separately and its binder registered for bindService, so the
        // fragment binds to this instance.
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));

        row(0).performClick();
        // Tapping a row starts the service with the file path. The test delivers that intent
        // itself, because a started service does not run on its own here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new File(dir, "a.wav").getPath(), started.getStringExtra("mediaPath"));
        service.withIntent(started).startCommand(0, 1);
        idle();
        SeekBar seekBar = activity.findViewById(R.id.media_seekbar);
        // The playing row is highlighted with the selected color.
        assertEquals(app.getColor(R.color.selected_itemDark), ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals(R.drawable.ic_pause, fabIcon());
        assertEquals("0:20", text(R.id.dur_time_txt));
        assertEquals(20000, seekBar.getMax());
        // This 3000 ms idle advances both the player and the handler that polls it for the seek
        // bar; the assertions allow 100 ms of slack.
        idleFor(3000);
        assertEquals("0:03", text(R.id.curr_dur_time_txt));
        assertEquals(3000, seekBar.getProgress(), 100);

        click(R.id.play_fab); // pause
        idleFor(2000);
        assertEquals(R.drawable.ic_play_arrow, fabIcon());
        assertEquals(3000, service.get().getCurrentPosition(), 100);
        click(R.id.play_fab); // resume
        assertEquals(R.drawable.ic_pause, fabIcon());
        // Forward and back each move 5000 ms: 3000 to 8000 and back to 3000.
        click(R.id.forward_btn);
        assertEquals(8000, service.get().getCurrentPosition(), 100);
        click(R.id.backward_btn);
        assertEquals(3000, service.get().getCurrentPosition(), 100);
        // Calls the listener directly with fromUser true, as a drag would, and the service seeks
        // to that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        idle();
        assertEquals(15000, service.get().getCurrentPosition(), 100);

        // From 15000, 6000 ms passes the 20000 end, so the fab returns to the play icon.
        idleFor(6000); // to the end
        assertEquals(R.drawable.ic_play_arrow, fabIcon());
        click(R.id.play_fab); // plays a.wav again
        assertEquals(R.drawable.ic_pause, fabIcon());
        assertEquals(20000, service.get().getDuration());
        assertTrue(service.get().getCurrentPosition() < 1000);

        // Leaving the screen while it plays unbinds and stops the player; the seek bar stops
        // polling it.
        ListenFragment fragment = ReflectionHelpers.getField(activity, "listenFragment");
        // After destroy, the check is that no seek-bar update runnable is still queued.
        controller.pause().stop().destroy();
        Handler seekBarHandler = ReflectionHelpers.getField(fragment, "mSeekbarUpdateHandler");
        assertFalse(seekBarHandler.hasCallbacks((Runnable) ReflectionHelpers.getField(fragment, "mUpdateSeekbar")));
    }

    @Test
    public void searchFiltersByTitleAsYouType() throws Exception {
        wav(dir, "Meeting.wav", 100, 1000);
        wav(dir, "memo.wav", 100, 1000);
        wav(dir, "song.wav", 100, 1000);
        openListen(3);
        // search_src_text is the SearchView's own text field; looking it up from the decor view
        // finds it wherever the search view sits in the window.
        EditText search = activity.getWindow().getDecorView().findViewById(R.id.search_src_text);

        // Matching ignores case: "ME" matches Meeting.wav and memo.wav but not song.wav.
        search.setText("ME");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(titles().contains("song.wav"));
        search.setText("memo");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("memo.wav", titles().get(0));
    }

    @Test
    public void renameChecksNameAndKeepsExtension() throws Exception {
        wav(dir, "a.wav", 100, 1000);
        wav(dir, "taken.wav", 100, 1000);
        openListen(2);
        menu(titles().indexOf("a.wav"), R.id.rename_menu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.createlistdir_edittext);
        View ok = dialog.findViewById(R.id.button_ok);

        // A slash, a backslash or an empty name each disable OK.
        name.setText("x/y");
        assertFalse(ok.isEnabled());
        name.setText("x\\y");
        assertFalse(ok.isEnabled());
        name.setText("");
        assertFalse(ok.isEnabled());
        // A name already in use passes the field check but is refused on OK with a toast, and
        // a.wav stays.
        name.setText("taken");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals(app.getString(R.string.title_is_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "a.wav").exists());

        // The extension is kept: "talk" renames a.wav to talk.wav.
        name.setText("talk");
        ok.performClick();
        waitFor(() -> titles().contains("talk.wav"));
        assertFalse(dialog.isShowing());
        assertTrue(new File(dir, "talk.wav").exists());
        assertFalse(new File(dir, "a.wav").exists());
    }

    @Test
    public void deleteRemovesFileAndRowAndUpdatesFreeSpace() throws Exception {
        wav(dir, "a.wav", 100, 1000);
        openListen(1);
        assertEquals(View.GONE, activity.findViewById(R.id.records_will_appear).getVisibility());
        // The free-space text is captured before the stats change so it can be compared after the
        // delete.
        String space = text(R.id.storage_left_txt);
        // More free blocks after the delete mean the storage text must change once free space is
        // read again.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 800_000, 800_000);

        menu(0, R.id.delete_menu);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(new File(dir, "a.wav").exists());
        // With no rows left, the empty-list hint shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.records_will_appear).getVisibility());
        assertEquals(app.getString(R.string.recording_deleted), ShadowToast.getTextOfLatestToast());
        // The free-space text lives on the Record tab.
        tab(R.id.navigation_record);
        assertFalse(space.equals(text(R.id.storage_left_txt)));
    }

    @Test
    public void shareOpenFolderAndEditStartTheirScreens() throws Exception {
        File a = wav(dir, "a.wav", 100, 1000);
        openListen(1);

        menu(0, R.id.share_menu);
        // The started activity is a chooser whose EXTRA_INTENT carries the actual share intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(a), share.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(0, R.id.dir_menu);
        Intent folder = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The folder intent's data is the recordings folder path as a Uri.
        assertEquals(Uri.parse(dir.getPath()), folder.getData());
        menu(0, R.id.edit_menu);
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, AudioTrimmerActivity.class), trim.getComponent());
        assertEquals(a.getPath(), trim.getStringExtra("filePath"));
    }

    /** The phone's MediaStore as the ringtone code meets it: nothing to delete, the insert is kept. */
    public static class PhoneMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "audio/x-wav"; }
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid: MODE_ERRORED denies it and MODE_ALLOWED
     * grants it.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenOffersChoice() throws Exception {
        wav(dir, "a.wav", 100, 1000);
        openListen(1);
        // Registered under the "media" authority, so MediaStore calls through the content resolver
        // reach this provider.
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        writeSettings(AppOpsManager.MODE_ERRORED);

        menu(0, R.id.ringtone_menu);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows it; the screen returns no data
        // The result comes back canceled with no data, yet the choice dialog still opens, so the
        // fragment goes by the permission itself rather than the result code.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView choices = dialog.findViewById(R.id.dialog_ringtone_recyclerview);
        // Three targets are offered; position 2 is the alarm.
        assertEquals(3, choices.getAdapter().getItemCount());
        choices.findViewHolderForAdapterPosition(2).itemView.performClick(); // alarm
        idle();
        assertEquals(app.getString(R.string.ringtone_changed), ShadowToast.getTextOfLatestToast());
        // The alarm setting holds the inserted Uri, which ends with id 1.
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT).endsWith("/audio/media/1"));
        assertFalse(dialog.isShowing());
    }

    private void actionItem(int title) {
        ArrayList<View> found = new ArrayList<>();
        // Action-mode items are found by their visible text inside the context bar.
        activity.findViewById(R.id.action_context_bar).findViewsWithText(found, app.getString(title), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private String modeTitle() {
        // The context bar's title shows how many rows are selected.
        return ((androidx.appcompat.widget.ActionBarContextView) activity.findViewById(R.id.action_context_bar)).getTitle().toString();
    }

    @Test
    public void multiSelectDeletesSharesAndNeedsASelection() throws Exception {
        wav(dir, "a.wav", 100, 1000);
        wav(dir, "b.wav", 100, 1000);
        wav(dir, "c.wav", 100, 1000);
        openListen(3);
        // The third row's name is read up front because row order follows the sort setting.
        String third = titles().get(2);

        // A long click opens selection mode with that row selected; plain clicks then toggle rows.
        row(0).performLongClick();
        idle();
        assertEquals("1", modeTitle());
        row(1).performClick();
        idle();
        assertEquals("2", modeTitle());
        actionItem(R.string.share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Waits for the adapter to hold every item in MyApplication.recordItems again before the
        // next selection starts.
        waitFor(() -> ((RecordItemAdapter) list.getAdapter()).getItems().containsAll(MyApplication.recordItems));
        row(0).performLongClick(); // the same row again, after the mode closed
        idle();
        // Tapping the only selected row unselects it; the count drops to 0 while the mode stays
        // open.
        row(0).performClick();
        idle();
        assertEquals("0", modeTitle());
        // Delete with nothing selected shows a toast instead of deleting.
        actionItem(R.string.delete);
        assertEquals(app.getString(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());
        row(2).performClick();
        idle();
        // With row 2 selected, delete removes its file and its row.
        actionItem(R.string.delete);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(new File(dir, third).exists());
        assertFalse(titles().contains(third));
    }
}

/*
 * Tests the settings screens reached from MainSettingsActivity and holds static helpers that other
 * test classes share. list waits for a list's adapter, tap clicks a row, open follows the intent
 * that tap started, and dialogOf and choose drive the radio dialogs. The tests cover the tuning
 * dialogs, saving tuning and theme choices and reloading them through MyApplication.onCreate, the
 * info links and the remove-ads dialog. Settings live in static Variables fields shared by every
 * test in the JVM, which is why an @After clears bigChanges.
 */
package com.TaldeLio.simple_voice_recorder.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.MainActivity;
import com.TaldeLio.simple_voice_recorder.MyApplication;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivitiesTest {

    @After
    public void noRestartLeftPending() {
        // A later back press would otherwise reach triggerRebirth, which ends the JVM.
        Variables.bigChanges = false;
    }

    /** Waits for the screen's worker thread to attach the list's adapter, then lays it out. */
    static RecyclerView list(Activity activity, int id) {
        // The adapter is set from a worker thread, so the loop sleeps 5 ms and idles the main
        // looper up to 2000 times, about 10 s. If the adapter never arrives, rv is still returned,
        // with a null adapter.
        RecyclerView rv = activity.findViewById(id);
        for (int i = 0; i < 2000 && rv.getAdapter() == null; i++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(getMainLooper()).idle();
        }
        // This last idle lays out the rows even when the adapter was already set on entry, so view
        // holders exist for the caller.
        shadowOf(getMainLooper()).idle();
        return rv;
    }

    static void tap(RecyclerView rv, int position) {
        // The row's click handling sits on its parent_recyclerview_settings view rather than on
        // itemView itself.
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.parent_recyclerview_settings).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps a row and builds the activity that tap started, as the system would. */
    static ActivityController<? extends Activity> open(Activity from, int listId, int position) {
        tap(list(from, listId), position);
        // Returns and removes a recorded start; a tap that started nothing leaves intent null and
        // the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class is loaded from the intent's component name, so one helper serves any
            // target screen; setup runs create, start and resume with that intent.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static String description(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.recyclerview_settings_description)).getText().toString();
    }

    /** Taps a row; returns the dialog it opened, or null when none opened. */
    private static Dialog dialogOf(RecyclerView rv, int position) {
        // Dialogs are compared by identity: a different latest dialog means the tap opened one.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(rv, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == before ? null : dialog;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
    }

    private static void choose(Dialog dialog, int position) {
        // Idling first lays out the dialog's radio list so the holder lookup finds the row.
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = dialog.findViewById(R.id.dialog_radiolist_recyclerview);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        // Picking an option must also dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    private static TuningSettingsActivity tuning() {
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        // Row 2 of the main screen's general list leads to the tuning screen.
        return (TuningSettingsActivity) open(settings, R.id.recyclerview_general, 2).get();
    }

    @Test
    public void tuningRowsOpenTheirOwnDialogs() {
        TuningSettingsActivity t = tuning();
        // Each entry holds a list id, a row position and the expected dialog title.
        int[][] rows = {{R.id.recyclerview_general, 0, R.string.microphone}, {R.id.recyclerview_general, 1, R.string.encoding},
                {R.id.recyclerview_general, 2, R.string.sample_rate}, {R.id.recyclerview_other, 0, R.string.sound_quality},
                {R.id.recyclerview_other, 1, R.string.noise_suppression}, {R.id.recyclerview_other, 2, R.string.echo_cancellation},
                {R.id.recyclerview_other2, 0, R.string.sort_by}};
        for (int[] row : rows) {
            Dialog dialog = dialogOf(list(t, row[0]), row[1]);
            assertEquals(t.getString(row[2]), title(dialog));
            // Cancel closes without saving, so each row is opened from unchanged settings.
            dialog.findViewById(R.id.button_cancel).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void tuningChoicesShowSaveAndLoadAtNextStart() {
        TuningSettingsActivity t = tuning();
        RecyclerView general = list(t, R.id.recyclerview_general), other = list(t, R.id.recyclerview_other),
                other2 = list(t, R.id.recyclerview_other2);
        // These are the defaults before any choice is made.
        assertEquals(t.getString(R.string.main), description(general, 0));
        assertEquals(t.getString(R.string.wav_pcm), description(general, 1));
        assertEquals(t.getString(R.string.khz16), description(general, 2));
        assertEquals(t.getString(R.string.medium_128kbps), description(other, 0));
        assertEquals(t.getString(R.string.device_default), description(other, 1));
        assertEquals(t.getString(R.string.device_default), description(other, 2));
        assertEquals(t.getString(R.string.sort_default), description(other2, 0));

        // Encoding is changed last, at the end of these choices. While WAV is still selected, the
        // noise and echo rows still open their dialogs; after m4a is chosen they no longer do.
        choose(dialogOf(general, 0), 1);
        choose(dialogOf(general, 2), 0);
        choose(dialogOf(other, 0), 0);
        choose(dialogOf(other, 1), 1);
        choose(dialogOf(other, 2), 2);
        choose(dialogOf(other2, 0), 1);
        // At least one of the choices above sets bigChanges.
        assertTrue(Variables.bigChanges);
        choose(dialogOf(general, 1), 1);
        assertEquals(t.getString(R.string.main_for_voice), description(general, 0));
        assertEquals(t.getString(R.string.m4a), description(general, 1));
        assertEquals(t.getString(R.string.khz48), description(general, 2));
        assertEquals(t.getString(R.string.high_320kbps), description(other, 0));
        assertEquals(t.getString(R.string.on), description(other, 1));
        assertEquals(t.getString(R.string.off), description(other, 2));
        assertEquals(t.getString(R.string.title), description(other2, 0));

        // Not WAV: the effect rows are dimmed and open nothing; sound quality still does.
        assertEquals(0.5f, other.findViewHolderForAdapterPosition(1).itemView.getAlpha(), 0f);
        assertNull(dialogOf(other, 1));
        assertNull(dialogOf(other, 2));
        assertEquals(t.getString(R.string.sound_quality), title(dialogOf(other, 0)));

        // Zeroing the statics means any value seen after onCreate must come from the stored
        // preferences, not from leftovers.
        Variables.audioSource = 0; Variables.currFileRes = ""; Variables.recordingSampleRate = 0;
        Variables.audioBitrate = 0; Variables.noiseSuppression = 0; Variables.echoCancellation = 0; Variables.sortBy = 0;
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Each choice maps to a stored value. Microphone option 1 gives VOICE_COMMUNICATION,
        // encoding option 1 gives ".m4a", rate option 0 gives 48000, and quality option 0 gives
        // 320000. Noise option 1 gives 1, echo option 2 gives 2, and sort option 1 gives 5.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, Variables.audioSource);
        assertEquals(".m4a", Variables.currFileRes);
        assertEquals(48000, Variables.recordingSampleRate);
        assertEquals(320000, Variables.audioBitrate);
        assertEquals(1, Variables.noiseSuppression);
        assertEquals(2, Variables.echoCancellation);
        assertEquals(5, Variables.sortBy);
    }

    @Test
    public void themePictureSavesRedrawsAndLoadsAtNextStart() {
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        ActivityController<? extends Activity> theme = open(settings, R.id.recyclerview_general, 1);
        // The first instance is kept so the test can check that the redraw destroyed it.
        Activity before = theme.get();
        // Dark is the starting theme here.
        assertTrue(Variables.isDarkTheme);

        // Tapping the light picture saves the choice and rebuilds the screen.
        before.findViewById(R.id.light_image).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(Variables.isDarkTheme);
        assertTrue(Variables.bigChanges);
        // Redrawn: a new screen whose check mark sits on the light picture.
        assertTrue(before.isDestroyed());
        // theme.get() now returns the rebuilt activity; the check mark's endToEnd constraint names
        // the picture it sits on.
        View chosen = theme.get().findViewById(R.id.chosenImage);
        assertEquals(R.id.light_image, ((ConstraintLayout.LayoutParams) chosen.getLayoutParams()).endToEnd);

        // Set back to dark so that only the saved preference can make it false after onCreate.
        Variables.isDarkTheme = true;
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertFalse(Variables.isDarkTheme);
    }

    @Test
    public void infoShowsVersionAndRowsOpenLinks() {
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        // Row 1 of the other list starts a view intent for the app's store page.
        tap(list(settings, R.id.recyclerview_other), 1);
        assertEquals("https://play.google.com/store/apps/details?id=YOUR_APP_ID",
                shadowOf(settings).getNextStartedActivity().getDataString());

        AboutSettingsActivity about = (AboutSettingsActivity) open(settings, R.id.recyclerview_other, 2).get();
        RecyclerView general = list(about, R.id.recyclerview_general), other = list(about, R.id.recyclerview_other);
        // The first row of the info screen shows the version label and number.
        assertEquals(about.getString(R.string.version) + ": 1.0.5", description(general, 0));
        tap(general, 1);
        assertEquals("https://twitter.com/example_developer", shadowOf(about).getNextStartedActivity().getDataString());
        // Row 2 starts a view intent.
        tap(general, 2);
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        // Both rows are tapped before reading; each getNextStartedActivity call takes one recorded
        // start, so the check does not depend on their order.
        tap(other, 0);
        tap(other, 1);
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://docs.google.com/"));
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://docs.google.com/"));
    }

    @Test
    public void removeAdsDialogCancelsAndSubscribeLeavesAppUnpaid() {
        // MainActivity loads the purchase state; isPurchaseLoaded confirms it finished before
        // settings opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.isPurchaseLoaded);
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        RecyclerView general = list(settings, R.id.recyclerview_general);

        // Row 0 of the general list opens the remove-ads dialog.
        Dialog dialog = dialogOf(general, 0);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_cancel).performClick();
        assertFalse(dialog.isShowing());

        Dialog again = dialogOf(general, 0);
        // A second tap builds a new dialog rather than showing the first again.
        assertNotSame(dialog, again);
        // Subscribing closes the dialog. With no purchase completed, the app stays unsubscribed
        // and the ad view stays visible.
        again.findViewById(R.id.button_sub).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertFalse(Variables.isSubscribed);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }
}

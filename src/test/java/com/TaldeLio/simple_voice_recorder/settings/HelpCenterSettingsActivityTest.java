/*
 * Reaches the help screen from the first row of the main settings "other" list, using
 * SettingsActivitiesTest's open helper. It checks the title, the seven question rows, and that the
 * first row starts with its answer hidden and shows or hides it on each tap. It then checks that
 * the home button finishes the activity. The two private helpers read views from the first row's
 * holder, which exists once list() has laid the list out.
 */
package com.TaldeLio.simple_voice_recorder.settings;

import static com.TaldeLio.simple_voice_recorder.settings.SettingsActivitiesTest.list;
import static com.TaldeLio.simple_voice_recorder.settings.SettingsActivitiesTest.open;
import static com.TaldeLio.simple_voice_recorder.settings.SettingsActivitiesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpCenterSettingsActivityTest {

    @Test
    public void helpRowOpensQuestionsWhoseAnswersToggle() {
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        // open taps the row and builds the activity named by the started intent, so this cast
        // fails if the row leads to another screen.
        HelpCenterSettingsActivity help = (HelpCenterSettingsActivity) open(settings, R.id.recyclerview_other, 0).get();
        assertEquals(help.getString(R.string.help), help.getSupportActionBar().getTitle());

        RecyclerView rv = list(help, R.id.recyclerview_general);
        assertEquals(7, rv.getAdapter().getItemCount());
        assertEquals(help.getString(R.string.help_q_record), text(rv, R.id.recyclerview_settings_text));
        // child_recyclerview_settings holds the answer and is GONE before any tap.
        assertEquals(View.GONE, child(rv).getVisibility());

        // Each tap flips the answer's visibility: the first shows it, the second hides it.
        tap(rv, 0);
        assertEquals(View.VISIBLE, child(rv).getVisibility());
        assertEquals(help.getString(R.string.help_a_record), text(rv, R.id.recyclerview_settings_child_text));
        tap(rv, 0);
        assertEquals(View.GONE, child(rv).getVisibility());

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out; position 0 is
     * bound once list() has returned.
     */
    private static View child(RecyclerView rv) {
        return rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.child_recyclerview_settings);
    }

    private static String text(RecyclerView rv, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }
}

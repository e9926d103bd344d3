/*
 * Shows the help questions as a list of expandable settings rows. onCreate applies the theme, the
 * layout and the RecyclerView setup, then displaySettings builds the SettingsItem list on a
 * background thread. The finished list goes to a SettingsAdapter on the UI thread. A tap toggles
 * that row's checked flag and redraws just that row; the switch and child callbacks do nothing.
 */
package com.TaldeLio.simple_voice_recorder.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.adapters.SettingsAdapter;
import com.TaldeLio.simple_voice_recorder.items.SettingsItem;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;

public class HelpCenterSettingsActivity extends AppCompatActivity {
    private RecyclerView generalRecyclerView;
    private SettingsAdapter mSettingsGeneralAdapter;
    /**
     * Filled by the worker thread and later read by the click listener. The listener exists only
     * after the adapter is set, which happens after the loop ends, so it never sees a partly built
     * list.
     */
    ArrayList<SettingsItem> settingsGeneralItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the inflated views pick up the dark or
        // light style.
        if(Variables.isDarkTheme)
            setTheme(R.style.darkTheme);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        // The layout must contain recyclerview_general, which is looked up next.
        setContentView(R.layout.activity_about_settings);

        generalRecyclerView = findViewById(R.id.recyclerview_general);
        generalRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the RecyclerView does not run its own nested scroll inside an
        // enclosing scrolling view.
        generalRecyclerView.setNestedScrollingEnabled(false);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.help));
            //adds back arrow to the title bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        displaySettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title-bar back arrow behaves exactly like the system back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void displaySettings(){
        // Each question is paired by index with its answer, which is the row's child text.
        final int[] questions = {R.string.help_q_record, R.string.help_q_folder, R.string.help_q_formats,
                R.string.help_q_tuning, R.string.help_q_widget, R.string.help_q_trim, R.string.help_q_ringtone};
        // Both arrays must have the same length and order. The loop runs to questions.length, so
        // an extra question would index past answers and throw ArrayIndexOutOfBoundsException on
        // the worker thread.
        final int[] answers = {R.string.help_a_record, R.string.help_a_folder, R.string.help_a_formats,
                R.string.help_a_tuning, R.string.help_a_widget, R.string.help_a_trim, R.string.help_a_ringtone};
        // A new list is made on each call, and the adapter is later given this same object, so it
        // must not be replaced afterwards.
        settingsGeneralItems = new ArrayList<>();

        // The list is filled on a worker thread; the adapter is created and attached only inside
        // runOnUiThread, since views may be touched only from the UI thread.
        new Thread() {
            public void run() {
                super.run();
                // getString only reads resources, so it can run off the UI thread. With the seven
                // questions shown, this gives seven rows, each with empty descriptions, image 0
                // and every visibility flag false.
                for (int i = 0; i < questions.length; i++) {
                    // Unchecked and expandable: the answer stays hidden until the row is tapped.
                    settingsGeneralItems.add(new SettingsItem(getString(questions[i]), getString(answers[i]), "", "", 0,
                            false, false, false, false, false, false, false, true));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is built only after the loop has finished adding every item.
                        mSettingsGeneralAdapter = new SettingsAdapter(settingsGeneralItems);
                        mSettingsGeneralAdapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, ConstraintLayout current_layout) {
                                // Each tap flips the row, and the adapter shows or hides its answer.
                                SettingsItem item = settingsGeneralItems.get(position);
                                item.setChecked(!item.getChecked());
                                // notifyItemChanged rebinds only the tapped position, so the other
                                // rows keep their expanded or collapsed state.
                                mSettingsGeneralAdapter.notifyItemChanged(position);
                            }

                            @Override
                            public void onSwitchClick(int position, ConstraintLayout current_layout) {

                            }

                            @Override
                            public void onChildItemClick(int position) {

                            }

                            @Override
                            public void onChildSwitchClick(int position) {

                            }
                        });
                        // Until this runs the RecyclerView has no adapter and shows an empty list.
                        generalRecyclerView.setAdapter(mSettingsGeneralAdapter);
                    }
                });
            }
        }.start();
    }
}

/*
 * Shows an about screen as two lists: a general list with the app name and its installed version,
 * a follow row and a share row, and an other list with terms-of-use and privacy rows. onCreate
 * applies the theme from Variables, sets up both RecyclerViews with linear layouts, then calls
 * displaySettings. displaySettings builds the SettingsItem rows on a background thread and hands
 * them to the UI thread, which attaches the adapters and click listeners. Row taps open external
 * pages through ACTION_VIEW intents, and the fields hold the lists and adapters shared by these
 * steps.
 */
package com.TaldeLio.simple_voice_recorder.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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

public class AboutSettingsActivity extends AppCompatActivity {
    /**
     * Row positions in these lists follow the order of the arrays in displaySettings, and the
     * click switches rely on that order.
     */
    private RecyclerView generalRecyclerView, otherRecyclerView;
    private SettingsAdapter mSettingsGeneralAdapter, mSettingsOtherAdapter;
    /**
     * Filled on the background thread in displaySettings and read by the adapters on the UI
     * thread; the UI step is posted only after both loops finish, so the adapters receive complete
     * lists.
     */
    ArrayList<SettingsItem> settingsGeneralItems, settingsOtherItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use its attributes; Variables.isDarkTheme is the flag that ThemeSettingsActivity
        // changes.
        if(Variables.isDarkTheme)
            setTheme(R.style.darkTheme);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_settings);

        generalRecyclerView = findViewById(R.id.recyclerview_general);
        otherRecyclerView = findViewById(R.id.recyclerview_other);

        // Each RecyclerView gets its own LayoutManager instance, because one manager can be
        // attached to only one RecyclerView.
        RecyclerView.LayoutManager generalLayoutManager = new LinearLayoutManager(this);
        RecyclerView.LayoutManager otherLayoutManager = new LinearLayoutManager(this);

        generalRecyclerView.setLayoutManager(generalLayoutManager);
        otherRecyclerView.setLayoutManager(otherLayoutManager);

        // With nested scrolling off, the lists do not take part in nested scrolling with a
        // scrolling parent, which leaves scrolling to whatever contains them.
        generalRecyclerView.setNestedScrollingEnabled(false);
        otherRecyclerView.setNestedScrollingEnabled(false);

        // getSupportActionBar returns null when the theme has no action bar, so the title and up
        // arrow are set only when one exists.
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.info));
            //adds back arrow to the title bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        displaySettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; it behaves like back and returns
        // true to mark the event handled, while other items go to the superclass.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The three general arrays are parallel by index: entry i of general, general_description and
     * general_description_visible make up row i, so all three must keep the same length. For
     * example, row 0 gets the title "Voice Recorder" with a visible version description, and row 2
     * gets an empty, hidden description.
     */
    private void displaySettings(){
        String versionName;
        try {
            // Flag 0 requests no optional package details; only versionName of this app's own
            // package is used, in the first row's description.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0.5";
        }

        String[] general = {"Voice Recorder", getString(R.string.follow_us), getString(R.string.share_app)};
        String[] other = {getString(R.string.terms_of_use), getString(R.string.privacy)};

        String[] general_description = {getString(R.string.version) + ": " + versionName , "Twitter", ""};
        settingsGeneralItems = new ArrayList<>();
        settingsOtherItems = new ArrayList<>();

        // The third flag is false so the share row, whose description is empty, shows only its
        // title.
        final boolean[] general_description_visible = new boolean[]{true, true, false};

        // Rows are built off the main thread, but views may only be changed on the UI thread, so
        // adapter creation and setAdapter run inside runOnUiThread once both loops are done.
        new Thread() {
            public void run() {
                super.run();
                for (int i = 0; i < general.length; i++) {
                    // Only the title, description and visibility flag vary per row; every other
                    // constructor argument is the same for all rows.
                    settingsGeneralItems.add(new SettingsItem(general[i], "", general_description[i], "", 0,
                            general_description_visible[i], false, false, false,false, false , false, false));
                }
                // Rows in the other list get empty descriptions and 0 in the position where
                // MainSettingsActivity passes an icon resource.
                for (String s : other) {
                    settingsOtherItems.add(new SettingsItem(s, "", "", "", 0,
                            false, false, false, false,false, false , false, false));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSettingsGeneralAdapter = new SettingsAdapter(settingsGeneralItems);
                        mSettingsOtherAdapter = new SettingsAdapter(settingsOtherItems);

                        generalRecyclerView.setAdapter(mSettingsGeneralAdapter);
                        otherRecyclerView.setAdapter(mSettingsOtherAdapter);

                        // position is the row index in settingsGeneralItems; row 0, the name and
                        // version row, has no case, so tapping it does nothing.
                        mSettingsGeneralAdapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, ConstraintLayout current_layout) {
                                switch (position) {
                                    case 1:
                                        Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_developer"));
                                        startActivity(twitterIntent);
                                        break;
                                    case 2:
                                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"));
                                        startActivity(rateIntent);
                                        break;
                                }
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

                        // Positions 0 and 1 each open their document page, and onSwitchClick
                        // repeats the same mapping so either adapter callback leads to the same
                        // page.
                        mSettingsOtherAdapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, ConstraintLayout current_layout) {
                                switch (position) {
                                    case 0:
                                        Intent termsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing"));
                                        startActivity(termsIntent);
                                        break;
                                    case 1:
                                        Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing"));
                                        startActivity(privacyIntent);
                                        break;
                                }
                            }

                            @Override
                            public void onSwitchClick(int position, ConstraintLayout current_layout) {
                                switch (position) {
                                    case 0:
                                        Intent termsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing"));
                                        startActivity(termsIntent);
                                        break;
                                    case 1:
                                        Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing"));
                                        startActivity(privacyIntent);
                                        break;
                                }
                            }

                            @Override
                            public void onChildItemClick(int position) {

                            }

                            @Override
                            public void onChildSwitchClick(int position) {

                            }
                        });
                    }
                });
            }
        }.start();
    }
}

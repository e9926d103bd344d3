/*
 * Shows the main settings menu as two lists of icon rows: one for remove-ads, theme and tuning,
 * the other for help, rating and about. onCreate applies the shared theme flag, prepares both
 * RecyclerViews and calls displaySettings. displaySettings builds the rows on a background thread,
 * then on the UI thread attaches adapters whose listeners map row positions to other screens, a
 * subscription dialog or an external page. Purchases use the static billingClient, skuDetails and
 * isPurchaseLoaded from MainActivity, so the purchase paths do nothing until isPurchaseLoaded is
 * true. onRestart rebuilds the lists each time the user returns from another screen.
 */
package com.TaldeLio.simple_voice_recorder.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.MainActivity;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.adapters.SettingsAdapter;
import com.TaldeLio.simple_voice_recorder.items.SettingsItem;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.android.billingclient.api.BillingFlowParams;

import java.util.ArrayList;

public class MainSettingsActivity extends AppCompatActivity {
    private RecyclerView generalRecyclerView, otherRecyclerView;
    /**
     * Replaced with new instances on every displaySettings call, including the ones triggered from
     * onRestart.
     */
    private SettingsAdapter mSettingsGeneralAdapter, mSettingsOtherAdapter;
    /**
     * Written on the background thread and handed to the adapters only after both loops complete.
     */
    ArrayList<SettingsItem> settingsGeneralItems, settingsOtherItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use the dark or light attributes.
        if(Variables.isDarkTheme)
            setTheme(R.style.darkTheme);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);

        generalRecyclerView = findViewById(R.id.recyclerview_general);
        otherRecyclerView = findViewById(R.id.recyclerview_other);

        // Each list needs a separate LayoutManager, because one manager cannot serve two
        // RecyclerViews.
        RecyclerView.LayoutManager generalLayoutManager = new LinearLayoutManager(this);
        RecyclerView.LayoutManager otherLayoutManager = new LinearLayoutManager(this);

        generalRecyclerView.setLayoutManager(generalLayoutManager);
        otherRecyclerView.setLayoutManager(otherLayoutManager);

        // Keeps both lists out of nested scrolling, which leaves scrolling to their container.
        generalRecyclerView.setNestedScrollingEnabled(false);
        otherRecyclerView.setNestedScrollingEnabled(false);

        // The action bar can be null under a theme without one, so the title and up arrow are
        // guarded.
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.settings));
            //adds back arrow to the title bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        displaySettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back and consumes the event; all other items fall through to the
        // superclass.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * general/ic_general and other/ic_other are parallel arrays by index, each of length three,
     * and the click switches use the same indices. For example, general[1] is the theme label with
     * ic_theme, and tapping position 1 opens ThemeSettingsActivity. Reordering an array therefore
     * requires matching changes to the icons and the switches.
     */
    private void displaySettings(){
        String[] general = {"Remove Ads", getString(R.string.theme), getString(R.string.tuning)};
        String[] other = {getString(R.string.help), getString(R.string.rate_app), getString(R.string.info)};
        int[] ic_general = new int[]{R.drawable.ic_premium, R.drawable.ic_theme, R.drawable.ic_tuning};
        // Each call creates new lists, so running again from onRestart replaces the rows instead
        // of appending a second copy to the old lists.
        settingsGeneralItems = new ArrayList<>();
        settingsOtherItems = new ArrayList<>();
        int[] ic_other = new int[]{R.drawable.ic_help_center, R.drawable.ic_thumb_up, R.drawable.ic_about_us};
        // Rows are built off the main thread; every view change waits for runOnUiThread below.
        new Thread() {
            public void run() {
                super.run();
                for (int i = 0; i < general.length; i++) {
                    // Unlike the rows in AboutSettingsActivity, these pass an icon resource and
                    // set the eighth argument to true; the descriptions stay empty.
                    settingsGeneralItems.add(new SettingsItem(general[i], "", "", "", ic_general[i],
                            false, false, true,false, false , false, false, false));
                }
                for (int i = 0; i < other.length; i++) {
                    settingsOtherItems.add(new SettingsItem(other[i], "", "", "", ic_other[i],
                            false, false, true,false, false , false, false, false));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSettingsGeneralAdapter = new SettingsAdapter(settingsGeneralItems);
                        mSettingsOtherAdapter = new SettingsAdapter(settingsOtherItems);

                        generalRecyclerView.setAdapter(mSettingsGeneralAdapter);
                        otherRecyclerView.setAdapter(mSettingsOtherAdapter);

                        // Tapping a general row: 0 opens the subscription dialog, and 1 and 2 open
                        // the theme and tuning screens.
                        mSettingsGeneralAdapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, ConstraintLayout current_layout) {
                                switch (position){
                                    case 0:
                                        subscriptionDialog();
                                        break;
                                    case 1:
                                        startActivity(new Intent(MainSettingsActivity.this, ThemeSettingsActivity.class));
                                        break;
                                    case 2:
                                        startActivity(new Intent(MainSettingsActivity.this, TuningSettingsActivity.class));
                                        break;
                                }
                            }

                            // Positions 1 and 2 behave as in onItemClick, but position 0 starts
                            // the billing flow directly, without the dialog.
                            @Override
                            public void onSwitchClick(int position, ConstraintLayout current_layout) {
                                switch (position){
                                    case 0:
                                        // If isPurchaseLoaded is false the tap does nothing; the
                                        // flag, skuDetails and billingClient all come from
                                        // MainActivity's static fields.
                                        if(MainActivity.isPurchaseLoaded){
                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(MainActivity.skuDetails).build();
                                            // launchBillingFlow takes this Activity so the
                                            // purchase screen is shown over it.
                                            MainActivity.billingClient.launchBillingFlow(MainSettingsActivity.this, billingFlowParams);
                                        }
                                        break;
                                    case 1:
                                        startActivity(new Intent(MainSettingsActivity.this, ThemeSettingsActivity.class));
                                        break;
                                    case 2:
                                        startActivity(new Intent(MainSettingsActivity.this, TuningSettingsActivity.class));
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

                        // Tapping an other row: 0 opens the help screen, 1 opens the rating page
                        // through ACTION_VIEW, and 2 opens AboutSettingsActivity; switch clicks
                        // here are ignored.
                        mSettingsOtherAdapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, ConstraintLayout current_layout) {
                                switch (position){
                                    case 0:
                                        startActivity(new Intent(MainSettingsActivity.this, HelpCenterSettingsActivity.class));
                                        break;
                                    case 1:
                                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"));
                                        startActivity(rateIntent);
                                        break;
                                    case 2:
                                        startActivity(new Intent(MainSettingsActivity.this, AboutSettingsActivity.class));
                                        break;
                                }
                            }

                            @Override
                            public void onSwitchClick(int position, ConstraintLayout current_layout) {}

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

    /**
     * Shows the custom subscription dialog. Cancel, or a tap outside the dialog, only dismisses
     * it. Subscribe starts the billing flow when a purchase is loaded and then dismisses the
     * dialog in every case.
     */
    private void subscriptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The layout is inflated with a null root because the AlertDialog provides the parent; the
        // annotation silences the lint warning about this.
        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.subscription_dialog, null);
        Button cancelButton = dialogView.findViewById(R.id.button_cancel);
        Button subButton = dialogView.findViewById(R.id.button_sub);

        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        // getWindow can return null, so the check is needed; a transparent window background lets
        // the layout's own background show in place of the default dialog frame.
        Window alertDialogWindow = alertDialog.getWindow();
        if(alertDialogWindow != null)
            alertDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the switch path, this call is wrapped: an IllegalArgumentException from
                // building the params or launching the flow is printed, and the dialog still
                // closes.
                if(MainActivity.isPurchaseLoaded){
                    try {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(MainActivity.skuDetails).build();
                        MainActivity.billingClient.launchBillingFlow(MainSettingsActivity.this, billingFlowParams);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * onRestart runs when this stopped activity comes back to the front, for example after closing
     * the theme or about screen; rebuilding the rows and adapters refreshes both lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        displaySettings();
    }
}

/*
 * Lets the user pick the dark or light theme by tapping one of two images. A pick is saved to
 * SharedPreferences, copied into Variables.isDarkTheme, and the activity is recreated so it
 * redraws in the new theme, while Variables.bigChanges records that a pick was made. Leaving with
 * back while that flag is set restarts the app from MainActivity through triggerRebirth.
 */
package com.TaldeLio.simple_voice_recorder.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.TaldeLio.simple_voice_recorder.MainActivity;
import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

public class ThemeSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Variables.isDarkTheme)
            setTheme(R.style.darkTheme);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_settings);

        ImageView chosenImage = findViewById(R.id.chosenImage);
        ImageView darkImage = findViewById(R.id.dark_image);
        ImageView lightImage = findViewById(R.id.light_image);

        // chosenImage's end constraint is attached to the image that matches the current theme,
        // which marks the active choice; the params only take effect after setLayoutParams.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) chosenImage.getLayoutParams();

        if(Variables.isDarkTheme)
            layoutParams.endToEnd = darkImage.getId();
        else
            layoutParams.endToEnd = lightImage.getId();

        chosenImage.setLayoutParams(layoutParams);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.theme));
            //adds back arrow to the title bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        darkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save and flags happen before recreate, because recreate runs onCreate again,
                // which reads Variables.isDarkTheme for both setTheme and the marker position.
                saveCustomTheme(true);
                Variables.bigChanges = true;
                Variables.isDarkTheme = true;
                recreate();
            }
        });

        lightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCustomTheme(false);
                Variables.bigChanges = true;
                Variables.isDarkTheme = false;
                recreate();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveCustomTheme(boolean isDarkTheme){
        // Two preference files are used: CustomThemePref records that a theme was picked by hand,
        // and DarkThemePref stores which one; apply writes in the background.
        SharedPreferences sharedPreferencesCustomTheme = getSharedPreferences("CustomThemePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesCustomTheme.edit();
        editor.putBoolean("customTheme", true);
        editor.apply();

        SharedPreferences sharedPreferencesTheme = getSharedPreferences("DarkThemePref", Context.MODE_PRIVATE);
        editor = sharedPreferencesTheme.edit();
        editor.putBoolean("isDarkTheme", isDarkTheme);
        editor.apply();
    }

    /**
     * Starts MainActivity in a new task with the activities above it cleared, finishes the caller
     * if it is an Activity, then ends the process with status 0. The relaunch happens in a fresh
     * process, where static fields such as those in Variables start again from their initial
     * values.
     */
    public static void triggerRebirth(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        if (context instanceof Activity) {
            ((Activity) context).finish();
        }

        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The restart happens only if a theme was picked during this visit, and the flag is
        // cleared first so it does not carry over.
        if(Variables.bigChanges){
            Variables.bigChanges = false;
            ThemeSettingsActivity.triggerRebirth(ThemeSettingsActivity.this);
        }
    }
}

/*
 * Robolectric tests of MainActivity. They check which tab shows at start, whether saved theme and
 * encoding settings reach the screen, bottom-navigation switching, the settings menu item, the
 * denied-microphone path, and whether the ad view depends on a store purchase. Each test builds a
 * fresh activity, mostly through startWithPermissions, and checks fragment visibility with shown.
 * setUp gives the data directory free space. tearDown empties the purchases BillingClient holds
 * for tests, since they would otherwise carry into the next test.
 */
package com.TaldeLio.simple_voice_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.TaldeLio.simple_voice_recorder.settings.MainSettingsActivity;
import com.TaldeLio.simple_voice_recorder.ui.listen.ListenFragment;
import com.TaldeLio.simple_voice_recorder.ui.record.RecordFragment;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // 100,000 blocks in total, with 50,000 free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000);
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
    }

    private MainActivity startWithPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean shown(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Decides on the first fragment of the type found; a fragment that was never added, or
            // is hidden, counts as not shown.
            if (type.isInstance(fragment)) return fragment.isAdded() && !fragment.isHidden();
        }
        return false;
    }

    @Test
    public void startsOnRecordTabWithTheSavedSettings() {
        // commit writes synchronously, so both settings are stored before the application's
        // onCreate is rerun just below to read them.
        app.getSharedPreferences("DarkThemePref", 0).edit().putBoolean("isDarkTheme", false).commit();
        app.getSharedPreferences("EncodingPref", 0).edit().putString("encoding", ".m4a").commit();
        ((MyApplication) app).onCreate();

        MainActivity activity = startWithPermissions();

        assertTrue(shown(activity, RecordFragment.class));
        assertFalse(shown(activity, ListenFragment.class));
        android.widget.TextView fileRes = activity.findViewById(R.id.file_res_txt);
        assertEquals(".m4a", fileRes.getText().toString());
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        // A non-zero isLightTheme means the light theme was applied, matching isDarkTheme false.
        assertTrue(light.data != 0);
    }

    @Test
    public void bottomNavigationSwitchesBetweenTabs() {
        MainActivity activity = startWithPermissions();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // The second menu item is taken as the Listen tab.
        int listenId = nav.getMenu().getItem(1).getItemId();

        nav.setSelectedItemId(listenId);
        // Lets the fragment transaction commit before visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(activity, ListenFragment.class));
        assertFalse(shown(activity, RecordFragment.class));

        nav.setSelectedItemId(R.id.navigation_record);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(activity, RecordFragment.class));
        assertFalse(shown(activity, ListenFragment.class));
    }

    @Test
    public void settingsItemOpensMainSettings() {
        MainActivity activity = startWithPermissions();
        // The activity fills a standalone menu so that an item can be fired by its id.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.settings_menu, 0);
        assertEquals(MainSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedAudioPermissionShowsToastAndCloses() {
        // No permissions are granted here, so starting the activity asks for them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);

        // Only the first permission, the microphone, is denied; that alone must close the
        // activity.
        activity.onRequestPermissionsResult(184, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(app.getString(R.string.permissions_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsStayUnlessTheStoreHoldsAPurchase() {
        MainActivity activity = startWithPermissions();
        assertFalse(Variables.isSubscribed);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // A new activity is started after the purchase is added so that it sees the purchase when
        // it is created.
        BillingClient.addPurchaseForTest(new Purchase("test-token"));
        activity = startWithPermissions();
        assertTrue(Variables.isSubscribed);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}

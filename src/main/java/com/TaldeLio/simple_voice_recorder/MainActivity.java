/*
 * Hosts the recorder's record and listen screens, starts them only once microphone (and, before
 * Android 10, storage) access is granted, and uses a subscription check to decide whether ads are
 * shown. onCreate applies the theme from Variables, chooses the recordings folder, creates both
 * fragments, and then either attaches them at once or waits for onRequestPermissionsResult. It
 * also connects a BillingClient kept in public static fields with the queried subscription
 * details. onResume repeats the subscription check once that client is ready. The listen
 * fragment's service-bound flag is carried across state saves and decides whether onDestroy
 * unbinds and stops its player.
 */
package com.TaldeLio.simple_voice_recorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.TaldeLio.simple_voice_recorder.settings.MainSettingsActivity;
import com.TaldeLio.simple_voice_recorder.ui.listen.ListenFragment;
import com.TaldeLio.simple_voice_recorder.ui.record.RecordFragment;
import com.TaldeLio.simple_voice_recorder.utils.Variables;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    final FragmentManager fm = getSupportFragmentManager();
    /**
     * Matched in onRequestPermissionsResult so that only the answer to this request starts or
     * closes the screen.
     */
    private static final int REQUEST_PERMISSIONS = 184;
    /**
     * Static, so these outlive the activity. onCreate rebuilds billingClient each time, skuDetails
     * holds the first entry returned for the premium_subs query, and isPurchaseLoaded records
     * whether that query answered OK.
     */
    public static BillingClient billingClient;
    public static SkuDetails skuDetails;
    public static boolean isPurchaseLoaded;
    private ListenFragment listenFragment;
    private RecordFragment recordFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView, so that the inflated
        // views pick up its attributes.
        if(Variables.isDarkTheme) {
            setTheme(R.style.darkTheme);
        }
        else {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Below Android 10 the VoiceRecorder folder sits at the root of shared external storage.
        // From Android 10 on it sits in this app's own external files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Variables.externalFilePath = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder").getPath();
        } else {
            Variables.externalFilePath = new File(getApplicationContext().getExternalFilesDir(null), "VoiceRecorder").getPath();
        }

        // Both fragments are created here even if permissions are later refused, because
        // onSaveInstanceState, onRestoreInstanceState and onDestroy read listenFragment
        // unconditionally.
        listenFragment = new ListenFragment();
        recordFragment = new RecordFragment();

        checkPermissions();

        setupBillingClient();

    }
    /**
     * Both fragments share one container. The record fragment replaces whatever is there, and the
     * listen fragment is added on top and hidden, so switching tabs only hides and shows them and
     * neither is rebuilt.
     */
    private void startFragments(){
        fm.beginTransaction().replace(R.id.fragment_container, recordFragment).commit();
        fm.beginTransaction().add(R.id.fragment_container, listenFragment).commit();
        fm.beginTransaction().hide(listenFragment).commit();

        BottomNavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Any item other than navigation_record shows the listen fragment.
                        // Returning true marks the tapped item as selected.
                        if (item.getItemId() == R.id.navigation_record) {
                            fm.beginTransaction().hide(listenFragment).commit();
                            fm.beginTransaction().show(recordFragment).commit();
                        }
                        else {
                            fm.beginTransaction().hide(recordFragment).commit();
                            fm.beginTransaction().show(listenFragment).commit();
                        }
                        return true;
                    }
                });
    }

    /**
     * Builds the client with a purchase listener, then connects asynchronously. Only after the
     * connection reports OK are the product details and the owned subscriptions queried.
     */
    private void setupBillingClient(){

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                // After an OK purchase, each returned purchase is acknowledged by its token.
                // recreate() then runs onCreate again, so the new connection finds the
                // subscription and hides the ad. The acknowledgement callback does nothing with
                // its result.
                if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                    if(purchases!=null){

                        try {
                            for (Purchase purchase : purchases) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                    }
                                });
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        recreate();
                    }
                }
                else if(billingResult.getDebugMessage().contains("Item is already owned.")){
                    recreate();
                }
            }
        };

        // The Billing library requires enablePendingPurchases before build.
        billingClient =BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK
                        && billingClient.isReady()){
                        SkuDetailsParams params =
                                SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(new String[]{"premium_subs"})).setType(BillingClient.SkuType.SUBS).build();

                        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){

                                    // An OK answer with an empty list leaves skuDetails unchanged,
                                    // which is null on a first run, yet isPurchaseLoaded still
                                    // becomes true.
                                    if(list.size()>0){
                                        skuDetails=list.get(0);
                                    }

                                    isPurchaseLoaded =true;
                                }
                                else {
                                    isPurchaseLoaded =false;
                                }
                            }
                        });

                    // queryPurchases answers synchronously from the client. Any entry in the list
                    // counts as subscribed, in which case the ad view is hidden and MobileAds is
                    // not initialized on this path.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchaseList = result.getPurchasesList();

                    if(purchaseList!=null){
                        if(purchaseList.size()>0){
                            Variables.isSubscribed =true;
                            AdView adView = findViewById(R.id.adView);
                            adView.setVisibility(View.GONE);
                        }
                        else {
                            Variables.isSubscribed =false;

                            // Without a subscription, ads are initialized. The flag set in the
                            // callback lets onResume skip a second initialization.
                            MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(InitializationStatus initializationStatus) {
                                    Variables.mobileAdsInitialized = true;
                                }
                            });
                        }
                    }
                    else {
                        Variables.isSubscribed =false;


                        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                                Variables.mobileAdsInitialized = true;
                            }
                        });
                    }
                }
            }
            // Nothing reconnects here. While isReady() is false, onResume skips its subscription
            // check.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    /**
     * Only the audio and read-storage permissions are checked. When both are already granted, the
     * fragments start without any prompt.
     */
    private void checkPermissions(){
        int audioResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int storageResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if ( audioResult == PackageManager.PERMISSION_GRANTED &&  storageResult == PackageManager.PERMISSION_GRANTED ){
                startFragments();
        }
        else {
            // Write storage is requested too, but its grant result is not checked below.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Results for any other request code are left to the superclass.
        if(code == REQUEST_PERMISSIONS){
            if(grantResults.length>0){
                // RECORD_AUDIO, the first permission, decides whether the app goes on, and below
                // Android 10, where recordings go to shared storage, storage too; when one is
                // refused or the request is cancelled, the activity closes.
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        || grantResults[1]==PackageManager.PERMISSION_GRANTED)){
                    startFragments();
                }
                else {
                    Toast.makeText(this,R.string.permissions_not_granted,Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            else {
                Toast.makeText(this,R.string.permissions_not_granted,Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The settings item opens MainSettingsActivity. Returning true from this method makes the
        // menu visible.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        MenuItem settings = menu.findItem(R.id.settings_menu);
        settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(MainActivity.this, MainSettingsActivity.class));
                return true;
            }
        });

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores whether the listen fragment is bound to its playback service under
        // "ServiceState". onRestoreInstanceState copies it onto the fragment instance that
        // onCreate has just built.
        outState.putBoolean("ServiceState", listenFragment.serviceBound);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listenFragment.serviceBound = savedInstanceState.getBoolean("ServiceState");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is checked before unbinding. A RuntimeException, such as the
        // IllegalArgumentException that unbindService throws for a connection that is not
        // registered, is caught and printed so destruction still completes.
        if (listenFragment.serviceBound) {
            try {
                unbindService(listenFragment.serviceConnection);
                listenFragment.player.stopSelf();
            }
            catch (RuntimeException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate has already assigned billingClient. While the connection it started is still
        // pending, isReady() is false and nothing happens. Later resumes, for example after
        // returning from settings, rerun the same purchase check as onBillingSetupFinished.
        if(billingClient!=null) {
            if (billingClient.isReady()) {

                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchaseList = result.getPurchasesList();

                    if (purchaseList != null) {
                        if (purchaseList.size() > 0) {
                            Variables.isSubscribed = true;
                            AdView adView = findViewById(R.id.adView);
                            adView.setVisibility(View.GONE);
                        } else {
                            Variables.isSubscribed = false;

                            // The flag stops each resume from calling MobileAds.initialize again
                            // once an earlier initialization has reported completion.
                            if (!Variables.mobileAdsInitialized){
                                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                                    @Override
                                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                                        Variables.mobileAdsInitialized = true;
                                    }
                                });
                            }
                        }
                    } else {
                        Variables.isSubscribed = false;

                        if (!Variables.mobileAdsInitialized) {
                            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(InitializationStatus initializationStatus) {
                                    Variables.mobileAdsInitialized = true;
                                }
                            });
                        }
                    }
            }
        }

    }
}

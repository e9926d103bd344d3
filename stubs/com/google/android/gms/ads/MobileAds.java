/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no reachable registry serves and
 * which is not rebuilt here: there is no ad network, so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back before returning; the library calls back later.
        listener.onInitializationComplete(new InitializationStatus());
    }
}

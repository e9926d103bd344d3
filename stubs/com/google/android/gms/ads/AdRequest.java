/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no reachable registry serves and
 * which is not rebuilt here: there is no ad network, so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no reachable registry serves and
 * which is not rebuilt here: there is no ad network, so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner's place in the layout: a plain view with nothing in it. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.InterstitialAd (not the real library).
// It never loads: loadAd only logs the request, isLoaded() stays false, show() has nothing to show,
// and it calls no listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "InterstitialAd(stand-in)";

    private final Context context;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * Checks nothing, where the real class throws IllegalStateException when no ad unit id was
     * set.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd " + request + " from " + context.getClass().getSimpleName()
                + ": no ad network, nothing to fill");
    }

    /** Nothing is ever loaded by the stand-in. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w(TAG, "show called but the interstitial is not loaded");
    }
}

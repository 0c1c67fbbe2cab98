// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdListener (not the real library).
// As in the real SDK, every callback does nothing unless a subclass overrides it. The stand-in ad views
// never fill, so none of these is ever called by them.
package com.google.android.gms.ads;

public class AdListener {

    public AdListener() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

/*
 * Keeps one app-wide instance with two interstitial slots, each created lazily by its maybeShow
 * call and reused afterwards. An ad starts loading when it is created. The first call for a slot
 * therefore usually returns false, and a later call shows the ad once it has loaded.
 * getInstance(…, true) clears both slots, so the next call starts a new load. Every show attempt
 * checks PrefsManager.checkRemoveAds first.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds one full-screen ad of each kind (text/image and image/video) for the whole app. An ad is
 * shown only when it has finished loading, and nothing is asked for once ads are removed.
 */
public class InterstitialAdManager {
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static InterstitialAdManager instance;

    private final Context context;
    private InterstitialAd textImageAd;
    private InterstitialAd imageVideoAd;

    private InterstitialAdManager(Context context) {
        this.context = context;
    }

    /**
     * renew: drop the ads held so far, so the next maybeShow* call asks for fresh ones (the
     * player does this when a new track starts).
     */
    public static synchronized InterstitialAdManager getInstance(Context context, boolean renew) {
        if (instance == null) {
            // The application context lets the singleton outlive any activity without keeping that
            // activity alive.
            instance = new InterstitialAdManager(context.getApplicationContext());
        }
        if (renew) {
            // Cleared ads are only unreferenced, so an ad that loaded but was never shown is
            // thrown away.
            instance.textImageAd = null;
            instance.imageVideoAd = null;
        }
        return instance;
    }

    /** Returns true when an ad was shown. preloadNext: ask for the next ad right after showing one. */
    public boolean maybeShowTextImageAd(boolean preloadNext) {
        // This check comes before createAd, so no ad is requested at all once ads are removed.
        if (PrefsManager.checkRemoveAds()) {
            return false;
        }
        if (textImageAd == null) {
            // Loading is asynchronous, so the showIfLoaded call just below normally finds this new
            // ad not yet loaded.
            textImageAd = createAd();
        }
        return showIfLoaded(textImageAd, preloadNext);
    }

    /** Returns true when an ad was shown. preloadNext: ask for the next ad right after showing one. */
    public boolean maybeShowImageVideoAd(boolean preloadNext) {
        if (PrefsManager.checkRemoveAds()) {
            return false;
        }
        if (imageVideoAd == null) {
            imageVideoAd = createAd();
        }
        return showIfLoaded(imageVideoAd, preloadNext);
    }

    private InterstitialAd createAd() {
        InterstitialAd ad = new InterstitialAd(context);
        // Each ad starts loading as soon as it is made, using a default request.
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    // An ad still loading is left alone; a later call shows it once it has loaded.
    private boolean showIfLoaded(InterstitialAd ad, boolean preloadNext) {
        if (!ad.isLoaded()) {
            return false;
        }
        ad.show();
        if (preloadNext) {
            // The same object is loaded again, so the slot stays filled and a later call can show
            // it.
            ad.loadAd(new AdRequest.Builder().build());
        }
        return true;
    }
}

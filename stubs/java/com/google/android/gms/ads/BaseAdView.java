// Stand-in for the Google Mobile Ads SDK base of its ad views, com.google.android.gms.ads.BaseAdView (not the real library).
// It never fills: loadAd only logs the request, no listener is ever called, and the view measures
// to zero height so it draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class BaseAdView extends View {

    private final String tag = getClass().getSimpleName() + "(stand-in)";

    private AdListener adListener;
    private boolean paused;

    BaseAdView(Context context) {
        super(context);
    }

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Checks nothing: the real loadAd throws IllegalStateException when the ad size or ad unit id
     * is unset, and the paused flag here only changes the log line.
     */
    public void loadAd(AdRequest request) {
        Log.i(tag, "loadAd " + request + " on view " + getId() + (paused ? " (paused)" : "")
                + ": no ad network, nothing to fill");
    }

    public void pause() {
        paused = true;
        Log.d(tag, "pause");
    }

    public void resume() {
        paused = false;
        Log.d(tag, "resume");
    }

    public void destroy() {
        Log.d(tag, "destroy");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // never filled: no content, so no height
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }
}

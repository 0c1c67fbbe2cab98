// Stand-in for the Google Mobile Ads SDK banner view com.google.android.gms.ads.AdView (not the real library).
// It never fills: see BaseAdView.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Inflates include_trend_double_row into itself in every constructor. It exposes the banner, play
 * icon, title and track-count views as public fields for callers to fill, and has no binding logic
 * of its own.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;

public class TrendDoubleRow extends RelativeLayout {

    public ImageView bannerImage;
    public ImageView playImage;
    public TextView titleText;
    public TextView trackCountText;

    public TrendDoubleRow(Context context) {
        super(context);
        inflateLayout();
    }

    public TrendDoubleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public TrendDoubleRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * attachToRoot is true, so bindViews can find the inflated children on this.
     */
    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_trend_double_row, this, true);
        bindViews();
    }

    /**
     * A field stays null if the layout lacks the matching id.
     */
    protected void bindViews() {
        bannerImage = findViewById(R.id.imgBanner);
        playImage = findViewById(R.id.imgPlay);
        titleText = findViewById(R.id.tvTitle);
        trackCountText = findViewById(R.id.tvTrackCount);
    }
}

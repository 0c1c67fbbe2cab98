/*
 * Lays out one month cell from item_rank_month and binds the month label and colour band on top of
 * the base class's title views. All values are left to the caller to set.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;

/**
 * One month of the charts grid: the month label, a colour band and the month's top three titles.
 * RankMonthsContainer sets the label, both colours and the titles.
 * inflateLayout runs inside the base constructor, before this class's field initializers, so the
 * fields below must have none.
 */
public class RankMonthItem extends TopThreeTitleLayout {

    public TextView monthText;
    public View bannerView;

    public RankMonthItem(Context context) {
        super(context);
    }

    public RankMonthItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankMonthItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        // Attaches the inflated views to this view (attachToRoot is true), so findViewById in
        // bindViews can find them straight after.
        LayoutInflater.from(getContext()).inflate(R.layout.item_rank_month, this, true);
        bindViews();
    }

    @Override
    protected void bindViews() {
        // The base binding runs first, so the base's views are found before this class adds its
        // own two.
        super.bindViews();
        monthText = findViewById(R.id.tvMonth);
        bannerView = findViewById(R.id.viewBanner);
    }
}

/*
 * Shows a year of monthly charts as twelve month items, plus one native ad, inside the inflated
 * include_rank_months layout. The constructors build everything once: they find the items, attach
 * a click handler to each, set each label and colours, and then set up the ad. bind(JSONObject)
 * gives each month item the array stored under its two-digit key, "01" to "12". The ad loads only
 * while PrefsManager.checkRemoveAds() is false, and it retries after each failure. The host passes
 * lifecycle changes through pauseAd and resumeAd.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import org.json.JSONException;
import org.json.JSONObject;

public class RankMonthsContainer extends RelativeLayout {

    /**
     * Looked up in setupAd and not before it. The null checks in the ad methods cover the case
     * where the layout has no adViewNative1.
     */
    private NativeExpressAdView nativeAdView;
    /**
     * Public, and set in initViews from the inflated layout. Each month item must exist there, or
     * the listener and colour calls below throw NullPointerException while the view is being
     * built.
     */
    public RankMonthItem month1Item;
    public RankMonthItem month2Item;
    public RankMonthItem month3Item;
    public RankMonthItem month4Item;
    public RankMonthItem month5Item;
    public RankMonthItem month6Item;
    public RankMonthItem month7Item;
    public RankMonthItem month8Item;
    public RankMonthItem month9Item;
    public RankMonthItem month10Item;
    public RankMonthItem month11Item;
    public RankMonthItem month12Item;

    /**
     * All three constructors call initViews, so a view built in code and one inflated from XML end
     * up wired the same way.
     */
    public RankMonthsContainer(Context context) {
        super(context);
        initViews();
    }

    public RankMonthsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RankMonthsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Keys are read in order from "01" to "12". If a key is missing or its value is not an array,
     * getJSONArray throws JSONException and stops the loop. For example, with "05" missing, months
     * 1 to 4 get the new titles and months 5 to 12 keep their old ones.
     */
    public void bind(JSONObject data) throws JSONException {
        month1Item.bindTitles(data.getJSONArray("01"));
        month2Item.bindTitles(data.getJSONArray("02"));
        month3Item.bindTitles(data.getJSONArray("03"));
        month4Item.bindTitles(data.getJSONArray("04"));
        month5Item.bindTitles(data.getJSONArray("05"));
        month6Item.bindTitles(data.getJSONArray("06"));
        month7Item.bindTitles(data.getJSONArray("07"));
        month8Item.bindTitles(data.getJSONArray("08"));
        month9Item.bindTitles(data.getJSONArray("09"));
        month10Item.bindTitles(data.getJSONArray("10"));
        month11Item.bindTitles(data.getJSONArray("11"));
        month12Item.bindTitles(data.getJSONArray("12"));
    }

    private void initViews() {
        // attachToRoot is true, so the inflated children are added to this layout, and
        // findViewById on this finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.include_rank_months, this, true);
        month1Item = findViewById(R.id.rankItem1);
        month2Item = findViewById(R.id.rankItem2);
        month3Item = findViewById(R.id.rankItem3);
        month4Item = findViewById(R.id.rankItem4);
        month5Item = findViewById(R.id.rankItem5);
        month6Item = findViewById(R.id.rankItem6);
        month7Item = findViewById(R.id.rankItem7);
        month8Item = findViewById(R.id.rankItem8);
        month9Item = findViewById(R.id.rankItem9);
        month10Item = findViewById(R.id.rankItem10);
        month11Item = findViewById(R.id.rankItem11);
        month12Item = findViewById(R.id.rankItem12);

        // Month 1 opens RankDetailActivity with a PlaylistOnline built from "0", the integer 2,
        // the common_chart_play string, the common_chart_t1 string and an empty string. Because
        // putExtra accepts it, PlaylistOnline must be Serializable or Parcelable.
        month1Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 2,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t1), "");

                // Whatever reads this extra on the other side must use the same key string.
                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                // Starts the activity from the view's own context. That context must be able to
                // launch an activity.
                getContext().startActivity(intent);
            }
        });

        // Months 2 to 12 repeat the month 1 handler. Each passes its month number plus one (3
        // here, up to 13 for month 12) and its own common_chart_tN title.
        month2Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 3,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t2), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month3Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 4,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t3), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month4Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 5,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t4), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month5Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 6,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t5), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month6Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 7,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t6), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month7Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 8,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t7), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month8Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 9,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t8), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month9Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 10,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t9), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month10Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 11,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t10), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month11Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 12,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t11), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        month12Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);

                PlaylistOnline playlist = new PlaylistOnline("0", 13,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t12), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                getContext().startActivity(intent);
            }
        });

        // ContextCompat.getColor resolves the colour resources in the same way on old and new API
        // levels.
        month1Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_1_tv_month));
        month2Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_2_tv_month));
        month3Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_3_tv_month));
        month4Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_4_tv_month));
        month5Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_5_tv_month));
        month6Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_6_tv_month));
        month7Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_7_tv_month));
        month8Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_8_tv_month));
        month9Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_9_tv_month));
        month10Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_10_tv_month));
        month11Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_11_tv_month));
        month12Item.monthText.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_12_tv_month));

        // The zero-padded labels are the same strings bind uses as JSON keys.
        month1Item.monthText.setText("01");
        month2Item.monthText.setText("02");
        month3Item.monthText.setText("03");
        month4Item.monthText.setText("04");
        month5Item.monthText.setText("05");
        month6Item.monthText.setText("06");
        month7Item.monthText.setText("07");
        month8Item.monthText.setText("08");
        month9Item.monthText.setText("09");
        month10Item.monthText.setText("10");
        month11Item.monthText.setText("11");
        month12Item.monthText.setText("12");

        month1Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_1_bannner_view));
        month2Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_2_bannner_view));
        month3Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_3_bannner_view));
        month4Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_4_bannner_view));
        month5Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_5_bannner_view));
        month6Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_6_bannner_view));
        month7Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_7_bannner_view));
        month8Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_8_bannner_view));
        month9Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_9_bannner_view));
        month10Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_10_bannner_view));
        month11Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_11_bannner_view));
        month12Item.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_12_bannner_view));

        // Runs last, after the layout is inflated, because setupAd looks for adViewNative1 inside
        // it.
        setupAd();
    }

    private void setupAd() {
        nativeAdView = findViewById(R.id.adViewNative1);
        // The listener is attached before the first loadAd, so the first result reaches it.
        nativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shows the ad only once content has arrived.
                if (nativeAdView != null)
                    nativeAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // A failed ad is hidden so it takes no space.
                if (nativeAdView != null)
                    nativeAdView.setVisibility(View.GONE);

                // Every failure starts another request right away. Requests repeat until one loads
                // or the remove-ads flag becomes true.
                loadAd();
            }
        });

        // When the flag is already true, nothing is requested and the ad view keeps the visibility
        // it has in the layout.
        if (!PrefsManager.checkRemoveAds())
            loadAd();
    }

    private void loadAd() {
        // The flag is checked again here because loadAd is also reached from the failure callback,
        // which may run after the flag has changed.
        if (!PrefsManager.checkRemoveAds()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            if (nativeAdView != null)
                nativeAdView.loadAd(adRequest);
        }
    }

    /**
     * Passes the pause on to the ad view. Pair each call with resumeAd.
     */
    public void pauseAd() {
        if (nativeAdView != null)
            nativeAdView.pause();
    }

    /**
     * Resumes the ad view, then hides it if the remove-ads flag became true while it was paused.
     */
    public void resumeAd() {
        if (nativeAdView != null)
            nativeAdView.resume();

        if (PrefsManager.checkRemoveAds()) {
            if (nativeAdView != null)
                nativeAdView.setVisibility(View.GONE);
        }
    }
}

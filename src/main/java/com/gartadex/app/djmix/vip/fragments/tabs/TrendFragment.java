/*
 * Shows trending tracks in a paged, swipe-to-refresh list backed by TrendAdapter, with a banner ad
 * unless the user has removed ads. Each page's JSON "result" array is added to the adapter,
 * replacing the list on a first load, and a parse failure steps the page back and offers a retry.
 * The ad is hidden while page 0 loads and shown again once tracks arrive or an ad loads; its
 * resume, pause and destroy follow the fragment's lifecycle. When ads are removed at setup, adView
 * stays null, which is why every use of it is null-checked.
 */
package com.gartadex.app.djmix.vip.fragments.tabs;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.adapters.TrendAdapter;
import com.gartadex.app.djmix.vip.fragments.PagedTrackListFragment;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendFragment extends PagedTrackListFragment {

    private TrendAdapter trendAdapter;

    private AdView adView;

    public TrendFragment() {

    }

    @Override
    protected String getUrl() {
        return ServiceUrls.getTrendListUrl(getContext(), offset, pageSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trend_new, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void onBeforeLoad() {
        // Only a load of page 0 hides the ad; later pages leave it as it is.
        if(page == 0) {
            if(adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void parseTracks(String data) {
        try {
            JSONObject response = new JSONObject(data);
            // A reply without a "result" array throws here and goes to the catch, as does any text
            // that is not JSON.
            JSONArray tracks = response.getJSONArray("result");
            if (tracks != null && tracks.length() > 0) {
                //clear items in first load
                if (!loadingMore) {
                    // A first load or refresh clears the old rows and a load-more keeps them, so a
                    // reply of three items either replaces the list or adds three rows.
                    trendAdapter.clearItems();
                }

                for (int i = 0; i < tracks.length(); i++) {
                    trendAdapter.addItem(tracks.getJSONObject(i));
                }
                trendAdapter.notifyDataSetChanged();
                isRefreshing = true;
                if(adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            } else {
                //list is empty
                if (!loadingMore) {
                    //hide list view
                    recyclerView.setVisibility(View.GONE);
                    // An empty reply shows the empty state only on a first load; an empty
                    // load-more leaves the rows already shown.
                    showEmptyState();
                }
            }
            //update state
            isLoading = false;
            loadingMore = false;
            //show list view
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } catch (JSONException ex) {
            page--; // the failed page is not counted, so the next load asks for it again
            recyclerView.setVisibility(View.GONE);
            showTryAgainSnackbar();
        }
    }

    @Override
    protected int getPrefetchThreshold() {
        return 2;
    }

    @Override
    protected int getFirstPageSize() {
        // Both the first page and the later pages request 7 tracks.
        return 7;
    }

    @Override
    protected int getPageSize() {
        return 7;
    }

    private void initViews(View view) {
        //init swipe handler
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeColors(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.red));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh calls retry(), the same call used to load again after a failure.
                retry();
            }
        });

        //config view holder and view adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        trendAdapter = new TrendAdapter();
        recyclerView.setAdapter(trendAdapter);

        // Called after the swipe container and the list are bound, so the base class setup finds
        // them.
        setupViews(view);

        // When ads are already removed here, no ad view is looked up, and adView stays null for
        // the whole life of this view.
        if(!PrefsManager.checkRemoveAds()) {
            //init AdMob
            initAds(view);
        }

    }

    private void initAds(View view) {
        adView = (AdView) view.findViewById(R.id.adView1);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The remove-ads flag is checked again here because it can change after the
                // request was sent.
                if(adView != null && !PrefsManager.checkRemoveAds()) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if(adView != null) {
                    adView.setVisibility(View.GONE);
                }
                // A failed load hides the banner and asks again at once; loadAdRequest stops these
                // retries once ads are removed.
                loadAdRequest();
            }
        });
        //load ad
        loadAdRequest();
    }

    private void loadAdRequest() {
        //load ad
        if(!PrefsManager.checkRemoveAds()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }

        //check ads
        if(PrefsManager.checkRemoveAds()) {
            if(adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        // The ad view is released with the fragment's view.
        if(adView != null) {
            adView.destroy();
            // Setting the field to null makes the ad listener and the lifecycle null checks skip
            // the destroyed ad view.
            adView = null;
        }
        super.onDestroyView();
    }
}

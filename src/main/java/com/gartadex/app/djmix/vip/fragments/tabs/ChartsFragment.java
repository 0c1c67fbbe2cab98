/*
 * Loads the charts screen, which has a top song, play and download ranking previews and a month
 * container, all filled from one JSON response. retry shows a loading state and checks the
 * network, then runs an AsyncTask that downloads the ranks URL off the main thread. The response
 * is parsed on the main thread into the views found by bindViews. Pull-to-refresh calls retry
 * again, and the gesture stays disabled until the result is handled. A banner ad is requested
 * unless ads are removed, and it follows the fragment's resume, pause and view destruction,
 * together with the month container's ad.
 */
package com.gartadex.app.djmix.vip.fragments.tabs;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.fragments.BaseNetworkFragment;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;
import com.gartadex.app.djmix.vip.views.RankMonthsContainer;
import com.gartadex.app.djmix.vip.views.RankPlayDownloadItem;
import com.gartadex.app.djmix.vip.views.RankSongItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartsFragment extends BaseNetworkFragment {

    /**
     * These views are set in bindViews, so a result can only be shown after onCreateView has run.
     */
    private RankSongItem songItem;
    private RankPlayDownloadItem playItem;
    private RankPlayDownloadItem downloadItem;
    private RankMonthsContainer monthsContainer;
    private NestedScrollView scrollView;
    /**
     * Stays null when ads were removed at creation time, and becomes null again after
     * onDestroyView; the lifecycle methods check for that.
     */
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_charts, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void retry() {
        // The loading state is shown before the guards below, so an early return leaves the
        // progress bar visible and pull-to-refresh disabled.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (scrollView != null) {
            scrollView.setVisibility(View.GONE);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
        }

        if (getContext() == null || getActivity() == null) return;

        // Check network before loading the charts
        if (!checkNetworkConnection()) return;

        // The activity is needed to build the ranks URL passed to execute.
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Stays true until handleResult runs on the main thread.
        isLoading = true;
        new AsyncTask<String, Integer, String>() { // Declare String as doInBackground's arg type

            @Override
            protected String doInBackground(String... args) {
                return fetch(args);
            }

            // Load data on background thread
            protected String fetch(String... args) {
                String url = args[0];

                // A new client is made for each request. Any IOException leaves responseText
                // empty, and handleResult treats empty text as a failure and shows the try-again
                // snackbar.
                OkHttpClient okClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url).build();
                String responseText = "";
                try {
                    responseText = okClient.newCall(request).execute().body().string();
                } catch (IOException e) {
                }

                return responseText;
            }

            // Result returned from background thread
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            // Runs on the main thread, so it can touch views. Empty text, or malformed JSON
            // (including a missing "result" object), hides the list and offers a retry. JSON
            // missing any of the four keys hides the list and shows the empty state. Otherwise
            // each section is bound. On every path the progress bar is hidden and pull-to-refresh
            // is turned back on.
            protected void handleResult(String responseText) {
                scrollView.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
                isLoading = false;
                if (!TextUtils.isEmpty(responseText)) {
                    // Parse data
                    try {
                        JSONObject rootObject = new JSONObject(responseText);
                        JSONObject resultObject = rootObject.getJSONObject("result");
                        // All four keys are required, even when the download chart will not be
                        // shown.
                        if (resultObject.has("download") && resultObject.has("play")
                                && resultObject.has("months") && resultObject.has("song")) {
                            // Parse song
                            JSONObject songObject = resultObject.getJSONObject("song");
                            songItem.bind(songObject);

                            // Parse play chart
                            JSONArray playArray = resultObject.getJSONArray("play");
                            playItem.bindTitles(playArray);

                            // Parse download chart
                            if (PrefsManager.isApplicationEnabled()) {
                                JSONArray downloadArray = resultObject.getJSONArray("download");
                                downloadItem.bindTitles(downloadArray);
                            }

                            // Parse months
                            JSONObject monthsObject = resultObject.getJSONObject("months");
                            monthsContainer.bind(monthsObject);
                            // Set only after every section has been bound successfully.
                            isRefreshing = true;
                        } else {
                            scrollView.setVisibility(View.GONE);
                            showEmptyState();
                        }
                    } catch (JSONException e) {
                        scrollView.setVisibility(View.GONE);
                        showTryAgainSnackbar();
                    }
                } else {
                    scrollView.setVisibility(View.GONE);
                    showTryAgainSnackbar();
                }
                progressBar.setVisibility(View.GONE);
            }
        }.execute(ServiceUrls.getRanksUrl(activity));
    }

    private void bindViews(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.red));
        // A pull reloads through retry, which disables the gesture until handleResult re-enables
        // it.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retry();
            }
        });
        scrollView = (NestedScrollView) view.findViewById(R.id.scrView);
        progressBar = (ProgressBar) view.findViewById(R.id.prgLoading);

        playItem = (RankPlayDownloadItem) view.findViewById(R.id.rankPlay);
        downloadItem = (RankPlayDownloadItem) view.findViewById(R.id.rankDownload);
        // The flag is read once here; if it changes, the visibility set here stays the same until
        // the view is rebuilt.
        if (PrefsManager.isApplicationEnabled()) {
            downloadItem.setVisibility(View.VISIBLE);
        } else {
            downloadItem.setVisibility(View.GONE);
        }

        playItem.setTitleText(R.string.common_chart_play);
        downloadItem.setTitleText(R.string.common_chart_download);

        // Both chart rows open RankDetailActivity with a PlaylistOnline under EXTRA_PLAYLIST_INFO.
        // They differ only in the integer argument (1 here, 0 for download) and the title string.
        playItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO",
                        new PlaylistOnline("0", 1,
                                getResources().getString(R.string.common_chart_play),
                                getResources().getString(R.string.lbl_main_tab_chart), ""));
                startActivity(intent);
            }
        });

        downloadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO",
                        new PlaylistOnline("0", 0,
                                getResources().getString(R.string.common_chart_download),
                                getResources().getString(R.string.lbl_main_tab_chart), ""));
                startActivity(intent);
            }
        });

        monthsContainer = (RankMonthsContainer) view.findViewById(R.id.rankMonthContainer);
        songItem = (RankSongItem) view.findViewById(R.id.rankSong);

        // When ads are removed, adView is never looked up and stays null, so the lifecycle methods
        // below skip it.
        if (!PrefsManager.checkRemoveAds()) {
            initAds(view);
        }
    }

    private void initAds(View view) {
        adView = (AdView) view.findViewById(R.id.adView1);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Ads may have been removed after the request went out, so the check is repeated
                // before the banner is shown.
                if (adView != null && !PrefsManager.checkRemoveAds()) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Each failure hides the banner and requests a new ad right away, so loading
                // repeats until one succeeds or ads are removed.
                super.onAdFailedToLoad(errorCode);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                loadAds();
            }
        });
        loadAds();
    }

    private void loadAds() {
        // This check stops the failure-retry cycle once ads are removed.
        if (!PrefsManager.checkRemoveAds()) {
            AdRequest request = new AdRequest.Builder()
                    .build();
            adView.loadAd(request);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (monthsContainer != null) {
            monthsContainer.resumeAd();
        }
        // Covers ads being removed while the fragment was paused: the banner is hidden when the
        // fragment resumes.
        if (PrefsManager.checkRemoveAds() && adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        if (monthsContainer != null) {
            monthsContainer.pauseAd();
        }
    }

    @Override
    public void onDestroyView() {
        // The ad view is released with the fragment's view.
        if (adView != null) {
            adView.destroy();
            // Clearing the field makes the null checks in onResume and onPause skip the destroyed
            // view.
            adView = null;
        }
        super.onDestroyView();
    }
}

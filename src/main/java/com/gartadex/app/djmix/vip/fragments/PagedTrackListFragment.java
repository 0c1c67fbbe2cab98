/*
 * Loads a track list from the server in pages and shows it in recyclerView. retry() is the single
 * entry point: pull-to-refresh, the scroll listener and the snackbar's action all call it. It
 * starts one AsyncTask that fetches on a background thread and passes the text to handleResult on
 * the main thread, where parseTracks replaces or extends tracks and notifies the adapter.
 * isLoading, loadingMore and page carry state between these calls. recyclerView and layoutManager
 * must be assigned before setupViews, and setupViews must run before the first retry.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.fragments.tabs.PersonalFragment;
import com.gartadex.app.djmix.vip.models.Track;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for paged track lists. Subclasses supply getUrl() and may override page sizes, prefetch
 * threshold, HTTP method and body. page counts requests already started; offset and pageSize
 * describe the request being sent.
 */
public abstract class PagedTrackListFragment extends BaseNetworkFragment {
    /**
     * Read on every scroll event to find the last visible position; a subclass must assign it,
     * since this class never does.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True from the moment a load-more is asked for until handleResult ends. parseTracks reads it
     * to choose between appending and replacing, and retry reads it to keep the list visible.
     */
    protected boolean loadingMore = false;
    /**
     * Created once per fragment instance in onCreate, so it outlives view recreation. parseTracks
     * edits it in place, then calls notifyDataSetChanged on recyclerView's adapter.
     */
    protected ArrayList<Track> tracks;
    /**
     * showLoadError takes one back, and retry sets it to 0 whenever the load is not a load-more.
     */
    protected int page = 0;
    protected int offset = 0;
    /**
     * The 30 here is only a starting value; retry overwrites it and offset before each request.
     */
    protected int pageSize = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = new ArrayList<>();
    }

    /**
     * Get number of remaining items to load new page
     *
     * @return Default remaining items to prefetch
     */
    protected int getPrefetchThreshold() {
        // Subclasses may override; the scroll listener prefetches once the remaining count is at
        // or below this value.
        return 5;
    }

    /**
     * Must run before the first retry: retry and handleResult use progressBar, which is assigned
     * at the end of this method, and they use swipeRefresh when isRefreshable() is true.
     */
    protected void setupViews(View root) {
        // Init swipe refresh support
        if (isRefreshable()) {
            // When isRefreshable() is true the layout must contain swipeContainer, because retry
            // and handleResult call swipeRefresh guarded only by that flag.
            swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
            swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.red));
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull while a request runs is dropped by retry's isLoading check; the
                    // spinner then stops when the running request finishes.
                    refresh();
                }
            });
        }

        // Load the next page when the list is scrolled close to its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 40 items and position 35 last visible, remaining is 40 - 35 = 5,
                // which meets the default threshold of 5. The count includes the last visible row,
                // so four rows lie below it.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int remainingVisibleItem = layoutManager.getItemCount() - lastVisibleItem;
                int prefetchThreshold = getPrefetchThreshold();
                // A prefetch starts once the difference is at or below the threshold, so a fling
                // past it still loads, and dy > 0 limits it to downward scrolls. Hits while a page
                // is loading are dropped by the isLoading check in retry().
                if (remainingVisibleItem <= prefetchThreshold && dy > 0) {
                    //Prefetch data
                    loadingMore = true;
                    // With loadingMore already true, retry keeps the list on screen and asks for
                    // the page after the ones loaded.
                    retry();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        progressBar = (ProgressBar) root.findViewById(R.id.prgLoading);
    }

    /**
     * Force refresh this screen
     */
    public void refresh() {
        // With page back at 0, the next request uses offset 0 and the first-page size.
        page = 0; // First page will reload after refresh view
        // Goes through retry, so onBeforeLoad, the network check and the one-request rule apply to
        // refreshes too.
        retry();
    }

    /**
     * Get HTTP method for current fragment
     *
     * @return HTTP method
     */
    protected String getHttpMethod() {
        // When an override returns anything but GET, fetch sends getRequestBody() as the request
        // body.
        return "GET";
    }

    /**
     * Get HTTP request body for current fragment.
     * The body is only sent when the HTTP method is not GET
     *
     * @return HTTP request body
     */
    protected String getRequestBody() {
        // Called inside fetch on the background thread, so an override must not touch views.
        return "{}";
    }

    @Override
    public void retry() {
        // Runs on every call, even when the call then stops because there is no network or a
        // request is already running.
        onBeforeLoad();

        // checkNetworkConnection belongs to the base class; when it returns false, nothing is sent
        // and page is left as it was.
        if (!checkNetworkConnection()) {
            loadingMore = false; // nothing is loading, so the next load starts afresh
            return;
        }

        if (getActivity() == null)
            return;

        if (getActivity() == null) {
            return;
        }

        if (isRefreshable()) {
            // Pull-to-refresh stays off until handleResult turns it back on, so a second refresh
            // cannot be started meanwhile.
            swipeRefresh.setEnabled(false);
        }

        // Only one request runs at a time; isLoading is cleared in handleResult once a response
        // arrives.
        if (isLoading)
            return;

        // Set on the main thread before the task starts, so a scroll event arriving next already
        // finds it true.
        isLoading = true;

        // A first load or refresh hides the list behind the spinner; a load-more keeps the list
        // visible.
        if (!loadingMore) {
            page = 0; // the answer replaces the list: ask for the first page (a retry too)
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            // A new first page is shown from its top row.
            recyclerView.scrollToPosition(0);
        }

        // With the default sizes 30 and 10: page 0 gives offset 0 size 30, page 1 gives offset 30
        // size 10, page 2 gives offset 40 size 10.
        if (page == 0) {
            // First page
            offset = 0;
            // The size getters are called per request, so an override may return a different size
            // each time.
            pageSize = getFirstPageSize();
        } else {
            // Other page
            pageSize = getPageSize();
            offset = (page - 1) * getPageSize() + getFirstPageSize();
        }

        // getUrl() is evaluated in execute(...) below, after offset, pageSize and page were
        // updated, so it sees the values for this request.
        page++;
        // execute passes the method and then the URL as the task's arguments. doInBackground runs
        // off the main thread and onPostExecute back on it, so only the latter touches views.
        new AsyncTask<String, Integer, String>() { // Declare String as doInBackground's arg type

            @Override
            protected String doInBackground(String... args) {
                return fetch(args);
            }

            // Load data on background thread
            protected String fetch(String... args) {
                // Arguments arrive in the order passed to execute(): HTTP method, then URL.
                String method = args[0];
                String url = args[1];

                // A new client is built for each request.
                OkHttpClient okClient = new OkHttpClient();
                // OkHttp rejects a request body on GET, so only other methods get one.
                RequestBody requestBody = method.equals("GET") ? null :
                        RequestBody.create(PersonalFragment.TEXT_PLAIN, getRequestBody());
                Request request = new Request.Builder()
                        .method(method, requestBody)
                        .url(url).build();
                // Stays empty on IOException, which handleResult reports as a load error.
                String responseText = "";
                try {
                    // OkHttp does not throw for an error status, so the body of, say, a 404 answer
                    // still reaches parseTracks, where non-JSON text ends in showLoadError.
                    responseText = okClient.newCall(request).execute().body().string();
                } catch (IOException e) {
                }

                return responseText;
            }

            // Result returned from background thread
            protected void onPostExecute(String result) {
                // Runs on the main thread once fetch returns.
                handleResult(result);
            }

            // Runs on the main thread via onPostExecute. Loading flags and visibility are restored
            // on every outcome, success or failure.
            protected void handleResult(String responseText) {
                if (isRefreshable()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (isRefreshable()) {
                    swipeRefresh.setEnabled(true);
                }
                if (!TextUtils.isEmpty(responseText)) {
                    // Parse data
                    parseTracks(responseText);
                } else {
                    showLoadError();
                }
                // These resets come after parseTracks, so it still sees this request's loadingMore
                // when it chooses between append and replace.
                isLoading = false;
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                // On failure too the list comes back, showing whatever tracks held before.
                recyclerView.setVisibility(View.VISIBLE);
            }
        }.execute(getHttpMethod(), getUrl());
    }

    /**
     * Called before load track list data
     */
    protected void onBeforeLoad() {
    }

    /**
     * Get the number of track to query for the very first time use this fragment
     *
     * @return Number of track to query from the first page
     */
    protected int getFirstPageSize() {
        // Default; the first request asks for this many tracks at offset 0.
        return 30;
    }

    /**
     * Get number of track to query for next pages
     *
     * @return Number of track to query for page 2 and more
     */
    protected int getPageSize() {
        return 10;
    }

    /**
     * The result must be an absolute http or https URL that OkHttp's Request.Builder.url can
     * parse, since it is used inside the background task.
     */
    protected abstract String getUrl();

    /**
     * Parse tracks from JSON text
     *
     * @param json JSON string that map from server
     */
    protected void parseTracks(String json) {
        try {
            // Text that is not a JSON object, such as an HTML error page, throws here and ends in
            // showLoadError.
            JSONObject trackWrapper = new JSONObject(json);
            // getJSONArray throws when "result" is absent, which ends in showLoadError.
            JSONArray jsonTrackArray = trackWrapper.getJSONArray("result");
            if (jsonTrackArray == null || jsonTrackArray.length() <= 0) {
                // An empty page while loading more leaves the list as it is; the empty state
                // appears only when the first page is empty.
                if (!loadingMore) {
                    showEmptyState();
                }
                return;
            }

            // A first load or refresh replaces the list; a load-more appends to it.
            if (!loadingMore) {
                tracks.clear();
            }

            // Track(JSONObject) throws when an item lacks objectId or title. Tracks already added
            // stay in the list, the adapter is not notified and showLoadError runs.
            for (int i = 0; i < jsonTrackArray.length(); i++) {
                JSONObject jsonTrack = jsonTrackArray.getJSONObject(i);
                Track t = new Track(jsonTrack);
                tracks.add(t);
            }
            // One notify for the whole page, after all items are added.
            recyclerView.getAdapter().notifyDataSetChanged();
            isRefreshing = true;
        } catch (JSONException e) {
            // Besides showing the snackbar, this undoes the page++ of the failed request.
            showLoadError();
        }
    }

    /**
     * Display snackbar alert to let user know that the new request has just been failed
     */
    protected void showLoadError() {
        // Example: the first load leaves page at 1, and a load-more asks for offset 30 and leaves
        // page at 2. If that fails, page returns to 1 and the next load-more asks for offset 30
        // again.
        page--; // the failed page is not counted, so the next load asks for it again
        // The snackbar needs a view inside an attached activity; without one the error is not
        // shown.
        if (getActivity() != null
                && getActivity().getWindow() != null
                && getActivity().getWindow().getDecorView() != null) {
            // android.R.id.content is the activity's content frame, so the snackbar is attached to
            // the activity's content rather than to this fragment's view.
            View root = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            Snackbar.make(root, R.string.msg_get_track_information_error, Snackbar.LENGTH_LONG)
                    .setAction(R.string.lbl_btn_try_again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // By the time of a click, handleResult has cleared loadingMore, so
                            // this retry reloads from the first page, even after a failed
                            // load-more.
                            retry();
                        }
                    }).show();
        }
    }
}

/*
 * Builds a collapsing-header screen for one online playlist and fills a track list from a JSON
 * download. onCreate wires the views, reads the playlist from the intent, then calls loadTracks.
 * loadTracks checks connectivity through checkNetwork, picks the endpoint through buildPlaylistUrl
 * and downloads on a background thread. handleResult then runs on the main thread and either
 * refills the tracks list and refreshes the adapter, or goes to showEmptyState or showLoadError,
 * whose retry paths call loadTracks again. The tracks list is one object shared by the adapter,
 * the play button and every reload, so it is cleared and refilled rather than replaced.
 */
package com.gartadex.app.djmix.vip.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.adapters.OnlinePlaylistTrackAdapter;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.InterstitialAdManager;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the playlist passed as EXTRA_PLAYLIST_INFO and loads its tracks from the server into
 * OnlinePlaylistTrackAdapter. Type 14 takes its cover from the playlist and its tracks from
 * result.song_ids. Other types read the result array and take the cover from the first track.
 */
public class BaseOnlinePlaylistDetailActivity extends BaseActivity {

    protected CollapsingToolbarLayout collapsingToolbar;
    protected FloatingActionButton fab;
    protected RecyclerView recyclerView;
    /**
     * Built over the tracks list itself, so handleResult only has to change that list and call
     * notifyDataSetChanged.
     */
    protected OnlinePlaylistTrackAdapter adapter;

    protected TextView typeText;
    protected TextView nameText;

    protected ImageView logoImage;
    protected ImageView coverImage;

    /**
     * Read from the intent extra in onCreate; when it is null the header texts stay unset and
     * loadTracks returns before any request.
     */
    protected PlaylistOnline playlist;

    /**
     * One instance for the activity's lifetime: the adapter reads it, the play button hands it on
     * as the player queue, and reloads refill it in place.
     */
    protected ArrayList<Track> tracks;
    /**
     * Must be assigned before loadTracks first runs, because checkNetwork and handleResult both
     * toggle it.
     */
    protected View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTransparentStatusBar();
        setContentView(R.layout.rank_detail_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_common_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // On Lollipop and newer the toolbar's top margin is set to getStatusBarOffset(toolbar);
        // older versions keep the margin from the layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)toolbar.getLayoutParams();
            lp.setMargins(0, getStatusBarOffset(toolbar), 0, 0);
            toolbar.setLayoutParams(lp);
        }

        collapsingToolbar = (CollapsingToolbarLayout)findViewById(R.id.toolbar_layout);
        // A transparent expanded title hides the collapsing toolbar's own title while the header
        // is open, leaving the type and name text views to show it; the title set from typeName
        // appears as the bar collapses.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));

        // The collapsing layout's margins are reset to zero in code, overriding whatever the
        // layout file sets.
        AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams)collapsingToolbar.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        collapsingToolbar.setLayoutParams(lp);

        typeText = (TextView)findViewById(R.id.tvPlaylistType);
        nameText = (TextView)findViewById(R.id.tvPlaylistName);
        logoImage = (ImageView)findViewById(R.id.imgLogo);

        coverImage = (ImageView)findViewById(R.id.imgCover);

        // The playlist must arrive under EXTRA_PLAYLIST_INFO, the same key TrendAdapter uses when
        // it starts a detail screen.
        playlist = getIntent().getExtras().getParcelable("EXTRA_PLAYLIST_INFO");
        if(playlist != null){
            typeText.setText(playlist.typeName);
            nameText.setText(playlist.name);

            collapsingToolbar.setTitle(playlist.typeName);

            // Type 14 already carries its cover URL, so the cover is loaded now and the name text
            // loses its background; other types get their cover later in handleResult.
            if (playlist.type == 14) {
                nameText.setBackgroundResource(0);
                Glide
                        .with(getApplicationContext())
                        .load(playlist.coverUrl)
                        .centerCrop()
                        .placeholder(R.mipmap.mix_cover_default_empty)
                        .error(R.mipmap.mix_cover_default_empty)
                        .crossFade()
                        .into(coverImage);
            }
        }

        loadingView = findViewById(R.id.prgLoading);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Created before the adapter and the fab listener so that both hold this same instance.
        tracks = new ArrayList<Track>();
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new OnlinePlaylistTrackAdapter(tracks);

        recyclerView.setAdapter(adapter);
        // Stays hidden until checkNetwork finds a connection and makes it visible.
        recyclerView.setVisibility(View.GONE);

        final AppBarLayout appbarLayout = (AppBarLayout)findViewById(R.id.app_bar);
        assert appbarLayout != null;

        appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // -1 marks the range as not yet read; it is read on the first callback and reused
            // afterwards.
            int totalScrollRange = -1;

            boolean titleHidden = false;
            @Override
            public void onOffsetChanged(AppBarLayout appbarLayout, int verticalOffset) {
                if (totalScrollRange == -1)
                {
                    totalScrollRange = appbarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when fully expanded down to minus the scroll range
                // when fully collapsed, so with a range of 300 an offset of -300 sums to 0 here
                // and hides the header texts and logo.
                if (totalScrollRange + verticalOffset == 0)
                {
                    typeText.setVisibility(View.INVISIBLE);
                    nameText.setVisibility(View.INVISIBLE);
                    logoImage.setVisibility(View.INVISIBLE);

                    titleHidden = true;
                }
                else{
                    // Name and logo come back as soon as the bar leaves the fully collapsed state,
                    // while the type text stays hidden until the check below sees the bar fully
                    // open again.
                    if(titleHidden){
                        nameText.setVisibility(View.VISIBLE);
                        logoImage.setVisibility(View.VISIBLE);

                        titleHidden = false;
                    }
                }

                if(verticalOffset == 0){
                    typeText.setVisibility(View.VISIBLE);
                }
            }
        });

        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until tracks are loaded; otherwise posts a start-play command for
                // the first track on the default EventBus, with the whole list as the queue.
                if(tracks.size()>0) {
                    PlayerState playerState = new PlayerState(tracks.get(0), PlayerState.ControlAction.CHOOSE_START_PLAY);
                    // The queue is the same list object the adapter shows, not a copy, so a later
                    // reload changes it too.
                    playerState.queue = tracks;

                    EventBus.getDefault().post(playerState);
                }
            }
        });

        // Runs after loadingView, recyclerView and the adapter are set, since checkNetwork and
        // handleResult use them.
        loadTracks();

        InterstitialAdManager.getInstance(this, false).maybeShowTextImageAd(true);
    }

    protected void loadTracks(){
        // checkNetwork also sets up the offline or loading views, so it runs even when the
        // playlist is missing.
        if (false == checkNetwork())
            return;

        if(playlist == null)
            return;

        String url = buildPlaylistUrl();

        // doInBackground runs off the main thread and only downloads; onPostExecute hands the
        // string to handleResult on the main thread, where views may be touched.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // execute is given a String[], so params is that array and the cast holds;
                // params[0] is the URL.
                return downloadJson((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((String)o);
            }

            protected String downloadJson(String... params)
            {
                String url = params[0];
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                String result = "";

                try {
                    // A failed call leaves result empty, which handleResult treats the same as a
                    // load error.
                    result = client.newCall(request).execute().body().string();
                } catch (IOException e) {}

                return result;
            }

            // Runs on the main thread after the download. The list is refilled in place, so a
            // retry after a failed parse does not repeat the tracks parsed before the failure.
            protected void handleResult(String result) {
                // The spinner is hidden first, whatever the outcome.
                loadingView.setVisibility(View.GONE);

                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONArray tracksObj;

                        // Type 14 responses nest the track array under result.song_ids, while
                        // every other type has the array directly as result, matching the endpoint
                        // chosen in buildPlaylistUrl.
                        if(playlist.type == 14){
                            tracksObj = obj.getJSONObject("result").getJSONArray("song_ids");
                        }
                        else
                            tracksObj = obj.getJSONArray("result");

                        // An empty array is not an error: it shows the empty-data message instead
                        // of the Snackbar.
                        if(tracksObj.length()>0)
                        {
                            recyclerView.setVisibility(View.VISIBLE);

                            tracks.clear();
                            for (int i = 0; i < tracksObj.length(); i++) {
                                // A JSONException raised anywhere in this block, such as a missing
                                // result key or a non-object element, ends in showLoadError.
                                JSONObject trackObj = tracksObj.getJSONObject(i);

                                Track track = new Track(trackObj);

                                // For non-trend playlists the cover comes from the first track,
                                // using artworkUrl and falling back to thumb when that is empty.
                                if(i == 0){
                                    if(playlist.type != 14){
                                        Glide
                                                .with(getApplicationContext())
                                                .load(TextUtils.isEmpty(track.artworkUrl) ? track.thumb : track.artworkUrl)
                                                .centerCrop()
                                                .placeholder(R.mipmap.mix_cover_default_empty)
                                                .error(R.mipmap.mix_cover_default_empty)
                                                .crossFade()
                                                .into(coverImage);
                                    }
                                }
                                tracks.add(track);
                            }

                            // One refresh after the whole loop rather than one per added track.
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        else{
                            showEmptyState();
                        }

                    } catch (JSONException e) {
                        showLoadError();
                    }
                }
                else{
                    showLoadError();
                }
            }
        }.execute(new String[]{url});
    }

    /**
     * Returns AppUtils.isOnline and sets the screen for that answer. Online: error layout hidden,
     * spinner and list shown. Offline: list and spinner hidden, the disconnect image and message
     * shown, and tapping the image retries through loadTracks, which calls this method again.
     */
    protected boolean checkNetwork(){
        boolean online = AppUtils.isOnline(this);
        if(online){
            findViewById(R.id.layoutError).setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            if(recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        else{
            if(recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }

            loadingView.setVisibility(View.GONE);

            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

            findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_disconnect);
            ((TextView)findViewById(R.id.tvError)).setText(R.string.msg_error_no_connection);
            findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadTracks();
                }
            });

        }
        return online;
    }

    /**
     * Reuses the error layout with the empty-data image and message; no retry listener is set
     * here.
     */
    protected void showEmptyState(){
        findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

        findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_empty_data);
        ((TextView)findViewById(R.id.tvError)).setText(R.string.msg_empty_result);
    }

    /**
     * Offers retry through a long Snackbar on the window's content view; its action calls
     * loadTracks, which runs the connectivity check again before downloading.
     */
    protected void showLoadError(){
        if (getWindow().getDecorView() != null) {

            Snackbar snackbar =
                    Snackbar
                            .make(getWindow().getDecorView().findViewById(android.R.id.content), R.string.msg_get_track_information_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.lbl_btn_try_again, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadTracks();
                                }
                            })
                            ;

            snackbar.show();
        }
    }

    /**
     * Maps playlist.type to an endpoint. Types 0 and 1 share rank index 0 and differ only in sort,
     * -downloadTime against -playTime; types 2 to 13 use rank index type minus one sorted by
     * -playTime, so type 5 requests index 4; type 14 uses the trend endpoint with playlist.id.
     * Called only after loadTracks has checked playlist for null.
     */
    protected String buildPlaylistUrl(){
        String url = "";
        switch (playlist.type){
            case 0:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 0, "-downloadTime");
                break;
            case 1:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 0, "-playTime");
                break;
            case 2:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 1, "-playTime");
                break;
            case 3:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 2, "-playTime");
                break;
            case 4:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 3, "-playTime");
                break;
            case 5:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 4, "-playTime");
                break;
            case 6:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 5, "-playTime");
                break;
            case 7:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 6, "-playTime");
                break;
            case 8:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 7, "-playTime");
                break;
            case 9:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 8, "-playTime");
                break;
            case 10:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 9, "-playTime");
                break;
            case 11:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 10, "-playTime");
                break;
            case 12:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 11, "-playTime");
                break;
            case 13:
                url = ServiceUrls.getRankDetailUrl(getBaseContext(), 12, "-playTime");
                break;
            case 14:
                url = ServiceUrls.getTrendDetailUrl(getBaseContext(), playlist.id);
                break;
        }

        return url;
    }

    /**
     * The playlist menu is added only for non-trend playlists whose id parses to neither 0 nor 1;
     * true is returned in every case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(playlist != null && playlist.type != 14) {
            if(Integer.parseInt(playlist.id) != 0 && Integer.parseInt(playlist.id) != 1) {
                getMenuInflater().inflate(R.menu.menu_playlist_view, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}

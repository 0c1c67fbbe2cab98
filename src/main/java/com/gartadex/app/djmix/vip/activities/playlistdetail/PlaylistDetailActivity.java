/*
 * Opens one playlist. The title comes from the PLAYLIST_NAME_KEY extra, and the layout's static
 * PlaylistDetailFragment is told to load the playlist by id and sync id during onCreate. The
 * result is set to OK up front, so the caller receives OK however the screen is left.
 */
package com.gartadex.app.djmix.vip.activities.playlistdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.playlistdetail.PlaylistDetailFragment;

/**
 * Shows one local playlist: PlaylistDetailFragment (a static fragment in
 * activity_playlist_detail) loads the playlist given by PLAYLIST_ID_KEY and PLAYLIST_SYNC_ID,
 * titled with PLAYLIST_NAME_KEY.
 */
public class PlaylistDetailActivity extends BaseActivity {

    public static final String PLAYLIST_NAME_KEY = "PLAYLIST_NAME_KEY";
    public static final String PLAYLIST_ID_KEY = "PLAYLIST_ID_KEY";
    public static final String PLAYLIST_SYNC_ID = "PLAYLIST_SYNC_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);
        initToolbar();

        Intent intent = getIntent();
        // The action bar is set up here rather than with setContentWithBackToolbar because the
        // title is a string from the intent, not a resource id.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(intent.getStringExtra(PLAYLIST_NAME_KEY));
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        PlaylistDetailFragment fragment = (PlaylistDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // An intent without the id extra reaches loadPlaylist as -1, and one without the sync id
        // passes null.
        fragment.loadPlaylist(intent.getIntExtra(PLAYLIST_ID_KEY, -1), intent.getStringExtra(PLAYLIST_SYNC_ID));

        // Tracks may be deleted here, so the playlist list (request 11) reloads its counts on
        // return.
        setResult(Activity.RESULT_OK);
    }
}

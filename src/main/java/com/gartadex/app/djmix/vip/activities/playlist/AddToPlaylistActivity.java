/*
 * Hosts the add-to-playlist screen. It puts a custom title view in the action bar and keeps the
 * Track passed under PARAM_TRACK in the public field track.
 */
package com.gartadex.app.djmix.vip.activities.playlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.models.Track;

public class AddToPlaylistActivity extends BaseActivity {

    /**
     * Set in onCreate from the PARAM_TRACK parcelable extra. It is null when that extra is
     * missing.
     */
    public Track track;

    @Override
    protected void initToolbar() {
        super.initToolbar();

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the view is attached only through setCustomView below.
        View v = inflator.inflate(R.layout.view_custom_action_bar_logo, null);

        TextView tvActionTitle = (TextView) v.findViewById(R.id.tvActionBar);
        // Clears the drawables on all four sides so the title shows text only.
        tvActionTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tvActionTitle.setText("Thêm vào playlist");

        actionBar.setCustomView(v);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_playlist);

        // The toolbar does not depend on track, so it can be set up before the extra is read.
        initToolbar();

        track = getIntent().getParcelableExtra("PARAM_TRACK");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Uses menu_main, the same menu as PlaylistActivity.
        return super.onCreateOptionsMenu(menu);
    }

}

package com.gartadex.app.djmix.vip.activities.favorite;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Hosts FavoriteFragment (a static fragment in activity_favorite) under a toolbar with back.
 */
public class FavoriteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        initToolbar();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.lbl_left_menu_favorites);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}

package com.gartadex.app.djmix.vip.activities.search;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Hosts SearchFragment (a static fragment in activity_search) under a toolbar with back.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initToolbar();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_activity_search);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}

package com.gartadex.app.djmix.vip.activities.search;

import android.os.Bundle;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Hosts SearchFragment (a static fragment in activity_search) under a toolbar with back.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithBackToolbar(R.layout.activity_search, R.string.title_activity_search);
    }
}

package com.gartadex.app.djmix.vip.activities.history;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Hosts HistoryFragment (a static fragment in activity_history) under a toolbar with back.
 */
public class HistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initToolbar();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.lbl_left_menu_history);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}

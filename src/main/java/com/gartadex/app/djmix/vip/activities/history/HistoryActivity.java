/*
 * Opens the history list: activity_history holds the content fragment, and
 * setContentWithBackToolbar gives it the history title and a back arrow that finishes the screen.
 */
package com.gartadex.app.djmix.vip.activities.history;

import android.os.Bundle;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Hosts HistoryFragment (a static fragment in activity_history) under a toolbar with back.
 */
public class HistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithBackToolbar(R.layout.activity_history, R.string.lbl_left_menu_history);
    }
}

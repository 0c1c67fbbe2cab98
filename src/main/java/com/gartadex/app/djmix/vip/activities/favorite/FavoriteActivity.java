/*
 * Opens the favorites list: activity_favorite holds the content fragment, and
 * setContentWithBackToolbar gives it the favorites title and a back arrow that finishes the
 * screen.
 */
package com.gartadex.app.djmix.vip.activities.favorite;

import android.os.Bundle;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Hosts FavoriteFragment (a static fragment in activity_favorite) under a toolbar with back.
 */
public class FavoriteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithBackToolbar(R.layout.activity_favorite, R.string.lbl_left_menu_favorites);
    }
}

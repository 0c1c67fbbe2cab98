/*
 * Builds the home screen, starts PlayMusicService and keeps one tagged fragment per tab in
 * tabContainer. Choosing a tab goes through showTab, which adds or reveals that fragment and then
 * calls loadTabIfNeeded. onResume repeats the load check for the selected tab. onAttachFragment
 * connects the Recent tab and the category dialog through the fragment manager. onActivityResult
 * handles the add-to-playlist result and passes plain request codes to the Personal tab.
 * AppApplication.appReady is true from onCreate until onDestroy.
 */
package com.gartadex.app.djmix.vip.activities.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.BaseNetworkFragment;
import com.gartadex.app.djmix.vip.fragments.CategoryPickerDialog;
import com.gartadex.app.djmix.vip.fragments.tabs.ChartsFragment;
import com.gartadex.app.djmix.vip.fragments.tabs.PersonalFragment;
import com.gartadex.app.djmix.vip.fragments.tabs.RecentFragment;
import com.gartadex.app.djmix.vip.fragments.tabs.TrendFragment;
import com.gartadex.app.djmix.vip.models.CategoryItem;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.AppUtils;

/**
 * Main screen: the tabs Trend, Charts, Recent and Personal above the mini player. Each tab's
 * fragment is added the first time its tab is chosen and is then only shown or hidden. A shown
 * tab that loads over the network starts its first page unless it is loading or has data.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request code of AddToPlaylistActivity opened for a result: by TrackAdapter from this screen,
     * and by the track lists and the player screen for themselves.
     */
    public static final int REQUEST_ADD_TO_PLAYLIST = 1509;

    /**
     * Key for selectedTab in the saved state, so a recreated screen reopens the same tab.
     */
    private static final String STATE_SELECTED_TAB = "STATE_SELECTED_TAB";
    /**
     * A tab's tag is this prefix plus its position, e.g. "main_tab_2" for Recent. showTab,
     * onResume, the category listener and onActivityResult all find tabs by these tags.
     */
    private static final String TAB_TAG_PREFIX = "main_tab_";
    private static final String CATEGORY_PICKER_TAG = "category_picker";

    /**
     * An index in this array is the tab position used by createTab and by the tags, and its length
     * is the tab count.
     */
    private static final int[] TAB_TITLES = {
            R.string.lbl_main_tab_trend,
            R.string.lbl_main_tab_chart,
            R.string.lbl_main_tab_recent,
            R.string.lbl_main_tab_personal
    };

    private TabLayout tabLayout;
    /**
     * Position of the shown tab, 0 to 3. It is restored from the saved state and updated by
     * showTab.
     */
    private int selectedTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.appReady = true;
        setContentView(R.layout.activity_main);
        initToolbar();

        // The player service lives as long as playback needs it; nothing else starts it.
        startService(new Intent(this, PlayMusicService.class));

        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, 0);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        for (int title : TAB_TITLES) {
            // Passing false keeps addTab from selecting the first tab on its own.
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        // The listener is attached only after this select and the direct showTab call, so the
        // starting tab is shown once, not twice.
        tabLayout.getTabAt(selectedTab).select();
        // On a restored screen the tab fragments already exist under their tags, so showTab reuses
        // them instead of adding new ones.
        showTab(selectedTab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Turns a tab position into a new fragment; any position above 2 gives PersonalFragment.
     */
    private Fragment createTab(int position) {
        switch (position) {
            case 0:
                return new TrendFragment();
            case 1:
                return new ChartsFragment();
            case 2:
                return new RecentFragment();
            default:
                return new PersonalFragment();
        }
    }

    /**
     * Shows the fragment of the tab at position and hides the others. The transaction runs at
     * once, so a resumed screen can start the tab's load right after.
     */
    private void showTab(int position) {
        selectedTab = position;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The tag lookup also finds a fragment the manager restored after recreation, so each tab
        // has at most one fragment.
        Fragment shown = fm.findFragmentByTag(TAB_TAG_PREFIX + position);
        if (shown == null) {
            shown = createTab(position);
            transaction.add(R.id.tabContainer, shown, TAB_TAG_PREFIX + position);
        }
        // Hiding instead of removing keeps each tab's fragment and its loaded data while another
        // tab is shown.
        for (int i = 0; i < TAB_TITLES.length; i++) {
            Fragment other = fm.findFragmentByTag(TAB_TAG_PREFIX + i);
            if (other != null && other != shown) {
                transaction.hide(other);
            }
        }
        transaction.show(shown);
        transaction.commitNow();

        loadTabIfNeeded(shown);
    }

    /**
     * Starts the first load of a network tab. isLoading says a load runs; isRefreshing says a load
     * has filled the tab. Before the fragment has its view (while this screen is being created)
     * nothing happens here, and onResume does it.
     */
    private void loadTabIfNeeded(Fragment fragment) {
        // Only BaseNetworkFragment tabs load here. Other tabs, and a null from the onResume
        // lookup, are skipped because instanceof is false for null.
        if (fragment instanceof BaseNetworkFragment && fragment.getView() != null) {
            BaseNetworkFragment networkFragment = (BaseNetworkFragment) fragment;
            // retry starts the first page only when both flags are false. A tab chosen again after
            // it has loaded is therefore not reloaded.
            if (!networkFragment.isLoading && !networkFragment.isRefreshing) {
                networkFragment.retry();
            }
        }
    }

    /**
     * Joins the Recent tab to the category sheet. It runs for new and restored fragments alike,
     * before the tab's view is made, which is where RecentFragment attaches its click listener.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Restored fragments are attached again after recreation, so the listener is set here on
        // every attach. A listener set only in showTab would be lost after rotation.
        if (fragment instanceof RecentFragment) {
            ((RecentFragment) fragment).setOnCategoryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the dialog attaches, the else branch below gives it its listener.
                    new CategoryPickerDialog().show(getSupportFragmentManager(), CATEGORY_PICKER_TAG);
                }
            });
        } else if (fragment instanceof CategoryPickerDialog) {
            ((CategoryPickerDialog) fragment).setListener(new CategoryPickerDialog.OnCategorySelectedListener() {
                @Override
                public void onCategorySelected(CategoryItem categoryItem) {
                    ((RecentFragment) getSupportFragmentManager().findFragmentByTag(TAB_TAG_PREFIX + 2)).setCategory(categoryItem);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The flag check inside loadTabIfNeeded makes it do nothing for a
        // tab that is loading or already filled.
        loadTabIfNeeded(getSupportFragmentManager().findFragmentByTag(TAB_TAG_PREFIX + selectedTab));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_TAB, selectedTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled choice, shows nothing.
        if (requestCode == REQUEST_ADD_TO_PLAYLIST) {
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.showToast(this, R.string.msg_add_track_to_playlist_success);
            }
        } else if ((requestCode >> 16) == 0) {
            // Results of requests a fragment started itself carry its index in the upper bits and
            // have already gone to that fragment. The Personal tab starts the Facebook login with
            // this screen as the activity, so its result arrives here and is handed to the tab's
            // callback manager.
            Fragment personal = getSupportFragmentManager().findFragmentByTag(TAB_TAG_PREFIX + 3);
            if (personal != null) {
                personal.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, ending the span that began in onCreate.
        AppApplication.appReady = false;
        super.onDestroy();
    }
}

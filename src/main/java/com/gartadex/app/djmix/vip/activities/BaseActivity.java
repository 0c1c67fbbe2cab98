/*
 * Gives every screen the same setup. attachBaseContext wraps the context in the saved language and
 * Calligraphy fonts before any view exists, and onStart and onStop limit EventBus registration to
 * the started span. A subclass sets its layout, then calls initToolbar or
 * setContentWithBackToolbar so the layout's toolbar becomes the action bar. The home arrow then
 * reaches onOptionsItemSelected, which calls goBack. Screens that draw under the status bar call
 * setTransparentStatusBar and use getStatusBarOffset to move their toolbar below it.
 */
package com.gartadex.app.djmix.vip.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's screens: Calligraphy fonts, the toolbar as support action bar, home-as-up
 * going back, the transparent status bar, and EventBus registration while started.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language chosen in SettingActivity (PrefsManager.getLanguage) applies to every screen.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.setLocale(new Locale(PrefsManager.getLanguage()));
        // AppApplication configures Calligraphy; the wrapper applies its fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase.createConfigurationContext(config)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering while started means a stopped screen gets no events. EventBus throws on a
        // second register of the same object, and the unregister in onStop keeps each register
        // matched by exactly one unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop reverses the order used in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Subclasses call this after setContentView. A layout with R.id.toolbar gets that toolbar as
     * the support action bar; otherwise the theme's action bar stays.
     */
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /** Shows the layout with its toolbar as the action bar: the title and a back arrow. */
    protected void setContentWithBackToolbar(int layoutResId, int titleResId) {
        setContentView(layoutResId);
        initToolbar();
        // Needs an action bar, either from initToolbar finding R.id.toolbar or from the theme;
        // otherwise getSupportActionBar returns null here.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(titleResId);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The single exit the home arrow uses; being protected, a subclass can override it to act
     * before or instead of finish.
     */
    protected void goBack() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home-as-up arrow the subclasses enable leaves the screen.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            // Returning true marks the item as handled, so it goes no further.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * From API 21 the content is laid out under a transparent status bar. Callers then push their
     * toolbar down by getStatusBarOffset.
     */
    protected void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // LAYOUT_FULLSCREEN lets the content extend under the status bar, and LAYOUT_STABLE
            // keeps the insets fixed when system bars show or hide.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // The window must draw the system bar backgrounds for setStatusBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * The status bar height in pixels, or 0 when the system does not define it.
     */
    protected int getStatusBarOffset(View view) {
        // The height is looked up by name in the platform's resources. getIdentifier returns 0
        // when no such dimen exists, which gives the 0 result.
        int resourceId = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? view.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Command events posted by the screens. The base needs no action on them; it is the
     * subscriber that lets EventBus register every screen, and PlayerActivity overrides it to
     * follow the playing track.
     */
    @Subscribe
    public void onEvent(PlayerState playerState) {
    }
}

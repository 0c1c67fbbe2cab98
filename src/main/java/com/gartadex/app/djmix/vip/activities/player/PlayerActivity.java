/*
 * Shows the current track's title and artwork in the player screen's toolbar, and handles the back
 * and share actions. The track can come from three places: the sticky PlaybackCommand that
 * EventBus holds, which is read in onCreate and again in onResume, and each PlayerState event
 * passed to onEvent. All three hand the track to showTrack. Back presses go to the embedded
 * PlayerFragment along with the returnToPrevious flag from the launching intent.
 */
package com.gartadex.app.djmix.vip.activities.player;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.player.PlayerFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlaybackCommand;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayerActivity extends BaseActivity {

    /**
     * Key of the boolean extra read into returnToPrevious. It is prefixed with the package name
     * from AppApplication.
     */
    public static final String EXTRA_PARAM = AppApplication.packageName + ".EXTRA_PARAM";

    private ImageView authorImage;

    private PlayerFragment playerFragment;

    /**
     * Set from EXTRA_PARAM in onCreate, with a default of true when the extra is absent. It stays
     * false only when there is no intent at all.
     */
    private boolean returnToPrevious;

    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_player_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // From Lollipop on, the toolbar is padded at the top by the status bar offset. onCreate
        // makes the status bar transparent, so without this padding the toolbar would sit under
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPadding(0, getStatusBarOffset(toolbar), 0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        setTransparentStatusBar();
        if (getIntent() != null) {
            returnToPrevious = getIntent().getBooleanExtra(EXTRA_PARAM, true);
        }
        authorImage = (ImageView) findViewById(R.id.imgAuthor);

        // Runs after setContentView, because initToolbar looks the toolbar up in the inflated
        // layout.
        initToolbar();
        // Taken from the layout's fragment container. onBackPressed calls it without a null check.
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (EventBus.getDefault() != null) {
            // The sticky event keeps the last posted PlaybackCommand, so a player opened after
            // playback started still shows that track without waiting for the next PlayerState.
            PlaybackCommand playbackCommand = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
            if (playbackCommand != null)
                showTrack(playbackCommand.track);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (EventBus.getDefault() != null) {
            // Read again on each resume, so the title and artwork match the latest sticky command
            // whenever the screen comes back to the front.
            PlaybackCommand playbackCommand = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
            if (playbackCommand != null)
                showTrack(playbackCommand.track);
        }
    }

    /**
     * A null track is ignored. Otherwise the title is set first and then the artwork is loaded.
     * For example, with artworkUrl "" and a non-empty thumb, the thumb is loaded.
     */
    private void showTrack(Track track) {
        if (track != null) {
            final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(track.title);

            // An empty artworkUrl falls back to thumb. When both are empty no load is
            // started and the previous image stays.
            String link = TextUtils.isEmpty(track.artworkUrl) ? track.thumb : track.artworkUrl;
            // Glide loads the image through the application context and centre-crops it into
            // authorImage. The chart colour is used as both the placeholder and the error image.
            if (!TextUtils.isEmpty(link))
                Glide.with(getApplicationContext()).load(link).centerCrop().placeholder(R.color.ad_native_chart).error(R.color.ad_native_chart).into(authorImage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Share is handled here and consumed by returning true. Every other item, including the up
        // arrow, goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_share:
                shareApp();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Logs a ShareEvent through Answers, then sends plain text built from share_text with the
     * store link for this package filled in. The text is offered through a chooser titled
     * common_share.
     */
    private void shareApp() {
        Answers.getInstance().logShare(new ShareEvent());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.share_text),
                "https://play.google.com/store/apps/details?id=" + getPackageName()));
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.common_share)));
    }

    /**
     * Each PlayerState refreshes the toolbar with its currentTrack. A null currentTrack leaves the
     * display unchanged, through showTrack's null check.
     */
    @Override
    @Subscribe
    public void onEvent(PlayerState playerState) {
        showTrack(playerState.currentTrack);
    }

    /**
     * Does not call super: PlayerFragment.finishPlayer decides how to leave, given
     * returnToPrevious.
     */
    @Override
    public void onBackPressed() {
        playerFragment.finishPlayer(returnToPrevious);
    }

    @Override
    protected void goBack() {
        super.goBack();
        // The incoming screen stays still while this one slides out to the right.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
    }
}

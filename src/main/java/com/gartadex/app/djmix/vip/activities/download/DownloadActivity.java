/*
 * Connects DownloadService's percent broadcasts to the on-screen list. onCreate finds the fragment
 * declared in the layout. The receiver is registered in onStart and removed in onStop, and it
 * passes each intent unchanged to DownloadFragment.updateProgress. So the receiver only runs
 * between onStart and onStop, when downloadFragment has already been set.
 */
package com.gartadex.app.djmix.vip.activities.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.download.DownloadFragment;

/**
 * Hosts DownloadFragment (a static fragment in activity_download) under a toolbar with back.
 * While the screen is started, DownloadService's ACTION_PERCENT broadcasts go to the fragment's
 * updateProgress, so the downloading row shows its live percent.
 */
public class DownloadActivity extends BaseActivity {

    /** The action DownloadService sends with the extras "objectId" and "EXTRA_PERCENT". */
    public static final String ACTION_PERCENT = "ACTION_PERCENT";

    private DownloadFragment downloadFragment;

    /**
     * Created once with the activity and reused across start and stop cycles. Each
     * registerReceiver in onStart is matched by the unregisterReceiver in onStop, since
     * unregistering a receiver that is not registered throws.
     */
    private final BroadcastReceiver percentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadFragment.updateProgress(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithBackToolbar(R.layout.activity_download, R.string.lbl_left_menu_downloads);

        // Looked up after setContentView, which creates the layout's static fragment; the receiver
        // depends on this field being set.
        downloadFragment = (DownloadFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ACTION_PERCENT);
        // From Android 13 a receiver registered at run time must say whether other apps may reach
        // it; the broadcast comes from this app's own service only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(percentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(percentReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(percentReceiver);
        super.onStop();
    }
}

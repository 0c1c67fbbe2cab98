/*
 * Shows the splash layout, starts ServiceUrls.checkAppUpdate, then after one second opens
 * MainActivity and finishes itself.
 */
package com.gartadex.app.djmix.vip.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;

public class SplashActivity extends Activity {
    private Handler handler;
    private Runnable launchRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ServiceUrls.checkAppUpdate(this, "android");

        handler = new Handler();
        launchRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                // finish() takes the splash off the back stack, so Back from MainActivity does not
                // return here.
                finish();
            }
        };

        handler.postDelayed(launchRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        if(handler != null && launchRunnable != null){
            // Drops the pending launch so that leaving the splash within the second does not start
            // MainActivity from a destroyed activity.
            handler.removeCallbacks(launchRunnable);
        }
        super.onDestroy();
    }
}

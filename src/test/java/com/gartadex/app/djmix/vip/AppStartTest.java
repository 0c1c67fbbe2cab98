/*
 * Drives the launch path under Robolectric. The splash activity must store the update info it gets
 * over the network and, after its delay, hand over to MainActivity and finish. MainActivity must
 * then build its tabs and mini player, start the playback service and set AppApplication.appReady,
 * which destroying the activity clears.
 */
package com.gartadex.app.djmix.vip;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.SplashActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the main screen. */
public class AppStartTest extends AppTestBase {

    @Test
    public void splashStoresTheNewestVersionAndOpensMainAfterOneSecond() throws Exception {
        assertNotNull(EventBus.getDefault());
        assertNotNull(DatabaseManager.getInstance());
        // Checks that app start-up has already run before any screen opens: the shared singletons
        // exist and the language preference reads "en".
        assertEquals("en", PrefsManager.getLanguage());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The version is written only after the network answer arrives through the main looper, so
        // it is polled with waitFor rather than read after a single idle.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("newest_version", 0) == 12);
        assertEquals("http://localhost:18089/update/newest.apk", PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("newest_url", ""));

        // Advances the looper's clock by 1000 ms so the splash's delayed start of the next screen
        // runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenHostsFourTabsAndTheMiniPlayerAndStartsPlayback() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.miniPlayer));
        assertTrue(AppApplication.appReady);
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(PlayMusicService.class.getName(), service.getComponent().getClassName());

        // Runs the full teardown so the test can check that destroying the activity resets
        // appReady.
        controller.pause().stop().destroy();
        assertFalse(AppApplication.appReady);
    }
}

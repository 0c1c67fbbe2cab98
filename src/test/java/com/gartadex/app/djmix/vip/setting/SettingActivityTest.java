/*
 * Drives the settings screen end to end under Robolectric. A track is started through the playback
 * service over EventBus, and the settings screen is reached through the main screen's fourth tab
 * and its side menu. Spinner and switch changes are then checked against PrefsManager, the sticky
 * playback state and the main looper's fake clock. The sleep timer is checked by advancing that
 * clock, and the language choice by building fresh activities and reading their locale and texts.
 * openSettings and select both idle the main looper so that posted callbacks and fragment commits
 * run before any assertion.
 */
package com.gartadex.app.djmix.vip.setting;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Spinner;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlaybackCommand;
import com.gartadex.app.djmix.vip.models.events.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingActivity, reached from the Personal tab's side menu. */
public class SettingActivityTest extends AppTestBase {

    /**
     * The same string keys the shadow player's media info in play() and is the track's link, so a
     * player given this source finds the registered duration.
     */
    private static final String LINK = "http://localhost:18089/audio/t001.mp3";

    /**
     * Needs the service created and a track playing before settings opens, since the timer is
     * judged by the playback state moving from PLAYING_INFO to PAUSE.
     */
    @Test
    public void sleepTimerPausesPlaybackWhenTheTimeIsUp() throws Exception {
        Robolectric.buildService(PlayMusicService.class).create();
        play();
        SettingActivity setting = openSettings();

        select((Spinner) setting.findViewById(R.id.spnSleepMinutes), 0); // 15 minutes
        assertEquals("15", PrefsManager.getScheduleTime());
        setting.findViewById(R.id.swSleepTimer).performClick();
        assertTrue(PrefsManager.isScheduleEnabled());

        // At 14 minutes it still plays and the 15th takes it to PAUSE, so the pause falls in the
        // last minute of the chosen 15, not before, and firing also turns the timer preference
        // off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(PlaybackEvent.PlayerState.PLAYING_INFO, lastState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(PlaybackEvent.PlayerState.PAUSE, lastState());
        assertFalse(PrefsManager.isScheduleEnabled());
    }

    @Test
    public void newMinutesCountFromNowTimerOffNeverPausesAndTheLanguageReachesTheScreens() throws Exception {
        Robolectric.buildService(PlayMusicService.class).create();
        play();
        SettingActivity setting = openSettings();
        SwitchCompat timer = setting.findViewById(R.id.swSleepTimer);
        Spinner minutes = setting.findViewById(R.id.spnSleepMinutes);

        // 30 minutes chosen after 10 of 15 run from that choice; switched off, it never pauses
        select(minutes, 0);
        timer.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        select(minutes, 1);
        // Worked numbers: 10 + 25 = 35 minutes have passed since the timer was first switched on,
        // past both 15 and 30 counted from that start, but only 25 since the change, under the new
        // 30, so still playing shows the count restarted at the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        assertEquals(PlaybackEvent.PlayerState.PLAYING_INFO, lastState());
        timer.performClick();
        assertFalse(PrefsManager.isScheduleEnabled());
        // This takes the time since the change to 35 of its 30 minutes, so playing here shows that
        // switching off dropped the pending pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(PlaybackEvent.PlayerState.PLAYING_INFO, lastState());

        // language: stored, and the screens opened from then on use it
        assertEquals("en", setting.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Position 1 stores "vi"; only activities built after this point are checked for the new
        // locale.
        select((Spinner) setting.findViewById(R.id.spnLanguage), 1);
        assertEquals("vi", PrefsManager.getLanguage());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("vi", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Xu hướng", ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());
        assertEquals("Cài đặt", openSettings().getSupportActionBar().getTitle().toString());

        // and back to English
        select((Spinner) openSettings().findViewById(R.id.spnLanguage), 0);
        assertEquals("en", PrefsManager.getLanguage());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Trend", ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());
    }

    private void play() throws Exception {
        // 3 * 3600 * 1000 = 10,800,000 ms, three hours with no preparation delay, longer than the
        // 45 minutes the second test idles, so any PAUSE seen comes from the timer and not from
        // the track ending.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new ShadowMediaPlayer.MediaInfo(3 * 3600 * 1000, 0));
        Track track = new Track("t001", "Sunrise Nonstop Vol. 1", "", "DJ Basalt", LINK);
        PlayerState play = new PlayerState(track, PlayerState.ControlAction.CHOOSE_START_PLAY);
        play.queue = new ArrayList<Track>();
        play.queue.add(track);
        // The queue holds just this track; play returns only once the sticky playback state reads
        // PLAYING_INFO.
        EventBus.getDefault().post(play);
        waitFor(() -> lastState() == PlaybackEvent.PlayerState.PLAYING_INFO);
    }

    /**
     * Reads the last sticky PlaybackCommand, so it gives null before any has been posted; the
     * nested PlaybackEvent.PlayerState type returned here is distinct from the
     * models.events.PlayerState event posted in play().
     */
    private static PlaybackEvent.PlayerState lastState() {
        PlaybackCommand snapshot = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
        return snapshot == null ? null : snapshot.command.action;
    }

    /** Main screen, Personal tab, side menu row 6 (Settings). */
    private SettingActivity openSettings() {
        // A new main screen on every call, so each settings screen is reached from a freshly
        // set-up main screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        // Idling commits the tab's fragment, so the lookup by the tag "main_tab_3" that follows
        // finds a view.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = main.getSupportFragmentManager().findFragmentByTag("main_tab_3").getView()
                .findViewById(R.id.recyclerview);
        // Measuring and laying the list out at 1080 x 1920 makes it create its row views, so the
        // sixth row, getChildAt(5), exists to be clicked.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 1920);
        menu.getChildAt(5).performClick();
        // The click only records the start intent; the settings activity is built from that same
        // intent, so it sees whatever the menu put in it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
    }

    private static void select(Spinner spinner, int position) {
        // Idling after setSelection lets any selection callback posted to the main looper run, so
        // the preference is written before the caller asserts on it.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

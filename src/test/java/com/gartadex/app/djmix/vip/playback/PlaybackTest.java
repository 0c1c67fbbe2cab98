package com.gartadex.app.djmix.vip.playback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlaybackCommand;
import com.gartadex.app.djmix.vip.models.events.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Scanner;

import standin.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10: the playback service, the player screen and the mini player, and the service's rules. */
public class PlaybackTest extends AppTestBase {
    private final ArrayList<PlaybackEvent> events = new ArrayList<>();
    private MediaPlayer player;
    private ArrayList<Track> queue;
    private MainActivity main;
    private PlayMusicService service;

    @Before
    public void describeDevice() throws Exception {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        queue = recentTracks(3);
        for (Track track : queue) {
            describe(track, 10000);
        }
    }

    @Subscribe
    public void onEvent(PlaybackEvent event) {
        events.add(event);
    }

    @Test
    public void playCommandStreamsCountsKeepsHistoryAndShowsTheNotification() throws Exception {
        startMainAndService();
        Track first = queue.get(0);
        int plays = web.counter(first.objectId, "playTime");
        play(first, queue);
        idle(100);
        assertEquals("START_PREPARE PREPARE_SUCCESS START_PLAY PLAYING_INFO ", actions());
        assertEquals("00:10", events.get(1).durationText);
        idle(3000);
        assertEquals(3, last().positionSeconds);
        assertEquals(PlaybackEvent.PlayerState.PLAYING_INFO, last().action);
        buffer(40);
        assertEquals(PlaybackEvent.PlayerState.BUFF, last().action);
        assertEquals(4, last().bufferedSeconds);
        PlaybackCommand snapshot = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
        assertEquals(first, snapshot.track);
        assertEquals(queue, snapshot.tracks);
        assertEquals(first.objectId, PrefsManager.getLastTrackId());
        waitFor(() -> web.counter(first.objectId, "playTime") == plays + 1);
        play(first, queue);
        idle(100);
        waitFor(() -> web.counter(first.objectId, "playTime") == plays + 2);
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Histories", "objectId=?", new String[]{first.objectId}));

        waitFor(() -> ReflectionHelpers.getField(service, "artwork") != null);
        View note = notification();
        assertEquals(first.title, text(note, R.id.notificationContentTitle));
        assertEquals(first.author, text(note, R.id.notificationSubText));
        assertTrue(text(note, R.id.notificationContentText).endsWith(" plays · " + first.downloadCount + " downloads"));
        assertSame(ReflectionHelpers.getField(service, "artwork"),
                ((BitmapDrawable) ((ImageView) note.findViewById(R.id.notificationIcon)).getDrawable()).getBitmap());
        note.findViewById(R.id.notificationPause).performClick();
        idle(10);
        assertEquals(PlaybackEvent.PlayerState.PAUSE, last().action);
        notification().findViewById(R.id.notificationPause).performClick();
        idle(10);
        assertTrue(player.isPlaying());
        notification().findViewById(R.id.notificationSkipNext).performClick();
        idle(100);
        assertEquals(queue.get(1), playing());
        notification().findViewById(R.id.notificationSkipPrevious).performClick();
        idle(100);
        assertEquals(first, playing());

        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(player.isPlaying());
        assertEquals(PlaybackEvent.PlayerState.PAUSE, last().action);
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        notification().findViewById(R.id.notificationPause).performClick();
        notification().findViewById(R.id.notificationStop).performClick();
        idle(10);
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A stream the device cannot play reports its error once.
        Track broken = new Track("bad", "Broken", "", "", WebService.BASE + "/audio/bad.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.linkPlay), new ShadowMediaPlayer.MediaInfo(10000, -1));
        play(broken, null);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(PlaybackEvent.PlayerState.PREPARE_ERROR, last().action);
        assertEquals(1, count(PlaybackEvent.PlayerState.PREPARE_ERROR));
    }

    private void startMainAndService() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(PlayMusicService.class, shadowOf(main).getNextStartedService())
                .create().startCommand(0, 1).get();
        EventBus.getDefault().register(this);
    }

    private String actions() {
        StringBuilder text = new StringBuilder();
        for (PlaybackEvent event : events) {
            text.append(event.action).append(' ');
        }
        return text.toString();
    }

    private int count(PlaybackEvent.PlayerState action) {
        int n = 0;
        for (PlaybackEvent event : events) {
            n += event.action == action ? 1 : 0;
        }
        return n;
    }

    private PlaybackEvent last() {
        return events.get(events.size() - 1);
    }

    private static Track playing() {
        return EventBus.getDefault().getStickyEvent(PlaybackCommand.class).track;
    }

    private View notification() {
        return shadowOf(service).getLastForegroundNotification().contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(10);
    }

    /** What a list posts when a user taps a track: play it with the list as the queue. */
    private static void play(Track track, ArrayList<Track> tracks) {
        PlayerState command = new PlayerState(track, PlayerState.ControlAction.CHOOSE_START_PLAY);
        command.queue = tracks;
        EventBus.getDefault().post(command);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The device's part: the stream at the track's link lasts durationMs and prepares in 50 ms. */
    private static void describe(Track track, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.linkPlay), new ShadowMediaPlayer.MediaInfo(durationMs, 50));
    }

    /** The device's part: the stream reports how much of it has buffered. */
    private void buffer(int percent) {
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, percent);
    }

    /** The newest tracks as the Recent tab receives them from the stand-in. */
    private static ArrayList<Track> recentTracks(int count) throws Exception {
        try (InputStream in = new URL(WebService.BASE + "/tracks/recent/all?limit=" + count + "&skip=0").openStream()) {
            JSONArray result = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("result");
            ArrayList<Track> tracks = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                tracks.add(new Track(result.getJSONObject(i)));
            }
            return tracks;
        }
    }
}

/*
 * Robolectric tests drive the playback service through EventBus PlayerState commands,
 * player-screen, mini-player and notification clicks, and phone broadcasts. They then check the
 * PlaybackEvent stream the service posts, the sticky PlaybackCommand, prefs, database rows and
 * server counters. Setup captures every MediaPlayer the shadow creates and fetches three recent
 * tracks over HTTP from WebService.BASE. It describes each track as a 10-second stream. Every test
 * must call startMainAndService first, because that is where the service is built and this test
 * registers on EventBus. Time moves only through idle, which advances the main looper's simulated
 * clock, so positions and completions follow from the milliseconds idled.
 */
package com.gartadex.app.djmix.vip.playback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playback service, the player screen and the mini player, and the service's rules. */
public class PlaybackTest extends AppTestBase {
    /**
     * Every PlaybackEvent received since registration, in posting order; actions, count and last
     * read it, and last fails with an index error while it is empty.
     */
    private final ArrayList<PlaybackEvent> events = new ArrayList<>();
    /**
     * Assigned by the create listener, so it always refers to whichever MediaPlayer was created
     * most recently, including one made for the broken stream.
     */
    private MediaPlayer player;
    /**
     * Three tracks in server order; tests address them by index 0 to 2 and compare against the
     * service's queue.
     */
    private ArrayList<Track> queue;
    private MainActivity main;
    private PlayMusicService service;

    /**
     * Runs before each test, so the listener and media infos are in place before any service
     * creates a player or sets a data source.
     */
    @Before
    public void describeDevice() throws Exception {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        queue = recentTracks(3);
        for (Track track : queue) {
            // 10000 ms per track gives the "00:10" duration text and makes a track complete after
            // about ten seconds of idling.
            describe(track, 10000);
        }
    }

    /**
     * EventBus finds this through the annotation once startMainAndService registers the test; with
     * the default posting thread mode the event is added on the poster's thread.
     */
    @Subscribe
    public void onEvent(PlaybackEvent event) {
        events.add(event);
    }

    @Test
    public void playCommandStreamsCountsKeepsHistoryAndShowsTheNotification() throws Exception {
        startMainAndService();
        Track first = queue.get(0);
        // Read before playing so the later waits compare against exactly one and two extra plays.
        int plays = web.counter(first.objectId, "playTime");
        play(first, queue);
        idle(100);
        // The trailing space comes from actions appending a space after each action name.
        assertEquals("START_PREPARE PREPARE_SUCCESS START_PLAY PLAYING_INFO ", actions());
        // Index 1 is the PREPARE_SUCCESS event, which carries the formatted duration of the 10000
        // ms stream.
        assertEquals("00:10", events.get(1).durationText);
        idle(3000);
        // About 3.1 s have been idled since the play command, and the position is reported in
        // whole seconds, so it reads 3.
        assertEquals(3, last().positionSeconds);
        assertEquals(PlaybackEvent.PlayerState.PLAYING_INFO, last().action);
        buffer(40);
        assertEquals(PlaybackEvent.PlayerState.BUFF, last().action);
        // 40 percent buffered of a 10-second stream is 4 seconds.
        assertEquals(4, last().bufferedSeconds);
        assertEquals(first, sticky().track);
        assertEquals(queue, sticky().tracks);
        assertEquals(first.objectId, PrefsManager.getLastTrackId());
        // The play count reaches the server off the main thread, so the test polls instead of
        // asserting straight away.
        waitFor(() -> web.counter(first.objectId, "playTime") == plays + 1);
        play(first, queue);
        idle(100);
        // Playing the same track again counts a second play while the history table keeps a single
        // row for it.
        waitFor(() -> web.counter(first.objectId, "playTime") == plays + 2);
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Histories", "objectId=?", new String[]{first.objectId}));

        // The artwork loads asynchronously, and a notification built before that would not carry
        // the bitmap compared below.
        waitFor(() -> ReflectionHelpers.getField(service, "artwork") != null);
        View note = notification();
        assertEquals(first.title, text(note, R.id.notificationContentTitle));
        assertEquals(first.author, text(note, R.id.notificationSubText));
        assertTrue(text(note, R.id.notificationContentText).endsWith(" plays · " + first.downloadCount + " downloads"));
        // Same instance, not equal content: the notification must show the very bitmap the service
        // holds.
        assertSame(ReflectionHelpers.getField(service, "artwork"),
                ((BitmapDrawable) ((ImageView) note.findViewById(R.id.notificationIcon)).getDrawable()).getBitmap());
        // The pause button toggles: this click pauses and the next one resumes. notification() is
        // rebuilt each time because the service posts a fresh notification on every change.
        click(note, R.id.notificationPause);
        assertEquals(PlaybackEvent.PlayerState.PAUSE, last().action);
        click(notification(), R.id.notificationPause);
        assertTrue(player.isPlaying());
        click(notification(), R.id.notificationSkipNext);
        assertEquals(queue.get(1), playing());
        click(notification(), R.id.notificationSkipPrevious);
        assertEquals(first, playing());

        // A ringing call pauses playback; the idle broadcast afterwards is not expected to resume
        // it, hence the explicit resume click before stop.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(player.isPlaying());
        assertEquals(PlaybackEvent.PlayerState.PAUSE, last().action);
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        click(notification(), R.id.notificationPause);
        click(notification(), R.id.notificationStop);
        assertFalse(player.isPlaying());
        // Stop must also take the service out of the foreground, not merely pause the player.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A stream the device cannot play reports its error once.
        Track broken = new Track("bad", "Broken", "", "", WebService.BASE + "/audio/bad.mp3");
        // A negative preparation delay keeps the shadow from finishing preparation on its own, so
        // only the errors injected below decide the outcome.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.linkPlay), new ShadowMediaPlayer.MediaInfo(10000, -1));
        // A null queue plays the single track with nothing queued around it.
        play(broken, null);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The error is fired twice, but the count below requires the service to report only one
        // PREPARE_ERROR.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(PlaybackEvent.PlayerState.PREPARE_ERROR, last().action);
        assertEquals(1, count(PlaybackEvent.PlayerState.PREPARE_ERROR));
    }

    @Test
    public void playerScreenOpensFromTheMiniPlayerAndEveryButtonWorks() throws Exception {
        startMainAndService();
        Track first = queue.get(0);
        Track second = queue.get(1);
        play(first, queue);
        // 50 ms to prepare plus about two seconds of playing before the mini player is tapped.
        idle(2100);
        main.getSupportFragmentManager().findFragmentById(R.id.miniPlayer).getView().performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The default of true makes this assertion fail if the extra is missing, so it proves the
        // mini player passes false explicitly.
        assertFalse(open.getBooleanExtra(PlayerActivity.EXTRA_PARAM, true));
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        View v = screen.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        assertEquals(first.title, screen.getSupportActionBar().getTitle());
        assertEquals(first.author, text(v, R.id.tvAuthor));
        assertEquals("00:10", text(v, R.id.tvDurationTotal));
        ImageView artwork = screen.findViewById(R.id.imgAuthor);
        // A ColorDrawable is only a placeholder; the wait ends when a loaded image has replaced
        // it.
        waitFor(() -> artwork.getDrawable() != null && !(artwork.getDrawable() instanceof ColorDrawable));
        idle(1000);
        assertEquals("00:03", text(v, R.id.tvDurationPlayed));
        SeekBar bar = v.findViewById(R.id.skbDuration);
        // The seek bar counts whole seconds, so a 10-second track gives a maximum of 10.
        assertEquals(10, bar.getMax());
        assertEquals(3, bar.getProgress());
        // Fully buffered first, because seeks past the buffered part are refused (see
        // seekStaysWithinTheBufferedPartOfAStream).
        buffer(100);
        // fromUser is true so the screen treats the change as a user seek and sends it to the
        // service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        idle(10);
        assertTrue(player.getCurrentPosition() >= 7000);

        click(v, R.id.btnPlay);
        assertFalse(player.isPlaying());
        click(v, R.id.btnPlay);
        assertTrue(player.isPlaying());
        click(v, R.id.btnNext);
        assertEquals(second.title, screen.getSupportActionBar().getTitle());
        assertEquals(second.author, text(v, R.id.tvAuthor));
        // From the default mode, one click of the loop button gives repeat-one.
        click(v, R.id.btnLoop);
        assertEquals(PrefsManager.SHUFFLE_VALUE_REPEAT_ONE, PrefsManager.getShuffle());

        int loves = web.counter(second.objectId, "love");
        click(v, R.id.btnFavorite);
        // The first favorite click stores one local row and raises the server's love counter once;
        // the second click only shows a toast.
        assertEquals("Added to your favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Favorites", "objectId=?", new String[]{second.objectId}));
        waitFor(() -> web.counter(second.objectId, "love") == loves + 1);
        click(v, R.id.btnFavorite);
        assertEquals("This track is already in your favorites", ShadowToast.getTextOfLatestToast());
        click(v, R.id.btnAddToPlaylist);
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(second, add.getParcelableExtra("PARAM_TRACK"));
        // Stands in for the playlist picker returning success, which the screen answers with a
        // toast.
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent());
        assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());
        click(v, R.id.btnDownload);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(screen).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(second, download.getParcelableExtra("EXTRA_TRACK"));
        click(v, R.id.btnPrev);
        assertEquals(first.title, screen.getSupportActionBar().getTitle());

        View sheet = v.findViewById(R.id.coordinatorLayout);
        click(v, R.id.btnViewPlaylist);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        RecyclerView rows = sheet.findViewById(R.id.recyclerview);
        assertEquals(3, rows.getAdapter().getItemCount());
        // The delete button is hidden on the row of the playing track; after Next, row 1 is
        // playing, so row 0 shows its button and row 1 hides its own.
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.btnDeleteOne).getVisibility());
        click(v, R.id.btnNext);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.btnDeleteOne).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.btnDeleteOne).getVisibility());
        rows.getChildAt(2).performClick();
        idle(100);
        assertEquals(queue.get(2), playing());
        // Deleting row 0 (the first track, not playing) leaves two queued tracks.
        click(rows.getChildAt(0), R.id.btnDeleteOne);
        assertEquals(2, sticky().tracks.size());
        // Delete-all keeps only the playing track, queue index 2, in both the adapter and the
        // sticky queue.
        click(sheet, R.id.imgDeleteAll);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(queue.subList(2, 3), sticky().tracks);
        // Cycles repeat-one to random, the same order the toggleShuffle calls rely on in the other
        // tests.
        click(sheet, R.id.imgLoop);
        assertEquals(PrefsManager.SHUFFLE_VALUE_RANDOM, PrefsManager.getShuffle());
        click(sheet, R.id.tvCloseSheet);
        // The second of idling lets the sheet's closing finish before its visibility is checked.
        idle(1000);
        assertEquals(View.GONE, sheet.getVisibility());

        shadowOf(screen).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text must end with the app's own package name as the id parameter.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=" + screen.getPackageName()));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void miniPlayerShowsTheLastTrackThenPlaysAndFollowsTheCurrentOne() throws Exception {
        Track last = queue.get(2);
        // Saved before the activities start, so the mini player shows this track without anything
        // playing.
        PrefsManager.saveLastTrack(last);
        startMainAndService();
        View mini = main.getSupportFragmentManager().findFragmentById(R.id.miniPlayer).getView();
        assertEquals(last.title, text(mini, R.id.tvTitle));
        assertEquals(last.author, text(mini, R.id.tvAuthor));
        mini.findViewById(R.id.btnPlay).performClick();
        // The loading indicator stays visible until preparation succeeds.
        assertEquals(View.VISIBLE, mini.findViewById(R.id.prgLoading).getVisibility());
        idle(1100);
        assertEquals(last.objectId, playing().objectId);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, mini.findViewById(R.id.prgLoading).getVisibility());
        // The title is selected only while playing and is deselected on pause.
        assertTrue(mini.findViewById(R.id.tvTitle).isSelected());
        click(mini, R.id.btnPlay);
        assertFalse(player.isPlaying());
        assertFalse(mini.findViewById(R.id.tvTitle).isSelected());
        click(mini, R.id.btnPlay);
        assertTrue(player.isPlaying());

        // Starting another track replaces the mini player's title, and its Next button advances
        // the same queue.
        play(queue.get(0), queue);
        idle(100);
        assertEquals(queue.get(0).title, text(mini, R.id.tvTitle));
        click(mini, R.id.btnNext);
        assertEquals(queue.get(1).title, text(mini, R.id.tvTitle));
        assertEquals(queue.get(1), playing());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsCompletionPlaysTheNextAndRepeatOneRestarts() throws Exception {
        startMainAndService();
        // Next on the last track and Previous on the first keep the current track. The count of
        // two START_PREPARE events proves neither command started a new preparation.
        play(queue.get(2), queue);
        idle(100);
        command(PlayerState.ControlAction.CHOOSE_NEXT);
        assertEquals(queue.get(2), playing());
        play(queue.get(0), queue);
        idle(100);
        command(PlayerState.ControlAction.CHOOSE_PREV);
        assertEquals(queue.get(0), playing());
        assertEquals(2, count(PlaybackEvent.PlayerState.START_PREPARE));
        // Ten seconds is the full stream, so completion moves on to queue index 1.
        idle(10000);
        assertEquals(queue.get(1), playing());
        // One toggle from the default gives repeat-one, so the next completion restarts the same
        // track and adds exactly one more preparation.
        PrefsManager.toggleShuffle();
        idle(12000);
        assertEquals(queue.get(1), playing());
        assertEquals(3, count(PlaybackEvent.PlayerState.START_PREPARE));
        assertTrue(player.isPlaying());
    }

    @Test
    public void randomModePicksFromTheQueueEvenAtItsEnds() throws Exception {
        startMainAndService();
        // Two toggles from the default give random mode.
        PrefsManager.toggleShuffle();
        PrefsManager.toggleShuffle();
        play(queue.get(0), queue);
        idle(100);
        // In random mode Previous on the first track still picks a track, hence the second
        // preparation.
        command(PlayerState.ControlAction.CHOOSE_PREV);
        assertEquals(2, count(PlaybackEvent.PlayerState.START_PREPARE));
        HashSet<Track> picked = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            command(PlayerState.ControlAction.CHOOSE_NEXT);
            picked.add(playing());
        }
        assertTrue(queue.containsAll(picked));
        // Thirty picks from three tracks that all landed on one track would mean the choice is not
        // random.
        assertTrue(picked.size() > 1);
    }

    @Test
    public void seekStaysWithinTheBufferedPartOfAStream() throws Exception {
        startMainAndService();
        play(queue.get(0), queue);
        idle(100);
        // 50 percent of 10 seconds leaves 5 seconds buffered.
        buffer(50);
        seek(3);
        assertTrue(player.getCurrentPosition() >= 3000 && player.getCurrentPosition() < 3100);
        // 8 s is past the 5 buffered seconds, so the seek is ignored and the position stays near 3
        // s.
        seek(8);
        assertTrue(player.getCurrentPosition() < 3100);
        buffer(100);
        seek(8);
        assertTrue(player.getCurrentPosition() >= 8000);
    }

    @Test
    public void queueEditsChangeWhatPlaysNext() throws Exception {
        startMainAndService();
        // Starts queue index 1 with a two-track queue so the add and remove commands below change
        // what follows it.
        play(queue.get(1), new ArrayList<>(queue.subList(0, 2)));
        idle(100);
        EventBus.getDefault().post(new PlayerState(queue.get(2), PlayerState.ControlAction.CHOOSE_ADD_TRACK));
        assertEquals(queue, sticky().tracks);
        PlayerState remove = new PlayerState(PlayerState.ControlAction.CHOOSE_REMOVE_ONE_TRACK);
        // size carries the queue index to remove; 0 drops the first track, leaving the playing one
        // followed by the added one.
        remove.size = 0;
        EventBus.getDefault().post(remove);
        command(PlayerState.ControlAction.CHOOSE_NEXT);
        assertEquals(queue.get(2), playing());
        // Remove-all keeps the playing track (index 2) as the only entry, so an added track
        // becomes the next one.
        command(PlayerState.ControlAction.CHOOSE_REMOVE_ALL_TRACK);
        assertEquals(queue.subList(2, 3), sticky().tracks);
        EventBus.getDefault().post(new PlayerState(queue.get(0), PlayerState.ControlAction.CHOOSE_ADD_TRACK));
        command(PlayerState.ControlAction.CHOOSE_NEXT);
        assertEquals(queue.get(0), playing());
    }

    @Test
    public void sleepTimerPausesPlaybackWhenTheTimeIsUp() throws Exception {
        // Re-described at 120000 ms so the track outlasts the one-minute timer and only the timer
        // can stop it.
        describe(queue.get(0), 120000);
        startMainAndService();
        play(queue.get(0), queue);
        idle(100);
        // The test bears out that "1" makes playback pause about a minute after the schedule
        // command.
        PrefsManager.setScheduleTime("1");
        PrefsManager.setScheduleEnabled(true);
        // sent twice: one timer still counts
        EventBus.getDefault().post(new PlayerState(PlayerState.ControlAction.CHOOSE_CHANGE_SCHEDULE));
        command(PlayerState.ControlAction.CHOOSE_CHANGE_SCHEDULE);
        // 58.5 s after the command (plus its 100 ms) the track is still playing; one more second
        // crosses the timer, which also disables the schedule and resets its count.
        idle(58500);
        assertTrue(player.isPlaying());
        idle(1000);
        assertFalse(player.isPlaying());
        assertFalse(PrefsManager.isScheduleEnabled());
        assertEquals(0, PrefsManager.getScheduleTimeCounting());
    }

    private void startMainAndService() {
        // MainActivity starts the service on launch; its start intent is captured and used to
        // build the service with start id 1.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(PlayMusicService.class, shadowOf(main).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Registered last, so only events posted after startup are collected; onEvent is not
        // sticky, so earlier events are not replayed.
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
        // Fails with an index error if no event has arrived yet.
        return events.get(events.size() - 1);
    }

    private static PlaybackCommand sticky() {
        // The sticky PlaybackCommand holds the current track and queue; it is null until the
        // service has posted one.
        return EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
    }

    private static Track playing() {
        return sticky().track;
    }

    private View notification() {
        // Inflates the last foreground notification's RemoteViews into a real view tree; callers
        // fetch it again after each change.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void command(PlayerState.ControlAction action) {
        EventBus.getDefault().post(new PlayerState(action));
        // 100 ms of looper time lets the service handle the command and any preparation finish (50
        // ms).
        idle(100);
    }

    private static void seek(int seconds) {
        PlayerState command = new PlayerState(PlayerState.ControlAction.CHOOSE_SEEK_TO);
        // The position is given in seconds, not milliseconds.
        command.position = seconds;
        EventBus.getDefault().post(command);
        // Only 10 ms so the seek's result can be read before playback moves the position much.
        idle(10);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(100);
    }

    private static void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(10);
    }

    /** What a list posts when a user taps a track: play it with the list as the queue. */
    private static void play(Track track, ArrayList<Track> tracks) {
        PlayerState command = new PlayerState(track, PlayerState.ControlAction.CHOOSE_START_PLAY);
        // Posted without idling; callers idle so the preparation can complete.
        command.queue = tracks;
        EventBus.getDefault().post(command);
    }

    private static void idle(long ms) {
        // Advances the simulated clock as well as running due tasks, so the player's position and
        // timers move with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The device's part: the stream at the track's link lasts durationMs and prepares in 50 ms. */
    private static void describe(Track track, int durationMs) {
        // Registered per data source, so a track's link must match exactly what the service sets
        // on the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.linkPlay), new ShadowMediaPlayer.MediaInfo(durationMs, 50));
    }

    /** The device's part: the stream reports how much of it has buffered. */
    private void buffer(int percent) {
        // Read by reflection from the player the service configured, so this only works after the
        // service has set its buffering listener.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, percent);
    }

    /** The newest tracks as the Recent tab receives them from the stand-in. */
    private static ArrayList<Track> recentTracks(int count) throws Exception {
        // Reads the whole response with the "\\A" delimiter and expects its JSON to hold a
        // "result" array of track objects.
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

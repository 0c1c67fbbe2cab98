/*
 * Exercises favourites, downloads and play history as a user reaches them from the Recent tab's
 * row menus, the player and the Personal tab's side menu, under Robolectric. openRecent builds
 * MainActivity and selects tab 2; openFromSideMenu selects tab 3 and replays the intent its menu
 * row starts; both read or set the shared main field, so openFromSideMenu needs main built first.
 * Results are read from the app's Table_Download, Table_Sync and Table_Histories, from counters
 * kept by the web service, from the sticky PlaybackCommand on the EventBus, and from recorded
 * service starts, toasts and notifications. serverList seeds the user's lists on the web service
 * over HTTP before a screen merges them.
 */
package com.gartadex.app.djmix.vip.personal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.tabs.PersonalFragment;
import com.gartadex.app.djmix.vip.fragments.tabs.RecentFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlaybackCommand;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, downloads and history, reached from the Recent list, the player and the side menu. */
public class LibraryTest extends AppTestBase {
    /**
     * Set by openRecent or directly by a test; tab and openFromSideMenu read it.
     */
    private MainActivity main;

    @Before
    public void describeStreams() {
        // Every stream ShadowMediaPlayer is asked about reports a 60000 ms duration and no
        // preparation delay, so playback can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void favouritesAddedFromRecentAndPlayerArePlayedFromTheirScreen() throws Exception {
        // u1 is the user id serverList sends, so the server's favourites belong to this user.
        PrefsManager.setUserId("u1");
        serverList("favorites", "t001");
        // Counters are read before acting so the test checks a rise of one rather than an absolute
        // value.
        int loves = web.counter("t036", "love");
        int lovesOfThird = web.counter("t012", "love");
        RecyclerView recent = openRecent();
        // Favouriting the first Recent row must raise t036's love count by one, write one create
        // record to Table_Sync and start SyncService.
        choose(row(recent, 0).findViewById(R.id.imgOption), R.id.action_favorite);
        assertEquals(text(R.string.msg_add_track_to_favorite_success), ShadowToast.getTextOfLatestToast());
        waitFor(() -> web.counter("t036", "love") == loves + 1);
        assertEquals(1, syncRecords("sync_type_favorite", "sync_action_create"));
        assertNotNull(started(SyncService.class));

        // the player, opened from the mini player; its next button moves to the queued third row
        Robolectric.buildService(PlayMusicService.class).create();
        // Row 1 plays and row 2 is queued behind it, so the player's next button moves to row 2's
        // track, t012, which the favourite button then loves.
        row(recent, 1).performClick();
        choose(row(recent, 2).findViewById(R.id.imgOption), R.id.action_add_to_playing);
        main.getSupportFragmentManager().findFragmentById(R.id.miniPlayer).getView().performClick();
        // The mini player's click starts PlayerActivity; the recorded intent is used to build it.
        Activity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.btnNext).performClick();
        // Idling lets the track change settle so btnFavorite acts on the new current track.
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.btnFavorite).performClick();
        waitFor(() -> web.counter("t012", "love") == lovesOfThird + 1);
        assertEquals(2, syncRecords("sync_type_favorite", "sync_action_create"));

        // the screen: both local rows and the server's favourite
        Activity screen = openFromSideMenu(3, FavoriteActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Two local favourites plus the server's t001 make three.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("3 tracks", header(screen).titleText.getText().toString());
        // Row 2 is the server's t001; it plays with all three favourites as the queue.
        row(list, 2).performClick();
        waitFor(() -> "t001".equals(playing().track.objectId));
        assertEquals(3, playing().tracks.size());
    }

    @Test
    public void favouritesSelectPlayAndDeleteWithConfirmationAndMergeTheServersListOnce() throws Exception {
        PrefsManager.setUserId("u1");
        for (String id : new String[]{"t001", "t002", "t003"}) {
            serverList("favorites", id);
        }
        Robolectric.buildService(PlayMusicService.class).create();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = openFromSideMenu(3, FavoriteActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        DynamicAddButtonHeader header = header(screen);

        // A long click enters selection mode with that row selected, so the count reads "1".
        row(list, 0).performLongClick();
        assertEquals("1", header.countText.getText().toString());
        click(header, R.string.common_all);
        assertEquals("3", header.countText.getText().toString());
        // In selection mode a tap toggles: row 0 is deselected, leaving two, and Play starts those
        // two from t002.
        row(list, 0).performClick();
        assertEquals("2", header.countText.getText().toString());
        click(header, R.string.common_play);
        waitFor(() -> "t002".equals(playing().track.objectId));
        assertEquals(2, playing().tracks.size());
        // After Play the header shows its title again, so selection mode has ended.
        assertEquals(View.VISIBLE, header.titleText.getVisibility());

        // selectButton enters selection mode with nothing selected.
        header.selectButton.performClick();
        assertEquals("0", header.countText.getText().toString());
        row(list, 0).performClick();
        click(header, R.string.common_delete);
        // Declining the confirmation keeps all three rows; accepting removes only the selected one
        // and writes one delete record.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        click(header, R.string.common_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2 tracks", header.titleText.getText().toString());
        assertEquals(1, syncRecords("sync_type_favorite", "sync_action_delete"));

        // merged once: the server's list (which still holds t001) is not read again
        serverList("favorites", "t004");
        Activity again = openFromSideMenu(3, FavoriteActivity.class);
        // No count change marks completion here, so the test sleeps and idles to let any late load
        // land before asserting two rows.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = again.findViewById(R.id.recyclerview);
        assertEquals(2, rows.getAdapter().getItemCount());

        // a row's delete dismissed with back spares that row when another row is deleted
        choose(row(rows, 1).findViewById(R.id.imgOption), R.id.action_delete);
        cancelDialog();
        choose(row(rows, 0).findViewById(R.id.imgOption), R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void downloadFromRecentIsSavedShownPlayedAndDeleted() throws Exception {
        // Storage must be mounted; with it removed the service refuses with error code 3, as the
        // next test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PrefsManager.setUserId("u1");
        serverList("downloads", "t001");
        int downloads = web.counter("t036", "downloadTime");
        RecyclerView recent = openRecent();
        choose(row(recent, 0).findViewById(R.id.imgOption), R.id.action_download);
        assertEquals(text(R.string.msg_download_start), ShadowToast.getTextOfLatestToast());
        // Each request intent is kept so it can be replayed into the service by hand below.
        Intent request = started(DownloadService.class);
        choose(row(recent, 1).findViewById(R.id.imgOption), R.id.action_download);
        Intent second = started(DownloadService.class);
        String secondId = ((Track) second.getParcelableExtra("EXTRA_TRACK")).objectId;
        Activity screen = openFromSideMenu(4, DownloadActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Before any local download finishes only the server's t001 is listed.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // what the rows show after each ACTION_PERCENT broadcast has reached the screen
        Set<String> shown = new HashSet<>();
        // On each ACTION_PERCENT broadcast, records the broadcast's objectId beside every visible
        // progress text, so the test can later check that 50% and 90% were shown.
        screen.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    TextView percent = row(list, i).findViewById(R.id.download_progress);
                    if (percent.getVisibility() == View.VISIBLE) {
                        shown.add(intent.getStringExtra("objectId") + " " + percent.getText());
                    }
                }
            }
        }, new IntentFilter(DownloadActivity.ACTION_PERCENT), Context.RECEIVER_NOT_EXPORTED);

        // Right after the first start command the row already reads "downloading", so it is
        // written before the fetch completes.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 1);
        assertEquals("downloading", column("t036", "status"));
        Thread.sleep(5);
        service.withIntent(second).startCommand(0, 2);
        // The saved file lives under the storage root's DJ Mix Music folder, named by the track
        // title plus ".mp3".
        File file = new File(Environment.getExternalStorageDirectory(), "DJ Mix Music/Midnight Nonstop Vol. 6.mp3");
        waitFor(() -> "download_success".equals(column("t036", "status")) && "download_success".equals(column(secondId, "status")));
        assertEquals(file.getAbsolutePath(), column("t036", "link_play"));
        // 600 * 417 gives the expected byte length, 250200.
        assertEquals(600 * 417, file.length());
        // Broadcasts arrive asynchronously, hence the wait for the second track's 90%.
        waitFor(() -> shown.contains(secondId + " 90%"));
        assertTrue(shown.contains("t036 50%"));
        // Once both downloads succeed, neither local row shows a progress text.
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, row(list, i).findViewById(R.id.download_progress).getVisibility());
        }
        waitFor(() -> web.counter("t036", "downloadTime") == downloads + 1);
        // One create record for each of the two downloads.
        assertEquals(2, syncRecords("sync_type_download", "sync_action_create"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // Notification id 2 carries the completion text, and its channel must be registered with
        // the NotificationManager.
        Notification done = shadowOf(notifications()).getNotification(2);
        assertEquals(text(R.string.msg_download_complete), String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNotNull(notifications().getNotificationChannel(done.getChannelId()));

        // the finished downloads' broadcasts have refreshed the open screen, newest first
        assertEquals(3, list.getAdapter().getItemCount());
        Robolectric.buildService(PlayMusicService.class).create();
        // Row 1 plays from the local file, so the PlaybackCommand's linkPlay is the file's
        // absolute path.
        row(list, 1).performClick();
        waitFor(() -> file.getAbsolutePath().equals(playing().track.linkPlay));

        // Deleting that row removes the file from storage and writes one delete sync record.
        choose(row(list, 1).findViewById(R.id.imgOption), R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(!file.exists());
        assertEquals(1, syncRecords("sync_type_download", "sync_action_delete"));
        row(list, 0).performLongClick();
        ImageView mark = row(list, 0).findViewById(R.id.imgOption);
        // The long-clicked row's option icon turns into the selected mark.
        assertEquals(R.mipmap.mix_ic_category_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadServiceRefusesBadRequestsAndKeepsOneRowPerTrack() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "DJ Mix Music");
        Track track = new Track("t001", "Sunrise Nonstop Vol. 1", null, "DJ Basalt", "http://localhost:18089/audio/t001.mp3");
        // With storage removed the request is refused with error code 3 and no row is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        download(track);
        assertEquals(text(R.string.msg_download_error_code_3), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseManager.getInstance().countRows("Table_Download", null, null));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // A null intent gives error code 1; an intent without EXTRA_TRACK gives code 2.
        service.onStartCommand(null, 0, 1);
        assertEquals(text(R.string.msg_download_error_code_1), ShadowToast.getTextOfLatestToast());
        service.onStartCommand(new Intent(), 0, 2);
        assertEquals(text(R.string.msg_download_error_code_2), ShadowToast.getTextOfLatestToast());

        // a repeat download keeps one row and one sync record
        PrefsManager.setUserId("u1");
        // Downloading the same track twice leaves one Table_Download row and one create record.
        download(track);
        waitFor(() -> "download_success".equals(column("t001", "status")));
        download(track);
        waitFor(() -> "download_success".equals(column("t001", "status")));
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Download", null, null));
        assertEquals(1, syncRecords("sync_type_download", "sync_action_create"));

        // a title that leaves the folder is refused; a link that is not http is not fetched
        download(new Track("t002", "../../escape", null, "", "http://localhost:18089/audio/t002.mp3"));
        waitFor(() -> text(R.string.msg_download_error).equals(lastNotificationText()));
        assertTrue(!new File(folder, "../../escape.mp3").exists());
        // Clearing notifications lets lastNotificationText report only the next request's result.
        notifications().cancelAll();
        download(new Track("t003", "Ocean House Vol. 1", null, "", "/sdcard/ocean.mp3"));
        // The non-http link is refused by the time download() returns, with no waitFor needed.
        assertEquals(text(R.string.msg_download_error), lastNotificationText());
        // Only t001's file is in the folder.
        assertEquals(1, folder.list().length);

        // the queue goes on past a row deleted while its track downloads and past an error answer
        // (a track the server does not hold), which saves nothing
        ServiceController<DownloadService> queue = Robolectric.buildService(DownloadService.class,
                request(new Track("t004", "Echo House Vol. 1", null, "", "http://localhost:18089/audio/t004.mp3")))
                .create().startCommand(0, 1);
        DatabaseManager.getInstance().delete("Table_Download", "objectId=?", new String[]{"t004"});
        queue.withIntent(request(new Track("t099", "Lost Mix", null, "", "http://localhost:18089/audio/t099.mp3"))).startCommand(0, 2);
        queue.withIntent(request(new Track("t005", "Neon House Vol. 1", null, "", "http://localhost:18089/audio/t005.mp3"))).startCommand(0, 3);
        waitFor(() -> "download_success".equals(column("t005", "status")));
        assertEquals("downloading", column("t099", "status"));
        assertFalse(new File(folder, "Lost Mix.mp3").exists());
    }

    @Test
    public void historyListsPlaysNewestFirstWithItsActions() throws Exception {
        Robolectric.buildService(PlayMusicService.class).create();
        RecyclerView recent = openRecent();
        // Row 1 plays first and row 0 second, so row 0's track tops the newest-first history.
        row(recent, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
        row(recent, 0).performClick();
        Activity screen = openFromSideMenu(1, HistoryActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(title(recent, 0), title(list, 0));
        assertEquals("2 tracks", header(screen).titleText.getText().toString());

        // History row 1 plays t024 with both history entries as the queue; add_to_playing then
        // appends one more, giving three.
        row(list, 1).performClick();
        waitFor(() -> "t024".equals(playing().track.objectId));
        assertEquals(2, playing().tracks.size());
        choose(row(list, 0).findViewById(R.id.imgOption), R.id.action_add_to_playing);
        assertEquals(3, playing().tracks.size());
        choose(row(list, 0).findViewById(R.id.imgOption), R.id.action_download);
        // Downloading from history starts DownloadService with t036.
        assertEquals("t036", ((Track) started(DownloadService.class).getParcelableExtra("EXTRA_TRACK")).objectId);
        choose(row(list, 0).findViewById(R.id.imgOption), R.id.action_add_to_playlist);
        assertEquals(AddToPlaylistActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The header's action button deletes all after confirmation; declining keeps both rows.
        header(screen).actionButton.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        // delete all dismissed with back: a row's delete then takes that row alone
        header(screen).actionButton.performClick();
        cancelDialog();
        choose(row(list, 0).findViewById(R.id.imgOption), R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        header(screen).actionButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        // The last delete-all also empties Table_Histories.
        assertEquals(0, DatabaseManager.getInstance().countRows("Table_Histories", null, null));
    }

    // ---- helpers: the screens as a user reaches them

    private static DynamicAddButtonHeader header(Activity screen) {
        return screen.findViewById(R.id.dynamicHeader);
    }

    /** Clicks the shown button with that label inside a view. */
    private static void click(View root, int label) {
        // Recurses over the whole tree and clicks every shown TextView with that label, so the
        // label should be unique under root; isShown skips views with a hidden ancestor.
        if (root instanceof TextView && root.isShown() && text(label).equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }

    private static void download(Track track) throws Exception {
        // Each call builds a fresh service with start id 1 and idles the main looper so toasts and
        // posted work land before the caller checks them.
        Robolectric.buildService(DownloadService.class, request(track)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent request(Track track) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("EXTRA_TRACK", track);
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static String lastNotificationText() {
        // Download results are read from notification id 2; null when none is shown, as after
        // cancelAll.
        Notification n = shadowOf(notifications()).getNotification(2);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String column(String objectId, String column) {
        try (Cursor c = DatabaseManager.getInstance().rawQuery("SELECT " + column + " FROM Table_Download WHERE objectId=?", new String[]{objectId})) {
            // null when the track has no row in Table_Download.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The next start of that service since the last look, or null. */
    private static Intent started(Class<?> service) {
        Intent intent;
        // getNextStartedService removes each start it returns, so starts of other services before
        // the match are dropped and each start is seen once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static PlaybackCommand playing() {
        // The sticky PlaybackCommand is the last one posted; null before anything plays.
        return EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
    }

    private static int syncRecords(String type, String action) {
        return DatabaseManager.getInstance().countRows("Table_Sync", "sync_type=? AND sync_action=?", new String[]{type, action});
    }

    /** Puts a track on the user's list at the web service, as another device of the user would. */
    private static void serverList(String list, String trackId) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost:18089/sync/" + list)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                        "{\"user_id\":\"u1\",\"song_id\":\"" + trackId + "\"}")).build();
        // execute is synchronous, so the server holds the entry before the screen loads; closing
        // the response releases the connection.
        new okhttp3.OkHttpClient().newCall(request).execute().close();
    }

    /** The main screen with the Recent tab shown and its first page loaded. */
    private RecyclerView openRecent() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        RecyclerView list = tab(RecentFragment.class).getView().findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private <T extends Fragment> T tab(Class<T> type) {
        // Idling commits pending fragment transactions from the tab selection before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Opens a row of the Personal tab's side menu (1 History, 3 Favourites, 4 Downloads). */
    private <T extends Activity> T openFromSideMenu(int position, Class<T> type) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        RecyclerView menu = tab(PersonalFragment.class).getView().findViewById(R.id.recyclerview);
        // The row's click starts an activity that Robolectric records; the test checks its class
        // and builds it from that intent.
        row(menu, position).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static View row(RecyclerView list, int position) {
        // Every call lays the list out at 480 by 4000 so the requested row is bound; a position
        // left unbound yields no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Taps a row's option icon and picks an item of the popup menu it opens. */
    private static void choose(View option, int itemId) {
        option.performClick();
        // Idling lets the popup open before its list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // Idling after the pick lets the item's dialog, toast or started intent appear
                // before the caller checks it.
                menu.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }
}

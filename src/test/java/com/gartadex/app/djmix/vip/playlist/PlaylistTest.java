/*
 * Robolectric tests cover the playlists list, a playlist's tracks and the add-to-playlist picker
 * against the local database and an HTTP sync server. Server state is seeded through call and
 * local state through localPlaylist. Results are read from laid-out adapter rows, toasts,
 * Table_Sync rows recording pending sync operations, and PlayerState commands captured by
 * Recorder. Activities are chained by hand: the intent a screen starts is taken from its shadow to
 * build the next activity, and results come back through receiveResult. row forces a layout so
 * view holders exist, and waitFor or settle covers answers from the server that arrive off the
 * main thread.
 */
package com.gartadex.app.djmix.vip.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlistdetail.PlaylistDetailActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlists screen, a playlist's tracks, and adding a track to a playlist. */
public class PlaylistTest extends AppTestBase {
    /**
     * The signed-in user and the owner of every seeded server playlist; tests that never sign in
     * see no server playlists.
     */
    private static final String USER = "u7";

    @Test
    public void personalMenuOpensPlaylistsWithTheServerOnesMergedAndCreatesOne() throws Exception {
        PrefsManager.setUserId(USER);
        seedServerPlaylist("Server mix", "t001", "t002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        idle();
        View personal = main.getSupportFragmentManager().findFragmentByTag("main_tab_3").getView();
        row((RecyclerView) personal.findViewById(R.id.recyclerview), 2).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), open.getComponent().getClassName());

        PlaylistActivity screen = Robolectric.buildActivity(PlaylistActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // The server playlist arrives asynchronously, so the test waits for the merged row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The merged server playlist reads "0 tracks" here, although two tracks were seeded; after
        // its detail screen has loaded, the count reflects its tracks.
        assertRow(list, 0, "Server mix", "0 tracks");

        screen.findViewById(R.id.tvCreatePlaylist).performClick();
        IntentForResult create = shadowOf(screen).getNextStartedActivityForResult();
        CreateNewPlaylistActivity form = Robolectric.buildActivity(CreateNewPlaylistActivity.class, create.intent).setup().get();
        EditText name = form.findViewById(R.id.edtNewPlaylistName);
        name.setText("Road trip");
        // The keyboard's Done action submits the form, the same as the menu's done item.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the created playlist takes row 0 and pushes the server one down.
        assertRow(list, 0, "Road trip", "0 tracks");
        // Exactly one create operation is queued for sync, found by the JSON name inside its data.
        assertEquals(1, syncCount("sync_type_playlist", "sync_action_create", "\"playlist_name\":\"Road trip\""));
    }

    @Test
    public void renameAndDeleteOneOrManyAfterConfirmingAndTheServerOnesAreMergedOnce() throws Exception {
        PrefsManager.setUserId(USER);
        String serverId = seedServerPlaylist("Server mix", "t001");
        // Local A has the later createdAt, so the order is Local A, Local B, then the server
        // playlist at row 2.
        int localA = localPlaylist("Local A", "2024-01-02 00:00:00", "t002");
        localPlaylist("Local B", "2024-01-01 00:00:00", "t003");
        PlaylistActivity screen = openPlaylists();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertRow(list, 0, "Local A", "1 tracks");

        rowMenu(list, 2, R.string.menu_rename);
        IntentForResult rename = shadowOf(screen).getNextStartedActivityForResult();
        CreateNewPlaylistActivity form = Robolectric.buildActivity(CreateNewPlaylistActivity.class, rename.intent).setup().get();
        EditText name = form.findViewById(R.id.edtNewPlaylistName);
        assertEquals("Server mix", name.getText().toString());
        name.setText("Club set");
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertTrue(form.isFinishing());
        shadowOf(screen).receiveResult(rename.intent, Activity.RESULT_OK, null);
        assertRow(list, 2, "Club set", "0 tracks");
        // Renaming a server playlist queues an update that carries its server objectId.
        assertEquals(1, syncCount("sync_type_playlist", "sync_action_update", serverId));

        rowMenu(list, 0, R.string.common_delete);
        // Declining and cancelling the confirmation both leave all three rows.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        rowMenu(list, 1, R.string.common_delete);
        cancelDialog();
        rowMenu(list, 0, R.string.common_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        // Deleting a playlist also removes its track rows.
        assertEquals(0, DatabaseManager.getInstance().countRows("Table_Playlist_Detail", "playlistId = ?",
                new String[]{String.valueOf(localA)}));
        // An empty dataPart matches any delete row, so this proves a local-only playlist queues no
        // server delete.
        assertEquals(0, syncCount("sync_type_playlist", "sync_action_delete", ""));

        // A long click starts selection on row 0 and a plain click then adds row 1; the header's
        // delete removes both after confirmation.
        row(list, 0).performLongClick();
        row(list, 1).performClick();
        findText(screen.findViewById(R.id.dynamicHeader), text(R.string.common_delete)).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, DatabaseManager.getInstance().countRows("Table_Playlist_Detail", null, null));
        // Only the server playlist needs a server delete, so exactly one is queued.
        assertEquals(1, syncCount("sync_type_playlist", "sync_action_delete", serverId));

        RecyclerView again = openPlaylists().findViewById(R.id.recyclerview);
        settle();
        // After settling, the deleted server playlist must not be merged back in from the server.
        assertEquals(0, again.getAdapter().getItemCount());
    }

    @Test
    public void aPlaylistRowOpensItsTracksMergedOnceThatPlayAndDelete() throws Exception {
        PrefsManager.setUserId(USER);
        String serverId = seedServerPlaylist("Server mix", "t001", "t002");
        PlaylistActivity screen = openPlaylists();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class, open.intent).setup().get();
        RecyclerView tracks = detail.findViewById(R.id.recyclerview);
        // Both seeded server tracks load into the detail list asynchronously.
        waitFor(() -> tracks.getAdapter().getItemCount() == 2);

        Recorder played = new Recorder();
        EventBus.getDefault().register(played);
        row(tracks, 1).performClick();
        // Tapping a track posts a start command with that track and the whole list as the queue.
        assertEquals(PlayerState.ControlAction.CHOOSE_START_PLAY, played.last.action);
        assertEquals("t002", played.last.currentTrack.objectId);
        assertEquals(2, played.last.queue.size());

        rowMenu(tracks, 0, R.string.common_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, tracks.getAdapter().getItemCount());
        assertEquals(1, syncCount("sync_type_playlist_detail", "sync_action_delete", "\"song_id\":\"t001\""));
        // The same queued delete row carries both the song id and the server playlist id.
        assertEquals(1, syncCount("sync_type_playlist_detail", "sync_action_delete", serverId));
        // Returning to the list refreshes its count to the one remaining track.
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, null);
        assertRow(list, 0, "Server mix", "1 tracks");

        PlaylistDetailActivity reopened = Robolectric.buildActivity(PlaylistDetailActivity.class, open.intent).setup().get();
        settle();
        // Reopening after settling shows one track: the deleted server track is not merged back.
        assertEquals(1, ((RecyclerView) reopened.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void aPlaylistsRowMenuPlaysItsTracksFromTheFirst() throws Exception {
        localPlaylist("Local A", "2024-01-02 00:00:00", "t002", "t003");
        localPlaylist("Empty", "2024-01-01 00:00:00");
        RecyclerView list = openPlaylists().findViewById(R.id.recyclerview);
        Recorder played = new Recorder();
        EventBus.getDefault().register(played);
        rowMenu(list, 1, R.string.common_play);
        // Play on an empty playlist posts no command at all.
        assertNull(played.last);
        rowMenu(list, 0, R.string.common_play);
        assertEquals(PlayerState.ControlAction.CHOOSE_START_PLAY, played.last.action);
        assertEquals("t002", played.last.currentTrack.objectId);
        // Play from the row menu starts at the first track and queues every track in order.
        assertEquals("t003", played.last.queue.get(1).objectId);
        assertEquals(2, played.last.queue.size());
    }

    @Test
    public void eachOfTenServerPlaylistsOpensWithItsOwnServerTracks() throws Exception {
        PrefsManager.setUserId(USER);
        seedServerPlaylist("First", "t001", "t002", "t003");
        // Nine more playlists with one track each, so every row's detail must load its own tracks
        // rather than those of another row.
        for (int i = 2; i <= 10; i++) {
            seedServerPlaylist("Mix " + i, "t004");
        }
        PlaylistActivity screen = openPlaylists();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        for (String name : new String[]{"Mix 10", "First"}) {
            for (int i = 0; i < 10; i++) {
                // The order of the ten rows is not asserted, so each name is found by scanning the
                // titles.
                if (name.equals(((TextView) row(list, i).findViewById(R.id.tvTitle)).getText().toString())) {
                    row(list, i).performClick();
                }
            }
            Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
            RecyclerView tracks = Robolectric.buildActivity(PlaylistDetailActivity.class, open).setup().get().findViewById(R.id.recyclerview);
            // First was seeded with three tracks and every Mix playlist with one.
            int expected = "First".equals(name) ? 3 : 1;
            waitFor(() -> tracks.getAdapter().getItemCount() == expected);
        }
    }

    @Test
    public void aTrackGoesIntoAPlaylistCreatedFromThePickerOnlyOnce() throws Exception {
        PrefsManager.setUserId(USER);
        localPlaylist("Mine", "2024-01-01 00:00:00");
        // The opened cursors are collected so assertAllClosed can check that every one was closed
        // by the end.
        List<Cursor> cursors = cursorsOpened();
        ContentValues played = new Track("t003", "Ocean House Vol. 1", "", "DJ Delta", "").toContentValues();
        played.put("createdAt", "2024-01-01 00:00:00");
        // One history row gives the history screen a track whose row menu offers adding to a
        // playlist.
        DatabaseManager.getInstance().insertOrReplace("Table_Histories", played);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        rowMenu((RecyclerView) history.findViewById(R.id.recyclerview), 0, R.string.menu_add_to_playlist);
        IntentForResult pick = shadowOf(history).getNextStartedActivityForResult();

        AddToPlaylistActivity picker = Robolectric.buildActivity(AddToPlaylistActivity.class, pick.intent).setup().get();
        RecyclerView lists = picker.findViewById(R.id.recyclerview);
        assertRow(lists, 0, "Mine", "0 tracks");
        picker.findViewById(R.id.tvCreatePlaylist).performClick();
        IntentForResult create = shadowOf(picker).getNextStartedActivityForResult();
        CreateNewPlaylistActivity form = Robolectric.buildActivity(CreateNewPlaylistActivity.class, create.intent).setup().get();
        ((EditText) form.findViewById(R.id.edtNewPlaylistName)).setText("Fresh");
        shadowOf(form).clickMenuItem(R.id.action_done);
        shadowOf(picker).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertEquals(2, lists.getAdapter().getItemCount());
        // The picker refreshes after the created result and lists the new playlist first.
        assertRow(lists, 0, "Fresh", "0 tracks");

        row(lists, 0).performClick();
        // Picking a playlist adds the track, queues one detail create for sync and finishes the
        // picker with success, which the history screen answers with a toast.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Playlist fresh = DatabaseManager.getInstance().getPlaylistByName("Fresh");
        assertTrue(DatabaseManager.getInstance().hasPlaylistTrack(fresh.id, "t003"));
        assertEquals(1, syncCount("sync_type_playlist_detail", "sync_action_create", "\"song_id\":\"t003\""));
        shadowOf(history).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(text(R.string.msg_add_track_to_playlist_success), ShadowToast.getTextOfLatestToast());

        // Reopened with the same request so the track is offered to Fresh a second time.
        AddToPlaylistActivity again = Robolectric.buildActivity(AddToPlaylistActivity.class, pick.intent).setup().get();
        row((RecyclerView) again.findViewById(R.id.recyclerview), 0).performClick();
        idle();
        assertFalse(again.isFinishing());
        // The duplicate is reported by a view in the picker's window rather than by finishing or
        // adding a second row.
        assertTrue(findText(again.getWindow().getDecorView(), text(R.string.msg_track_already_in_playlist)) != null);
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Playlist_Detail", null, null));
        assertAllClosed(cursors);
    }

    @Test
    public void creatingNeedsSignInAndANewNonEmptyName() throws Exception {
        PlaylistActivity screen = openPlaylists();
        screen.findViewById(R.id.tvCreatePlaylist).performClick();
        // Without a signed-in user, creating only shows a toast and starts no screen.
        assertEquals(text(R.string.msg_login_require), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        PrefsManager.setUserId(USER);
        localPlaylist("Mine", "2024-01-01 00:00:00");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateNewPlaylistActivity.class);
        CreateNewPlaylistActivity form = Robolectric.buildActivity(CreateNewPlaylistActivity.class, intent).setup().get();
        EditText name = form.findViewById(R.id.edtNewPlaylistName);
        // Spaces only count as an empty name.
        name.setText("   ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(text(R.string.msg_playlist_cannot_empty), ShadowToast.getTextOfLatestToast());
        name.setText("Mine");
        shadowOf(form).clickMenuItem(R.id.action_done);
        idle();
        // An existing name is reported in the form's window; the form stays open and nothing is
        // added or queued for sync.
        assertTrue(findText(form.getWindow().getDecorView(), text(R.string.msg_create_playlist_exist)) != null);
        assertFalse(form.isFinishing());
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Playlist", null, null));
        assertEquals(0, syncCount("sync_type_playlist", "sync_action_create", ""));
    }

    @Test
    public void selectionCountShowsDeleteOnlyWhileRowsAreSelected() throws Exception {
        localPlaylist("One", "2024-01-02 00:00:00");
        localPlaylist("Two", "2024-01-01 00:00:00");
        List<Cursor> cursors = cursorsOpened();
        PlaylistActivity screen = openPlaylists();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        DynamicAddButtonHeader header = screen.findViewById(R.id.dynamicHeader);
        View delete = findText(header, text(R.string.common_delete));

        row(list, 0).performLongClick();
        // The header counts selected rows; clicking a selected row again deselects it, and delete
        // is shown only while the count is above zero.
        assertEquals("1", header.countText.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        row(list, 1).performClick();
        assertEquals("2", header.countText.getText().toString());
        row(list, 0).performClick();
        row(list, 1).performClick();
        assertEquals("0", header.countText.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());
        // The all action selects every row and brings delete back.
        findText(header, text(R.string.common_all)).performClick();
        assertEquals("2", header.countText.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        findText(header, text(R.string.common_cancel)).performClick();
        // Cancel leaves selection mode and shows the create row again, so a plain click then opens
        // the playlist instead of selecting it.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutCreatePlaylist).getVisibility());
        row(list, 1).performClick();
        assertEquals(PlaylistDetailActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertAllClosed(cursors);
    }

    // ----- helpers

    public static class Recorder {
        /**
         * The latest PlayerState posted on EventBus, null until one arrives; the class and method
         * are public so EventBus can call the subscriber.
         */
        PlayerState last;

        @Subscribe
        public void on(PlayerState state) {
            last = state;
        }
    }

    private PlaylistActivity openPlaylists() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class);
        return Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
    }

    /** The server's part: a playlist of USER holding the given tracks; returns its objectId. */
    private String seedServerPlaylist(String name, String... trackIds) throws Exception {
        // Each call runs synchronously, so the server holds the playlist and its tracks before the
        // test goes on.
        JSONObject made = call("POST", "playlists", new JSONObject().put("user_id", USER).put("playlist_name", name));
        String id = made.getJSONObject("result").getString("objectId");
        for (String track : trackIds) {
            call("PUT", "playlist-tracks", new JSONObject().put("user_id", USER).put("playlist_objectId", id)
                    .put("song_id", track).put("is_new", true));
        }
        // Confirms the server stored the tracks in the order given before the app reads them.
        assertEquals(Arrays.asList(trackIds), web.userList(USER, id));
        return id;
    }

    private static JSONObject call(String method, String what, JSONObject body) throws Exception {
        // Sends JSON to the local sync server and parses the response body as a JSON object.
        Request request = new Request.Builder().url("http://localhost:18089/sync/" + what)
                .method(method, RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    private static int localPlaylist(String name, String createdAt, String... trackIds) {
        // The row id returned by the insert becomes the playlist id that its track rows point to.
        int id = (int) DatabaseManager.getInstance().insertOrReplace("Table_Playlist", new Playlist(name, createdAt).toContentValues());
        for (String track : trackIds) {
            // Each track uses its id as its title too, which is enough for counts and ids.
            ContentValues values = new Track(track, track, "", "", "").toContentValues();
            values.put("playlistId", id);
            DatabaseManager.getInstance().insertOrReplace("Table_Playlist_Detail", values);
        }
        return id;
    }

    private static int syncCount(String type, String action, String dataPart) {
        // The data part is wrapped in % wildcards, so an empty one matches every row of that type
        // and action.
        return DatabaseManager.getInstance().countRows("Table_Sync", "sync_type = ? AND sync_action = ? AND sync_data LIKE ?",
                new String[]{type, action, "%" + dataPart + "%"});
    }

    private static View row(RecyclerView list, int position) {
        // Pending posts are run first so adapter changes are applied before the layout.
        idle();
        // A fixed 480 by 1600 exact measure and layout make the RecyclerView bind holders; a
        // position not laid out gives a null holder and a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(RecyclerView list, int position, String title, String info) {
        View row = row(list, position);
        assertEquals(title, ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(info, ((TextView) row.findViewById(R.id.tvInfo)).getText().toString());
    }

    /** Opens a row's option menu and picks the item with the given title. */
    private static void rowMenu(RecyclerView list, int position, int titleRes) {
        row(list, position).findViewById(R.id.imgOption).performClick();
        idle();
        // The menu is read as the newest popup window the app shadow has seen, so it must be the
        // one just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their text against the resource string; no match throws an
            // AssertionError naming the missing item.
            if (text(titleRes).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text(titleRes));
    }

    private static View findText(View view, String text) {
        // Depth-first search returning the first TextView whose whole text is equal to the given
        // text, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs tasks already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets any network answer that might still come arrive before checking that nothing changed. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 50 ms real sleep let network threads post their answers, and each round's
        // idle delivers them on the main looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

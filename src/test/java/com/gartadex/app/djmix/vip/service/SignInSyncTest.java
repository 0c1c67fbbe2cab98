/*
 * Covers the Personal tab and how local changes reach the server. Login runs through
 * LoginManager.StandIn, whose account each test sets and which is reset before and after every
 * test. A successful login stores the user in PrefsManager and starts SyncService. Changes are
 * queued as SyncRecord rows marked sync_status_pending in Table_Sync. onHandleIntent is called
 * directly to send them, then the server's lists are read back through web, and pendingCount shows
 * which rows are still waiting.
 */
package com.gartadex.app.djmix.vip.service;

import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.noads.NoAdsActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.facebook.login.LoginManager;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Personal tab, sign-in, and SyncService sending Table_Sync records to the server. */
public class SignInSyncTest extends AppTestBase {

    /**
     * Runs both before and after each test so no account set in one test carries into the next;
     * with no account set, a login click ends as cancelled, as the third test relies on.
     */
    @Before
    @After
    public void signOutStandIn() {
        LoginManager.StandIn.reset();
    }

    @Test
    public void signInSendsTheDevicesFavouriteToTheServer() throws Exception {
        // A favourite stored before anyone signs in; after sign-in, the sync that starts must send
        // it under the new user id.
        DatabaseManager.getInstance().insertOrReplace("Table_Favorites",
                new Track("t003", "Ocean House Vol. 1", null, "DJ Delta", null).toContentValues());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View personal = openPersonalTab(main);

        LoginManager.StandIn.setAccount("fb42", "Ann", "Lee");
        // Clicking the avatar while signed out starts the login; the name label then shows the
        // first and last name joined by a space.
        personal.findViewById(R.id.imgAvatar).performClick();
        final TextView name = personal.findViewById(R.id.tvDisplayName);
        waitFor(() -> "Ann Lee".equals(name.getText().toString()));
        assertEquals("fb42", PrefsManager.getUserId());
        assertEquals("http://localhost:18089/images/avatar_fb42.png", PrefsManager.getUserAvatar());
        final ImageView avatar = personal.findViewById(R.id.imgAvatar);
        // The loaded picture is fitted (centre-cropped) to the 72dp view; the start and error image is 64px.
        waitFor(() -> avatar.getDrawable() instanceof RoundedDrawable
                && ((RoundedDrawable) avatar.getDrawable()).getSourceBitmap().getWidth() == avatar.getWidth());

        // Finds the SyncService that sign-in started and runs it; afterwards the server lists t003
        // for the user and no record is still pending.
        runSyncStartedBy(main);
        assertEquals(Arrays.asList("t003"), web.userList("fb42", "favorites"));
        assertEquals(0, pendingCount());
    }

    @Test
    public void personalTabShowsTheSavedUserTheSixMenuRowsAndRemoveAds() throws Exception {
        PrefsManager.setUserName("Bo Ray");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View personal = openPersonalTab(main);
        assertEquals("Bo Ray", ((TextView) personal.findViewById(R.id.tvDisplayName)).getText().toString());

        RecyclerView menu = personal.findViewById(R.id.recyclerview);
        Class<?>[] opened = {SearchActivity.class, HistoryActivity.class, PlaylistActivity.class,
                FavoriteActivity.class, DownloadActivity.class, SettingActivity.class};
        // All six rows exist as children only because openPersonalTab laid the menu out; row i
        // must open opened[i], in that order.
        assertEquals(6, menu.getChildCount());
        for (int i = 0; i < opened.length; i++) {
            menu.getChildAt(i).performClick();
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // The remove-ads entry is visible for this user and opens NoAdsActivity.
        View removeAds = personal.findViewById(R.id.removeAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        assertEquals(NoAdsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCancelledLoginOrAFailedCreateUserStoresNobody() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View personal = openPersonalTab(main);
        // No account is set, so login reports a cancel and the stored user id stays empty.
        personal.findViewById(R.id.imgAvatar).performClick();
        waitFor(() -> "Login Cancel".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", PrefsManager.getUserId());

        LoginManager.StandIn.setAccount("fb42", "Ann", "Lee");
        // With an account set but web offline, creating the user on the server fails: no id is
        // stored and the name label stays on the login text.
        web.setOffline(true);
        personal.findViewById(R.id.imgAvatar).performClick();
        waitFor(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", PrefsManager.getUserId());
        assertEquals(main.getString(R.string.lbl_login),
                ((TextView) personal.findViewById(R.id.tvDisplayName)).getText().toString());
    }

    @Test
    public void eachRecordTypeAndActionReachesItsCall() throws Exception {
        PrefsManager.setUserId("u1");
        // Records are applied in queue order within one run: t001 is added then deleted, and t005
        // likewise, leaving only t002 in favourites and t004 in downloads.
        queue("sync_type_favorite", "sync_action_create", "{user_id:u1,song_id:t001}", null, 0);
        queue("sync_type_favorite", "sync_action_create", "{user_id:u1,song_id:t002}", null, 0);
        queue("sync_type_favorite", "sync_action_delete", "{user_id:u1,song_id:t001}", null, 0);
        queue("sync_type_download", "sync_action_create", "{user_id:u1,song_id:t004}", null, 0);
        queue("sync_type_download", "sync_action_create", "{user_id:u1,song_id:t005}", null, 0);
        queue("sync_type_download", "sync_action_delete", "{user_id:u1,song_id:t005}", null, 0);
        // A playlist made on the device, and a track added to it before the server knew it.
        long local = DatabaseManager.getInstance().insertOrReplace("Table_Playlist",
                new Playlist("Night", "2026-01-01").toContentValues());
        // Both playlist records point at the local playlist row through refTable and refId, and
        // that row later holds the server id as syncId. The detail record carries no playlist id,
        // only is_new:true.
        queue("sync_type_playlist", "sync_action_create", "{user_id:u1,playlist_name:Night}", "Table_Playlist", local);
        queue("sync_type_playlist_detail", "sync_action_create",
                "{user_id:u1,song_id:t006,is_new:true}", "Table_Playlist_Detail", local);
        runSync();
        assertEquals(Arrays.asList("t002"), web.userList("u1", "favorites"));
        assertEquals(Arrays.asList("t004"), web.userList("u1", "downloads"));
        // The server id is read from the local playlist's syncId; the server must list a single
        // playlist under that id, named Night and holding t006.
        String syncId = DatabaseManager.getInstance().getPlaylistById(String.valueOf(local)).syncId;
        assertEquals(Collections.singletonMap(syncId, "Night"), web.userPlaylists("u1"));
        assertEquals(Arrays.asList("t006"), web.userList("u1", syncId));
        assertEquals(0, pendingCount());

        // Later changes carry the stored server id, as the playlist screens read it.
        queue("sync_type_playlist", "sync_action_update", "{user_id:u1,playlist_objectId:" + syncId + ",playlist_name:Day}", null, 0);
        queue("sync_type_playlist_detail", "sync_action_create",
                "{user_id:u1,playlist_objectId:" + syncId + ",song_id:t007,is_new:true}", "Table_Playlist_Detail", local);
        queue("sync_type_playlist_detail", "sync_action_delete",
                "{user_id:u1,playlist_objectId:" + syncId + ",song_id:t006,is_new:false}", null, 0);
        runSync();
        assertEquals(Collections.singletonMap(syncId, "Day"), web.userPlaylists("u1"));
        assertEquals(Arrays.asList("t007"), web.userList("u1", syncId));
        // Deleting by the server id leaves the user with no playlists.
        queue("sync_type_playlist", "sync_action_delete", "{user_id:u1,playlist_objectId:" + syncId + "}", null, 0);
        runSync();
        assertTrue(web.userPlaylists("u1").isEmpty());
        assertEquals(0, pendingCount());
    }

    @Test
    public void aFailedCallStaysPendingForTheNextRun() throws Exception {
        queue("sync_type_favorite", "sync_action_create", "{user_id:u1,song_id:t001}", null, 0);
        // While web is offline the call fails and the record stays pending; the next run, online,
        // sends it.
        web.setOffline(true);
        runSync();
        assertEquals(1, pendingCount());
        web.setOffline(false);
        runSync();
        assertEquals(0, pendingCount());
        assertEquals(Arrays.asList("t001"), web.userList("u1", "favorites"));
    }

    /**
     * Stores one pending SyncRecord. The data is parsed and printed again by JSONObject, so the
     * short unquoted forms used in the tests become standard JSON with quoted keys. save must
     * return a positive row id.
     */
    private void queue(String type, String action, String json, String refTable, long refId) throws Exception {
        String data = new JSONObject(json).toString();
        assertTrue(new SyncRecord(type, action, "sync_status_pending", data, refTable, refId).save() > 0);
    }

    private void runSync() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncService.class);
        // onHandleIntent is called directly on a created service, so every pending record has been
        // handled when runSync returns.
        Robolectric.buildService(SyncService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Tab 3 is the Personal tab. Its menu is measured with a measure spec of 0 (UNSPECIFIED mode,
     * size 0) and laid out at 480x800 so its rows exist as children.
     */
    private View openPersonalTab(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(3).select();
        View view = main.getSupportFragmentManager().findFragmentByTag("main_tab_3").getView();
        RecyclerView menu = view.findViewById(R.id.recyclerview);
        menu.measure(0, 0);
        menu.layout(0, 0, 480, 800);
        return view;
    }

    /** Checks that SyncService was started, then runs it as the system would. */
    private void runSyncStartedBy(android.app.Activity activity) {
        Intent started;
        // Skips other started services until the SyncService intent; null means it was never
        // started, which the assertion below reports.
        do {
            started = shadowOf(activity).getNextStartedService();
        } while (started != null && !SyncService.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("SyncService started", started != null);
        // Runs the service with the intent that sign-in sent, so any extras it carries are used.
        Robolectric.buildService(SyncService.class, started).create().get().onHandleIntent(started);
    }

    /**
     * Counts Table_Sync rows still marked pending; the cursor is closed before the count is
     * returned.
     */
    private int pendingCount() {
        Cursor c = DatabaseManager.getInstance().rawQuery(
                "SELECT _id FROM Table_Sync WHERE sync_status = ?", new String[]{"sync_status_pending"});
        int n = c.getCount();
        c.close();
        return n;
    }
}

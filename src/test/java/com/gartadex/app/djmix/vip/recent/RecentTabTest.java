/*
 * Drives the third tab of MainActivity through Robolectric and checks its track list against what
 * the server returns: the first page and its counts, paging in steps of 30 then 10, reloading
 * after failed requests, narrowing by category from a bottom sheet, and the per-row option menu.
 * openRecentTab must run first in each test, because it builds the activity, registers the test on
 * the default EventBus and fills the main, tab and list fields that every helper reads. Player
 * commands posted on the bus collect in commands, so assertions after a tap or menu choice read
 * its first entry. Rows exist as child views only after layout sizes the list, so every row lookup
 * goes through it.
 */
package com.gartadex.app.djmix.vip.recent;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.service.DownloadService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Recent tab, its category sheet and its row menu. */
public class RecentTabTest extends AppTestBase {
    /**
     * Every PlayerState received by onEvent, in arrival order; each test runs on a fresh instance,
     * so index 0 is always the first command of that test.
     */
    private final List<PlayerState> commands = new ArrayList<>();
    private MainActivity main;
    private View tab;
    private RecyclerView list;

    /**
     * Called by EventBus once openRecentTab has registered this test; no thread mode is given, so
     * it runs on the thread that posted the command.
     */
    @Subscribe
    public void onEvent(PlayerState command) {
        commands.add(command);
    }

    @Test
    public void newestTracksWithCountsChangeWithTheCategorySheetAndATapPlaysOne() throws Exception {
        openRecentTab();
        // The unfiltered list shows 30 rows first; the counts on a row are already formatted text,
        // so they are compared as strings such as 1.1K.
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        assertRow(0, "Midnight Nonstop Vol. 6", "1.1K", "748", "253");

        // A category replaces the list rather than adding to it: the count falls from 30 to 6 and
        // the label above the list names the choice.
        pickCategory(R.id.rlDubstep);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("Dubstep", ((TextView) tab.findViewById(R.id.tvCategoryLabel)).getText().toString());
        assertRow(0, "Drift Dubstep Vol. 5", "4.4K", "713", "1.9K");

        // A tap plays only the tapped track: the command's queue holds one track, not the six on
        // screen.
        row(0).performClick();
        assertEquals(PlayerState.ControlAction.CHOOSE_START_PLAY, commands.get(0).action);
        assertEquals("t035", commands.get(0).currentTrack.objectId);
        assertEquals(1, commands.get(0).queue.size());

        // "Newest" carries id -1, which asks for every category again.
        pickCategory(R.id.rlAll);
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        assertRow(0, "Midnight Nonstop Vol. 6", "1.1K", "748", "253");
    }

    @Test
    public void pagesAre30Then10AndTryAgainAfterAServerErrorReloadsTheSamePage() throws Exception {
        // With web offline before the tab opens, the first page cannot load and a snackbar with an
        // action appears; the action view is caught in a one-slot array so the lambda can hand it
        // out.
        web.setOffline(true);
        openRecentTab();
        final View[] tryAgain = new View[1];
        waitFor(() -> (tryAgain[0] = main.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_action)) != null);
        web.setOffline(false);
        // Tapping the snackbar action asks for the same first page again, which now loads the
        // usual 30 rows.
        tryAgain[0].performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        assertRow(0, "Midnight Nonstop Vol. 6", "1.1K", "748", "253");

        layout(list);
        // Scrolls in 40px steps and runs the main looper after each one so the adapter can ask for
        // more; it stops once the count leaves 30, or after 200 steps. The second page adds 10, so
        // 30 + 10 = 40.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 30; i++) {
            list.scrollBy(0, 40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> list.getAdapter().getItemCount() == 40);
        // The 31st newest track follows the first page: the second page starts at skip 30.
        list.scrollToPosition(30);
        layout(list);
        View row = list.getLayoutManager().findViewByPosition(30);
        assertEquals("Ocean Nonstop Vol. 3", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aFlingLoadsMoreAFailedPageIsAskedAgainAndARetryAfterGoingOfflineReloadsTheFirstPage() throws Exception {
        openRecentTab();
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        // one fling past the prefetch point while the server is down: that page fails
        web.setOffline(true);
        layout(list);
        // One large scroll passes the prefetch point in a single move, so exactly one page request
        // is made while web is offline.
        list.scrollBy(0, 100000);
        waitFor(() -> main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action) != null);
        // scrolling on asks for the failed page (skip 30) again
        web.setOffline(false);
        scrollUpAndDown();
        waitFor(() -> list.getAdapter().getItemCount() == 40);
        // Row 30 shows the same title as in the paging test, which shows the retried page was
        // neither skipped nor loaded twice.
        list.scrollToPosition(30);
        layout(list);
        View row = list.getLayoutManager().findViewByPosition(30);
        assertEquals("Ocean Nonstop Vol. 3", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        // a prefetch with the device offline shows the disconnect error; its retry replaces the list
        setOnline(false);
        scrollUpAndDown();
        // This failure shows the tab's own error layout instead of the snackbar.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layoutError).getVisibility());
        setOnline(true);
        // The error image's retry starts again from the first page: 30 rows with the newest track
        // at row 0, not the 40 shown before.
        tab.findViewById(R.id.imgError).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        assertRow(0, "Midnight Nonstop Vol. 6", "1.1K", "748", "253");
    }

    @Test
    public void rowMenuAddsToPlaylistFavouritesDownloadsAndThePlayingQueue() throws Exception {
        openRecentTab();
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        layout(list);

        // Menu item 0 opens AddToPlaylistActivity for a result, passing row 0's track; sending
        // RESULT_OK back through the shadow makes MainActivity show its confirmation toast.
        chooseMenuItem(0);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_ADD_TO_PLAYLIST, forResult.requestCode);
        assertEquals(AddToPlaylistActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals("t036", ((Track) forResult.intent.getParcelableExtra("PARAM_TRACK")).objectId);
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());

        chooseMenuItem(1);
        assertEquals("Added to your favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Favorites", "objectId = ?", new String[]{"t036"}));
        // Adding a favourite also raises the track's love counter on the server: the wait expects
        // 749, one more than the 748 shown on row 0.
        waitFor(() -> web.counter("t036", "love") == 749);
        // The second add finds the row already stored and only shows a toast.
        chooseMenuItem(1);
        assertEquals("This track is already in your favorites", ShadowToast.getTextOfLatestToast());

        chooseMenuItem(2);
        Intent download = shadowOf(main).getNextStartedService();
        // Other services may have started earlier, so started intents are skipped until the one
        // for DownloadService.
        while (download != null && !DownloadService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(main).getNextStartedService();
        }
        assertEquals("t036", ((Track) download.getParcelableExtra("EXTRA_TRACK")).objectId);

        // Item 3 posts a command that adds the track to the playing queue instead of starting
        // play.
        chooseMenuItem(3);
        assertEquals(PlayerState.ControlAction.CHOOSE_ADD_TRACK, commands.get(0).action);
        assertEquals("t036", commands.get(0).currentTrack.objectId);
    }

    /**
     * Tab index 2 is looked up by the fragment tag main_tab_2, so it must be selected before its
     * view exists; registering after setup means startup events are not recorded.
     */
    private void openRecentTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().register(this);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        tab = main.getSupportFragmentManager().findFragmentByTag("main_tab_2").getView();
        list = tab.findViewById(R.id.recyclerview);
    }

    /**
     * Opens the category sheet, runs the main looper so the DialogFragment is shown, then clicks
     * one row in its dialog; callers wait for the list to reload.
     */
    private void pickCategory(int rowId) {
        tab.findViewById(R.id.tvCategorySelect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("category_picker");
        sheet.getDialog().findViewById(rowId).performClick();
    }

    /**
     * Opens row 0's option popup and clicks the item at index through its ListView. The looper
     * runs before the click so the popup exists, and after it so the item's action has taken
     * place.
     */
    private void chooseMenuItem(int index) {
        row(0).findViewById(R.id.imgOption).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, items.getAdapter().getItemId(index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getChildAt counts views on screen, so position matches the adapter position only while the
     * first row is at the top.
     */
    private View row(int position) {
        layout(list);
        return list.getChildAt(position);
    }

    private void assertRow(int position, String title, String plays, String favourites, String downloads) {
        View row = row(position);
        assertEquals(title, ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(plays, ((TextView) row.findViewById(R.id.tvInfoPlay)).getText().toString());
        assertEquals(favourites, ((TextView) row.findViewById(R.id.tvInfoFavorite)).getText().toString());
        assertEquals(downloads, ((TextView) row.findViewById(R.id.tvInfoDownload)).getText().toString());
    }

    /**
     * Scrolls far down, then 400px up and back again, so the list reports new scroll events near
     * its end even if it is already there; the idle lets any resulting request run.
     */
    private void scrollUpAndDown() {
        layout(list);
        list.scrollBy(0, 100000);
        list.scrollBy(0, -400);
        list.scrollBy(0, 400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list at exactly 1080x1920 so the RecyclerView binds the rows that
     * fit; calling it again after a data or scroll change rebinds them.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}

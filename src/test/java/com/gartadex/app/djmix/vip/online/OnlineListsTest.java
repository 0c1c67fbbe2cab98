/*
 * Drives the Trend tab, the online playlist screen and the Charts tab under Robolectric, checking
 * list contents, paging, pull-to-refresh, the no-connection, empty and failure panels, and what
 * taps post to the player. Each test builds MainActivity or RankDetailActivity, waits until an
 * adapter or view reaches an expected state, then lays views out by hand so RecyclerView binds
 * rows that can be read. Connectivity and the web service's answers are switched through the
 * inherited setOnline and web between steps, so the order of those calls decides which panel each
 * retry must show. Player posts are captured by registering a Catcher on the default EventBus
 * before the tap.
 */
package com.gartadex.app.djmix.vip.online;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.views.RankMonthsContainer;
import com.gartadex.app.djmix.vip.views.TopThreeTitleLayout;
import com.gartadex.app.djmix.vip.views.TrendSingleRow;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Trend tab, the online playlist screen and the Charts tab. */
public class OnlineListsTest extends AppTestBase {

    @Test
    public void trendTabLoadsSevenThenSevenMoreAndRefreshes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Scoping the lookup to tabContainer takes the Trend tab's own list and swipe view.
        RecyclerView list = main.findViewById(R.id.tabContainer).findViewById(R.id.recyclerview);
        // The first page holds seven trend entries.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        // Measuring and laying out the list at 1080 by 700 makes RecyclerView create and bind
        // child rows, so getChildAt(0) has a TrendSingleRow to read.
        layout(list, 700);
        TrendSingleRow first = (TrendSingleRow) list.getChildAt(0);
        assertEquals("Sunrise Session 1", first.titleText.getText().toString());
        assertEquals("5 tracks", first.trackCountText.getText().toString());

        // Scrolls 20 pixels at a time and idles the main looper after each step so scroll
        // callbacks run, stopping once the adapter grows past seven or after 200 steps (4000
        // pixels), which bounds the loop if no second page is ever requested.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 7; i++) {
            list.scrollBy(0, 20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The second page adds seven more, giving fourteen.
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        // Position 13 is the last of fourteen; the list is laid out again so that row is bound
        // before findText searches it.
        list.scrollToPosition(13);
        layout(list, 700);
        assertNotNull(findText(list, "Neon Session 14"));

        // A refresh must replace both pages with a single first page, so the count drops from
        // fourteen back to seven.
        pull(main.findViewById(R.id.tabContainer).findViewById(R.id.swipeContainer));
        waitFor(() -> list.getAdapter().getItemCount() == 7);
    }

    @Test
    public void trendTabShowsOfflineEmptyAndErrorStatesEachRetrying() throws Exception {
        // Starting offline makes the first load show the no-connection panel with the list hidden.
        setOnline(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = main.findViewById(R.id.tabContainer);
        RecyclerView list = tab.findViewById(R.id.recyclerview);
        assertErrorShown(tab, R.string.msg_error_no_connection);
        assertEquals(View.GONE, list.getVisibility());

        setOnline(true);
        // With the service answering no items, the retry through imgError must end on the
        // empty-result message.
        web.clear();
        tab.findViewById(R.id.imgError).performClick();
        waitFor(() -> ((TextView) tab.findViewById(R.id.tvError)).getText().toString()
                .equals(main.getString(R.string.msg_empty_result)));
        assertErrorShown(tab, R.string.msg_empty_result);

        // Online but with the service failing, the panel offers a try-again button and the adapter
        // stays empty.
        web.reset();
        web.setOffline(true);
        tab.findViewById(R.id.imgError).performClick();
        // findText skips hidden views, so this waits until the try-again label is actually shown.
        waitFor(() -> findText(main.getWindow().getDecorView(), main.getString(R.string.lbl_btn_try_again)) != null);
        assertEquals(0, list.getAdapter().getItemCount());

        // With the service back, try-again loads the first page and hides the error layout.
        web.setOffline(false);
        findText(main.getWindow().getDecorView(), main.getString(R.string.lbl_btn_try_again)).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(View.GONE, tab.findViewById(R.id.layoutError).getVisibility());
        layout(list, 700);
        assertEquals("Sunrise Session 1", ((TrendSingleRow) list.getChildAt(0)).titleText.getText().toString());
    }

    @Test
    public void trendRowOpensItsPlaylistWhoseRowsAndButtonPlay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView trends = main.findViewById(R.id.tabContainer).findViewById(R.id.recyclerview);
        waitFor(() -> trends.getAdapter().getItemCount() == 7);
        // A 1920-pixel layout binds every row; the click's RankDetailActivity start is recorded by
        // Robolectric rather than launched.
        layout(trends, 1920);
        trends.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RankDetailActivity.class.getName(), intent.getComponent().getClassName());

        // Building the detail screen from the recorded intent carries the row's extras into it.
        RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.lbl_main_tab_trend),
                ((TextView) detail.findViewById(R.id.tvPlaylistType)).getText().toString());
        assertEquals("Sunrise Session 1", ((TextView) detail.findViewById(R.id.tvPlaylistName)).getText().toString());
        RecyclerView rows = detail.findViewById(R.id.recyclerview);
        // Six items: track ranks start at adapter position 1 with order "1", and the trend row
        // listed five tracks.
        waitFor(() -> rows.getAdapter().getItemCount() == 6);
        layout(rows, 1920);
        String[] titles = {"Velvet China Mix Vol. 1", "Echo Viet Mix Vol. 2", "Neon Dubstep Vol. 2"};
        for (int i = 0; i < 3; i++) {
            // Adapter position i + 1 holds rank i + 1; the first three ranks show the imgOrder
            // badge.
            View row = rows.findViewHolderForAdapterPosition(i + 1).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.tvOrder)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.imgOrder).getVisibility());
        }
        // From the fourth rank on, imgOrder is INVISIBLE rather than GONE, so it still takes its
        // space.
        assertEquals(View.INVISIBLE,
                rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.imgOrder).getVisibility());

        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        // Tapping rank 2 posts a one-track queue holding only t009; the fab then posts all five
        // tracks starting at the first, t004.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        detail.findViewById(R.id.fab).performClick();
        assertPlays(catcher.states.get(0), "t009", "t009");
        assertPlays(catcher.states.get(1), "t004", "t004", "t009", "t014", "t019", "t024");
    }

    @Test
    public void playlistScreenShowsOfflineErrorAndEmptyStates() throws Exception {
        setOnline(false);
        // The playlist travels as a Parcelable under EXTRA_PLAYLIST_INFO, the same key the Charts
        // tab's intents carry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class)
                .putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 2, "Top plays", "January", ""));
        RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        View root = detail.getWindow().getDecorView();
        RecyclerView rows = detail.findViewById(R.id.recyclerview);
        assertErrorShown(root, R.string.msg_error_no_connection);

        setOnline(true);
        web.setOffline(true);
        detail.findViewById(R.id.imgError).performClick();
        waitFor(() -> findText(root, detail.getString(R.string.lbl_btn_try_again)) != null);
        // A failed load leaves one non-track item in the adapter.
        assertEquals(1, rows.getAdapter().getItemCount());

        web.setOffline(false);
        findText(root, detail.getString(R.string.lbl_btn_try_again)).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 5);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layoutError).getVisibility());

        // A fresh screen built from the same intent, with the service answering nothing, shows the
        // empty-result panel.
        web.clear();
        RankDetailActivity empty = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        waitFor(() -> empty.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        assertErrorShown(empty.getWindow().getDecorView(), R.string.msg_empty_result);

        // opened without a playlist, the screen stays up with nothing to load
        RankDetailActivity none = Robolectric.buildActivity(RankDetailActivity.class,
                new Intent().putExtra("EXTRA_PLAYLIST_NAME", "Top plays")).setup().get();
        // Idling lets any posted work run before the test checks that the screen did not finish
        // itself.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(none.isFinishing());
        assertEquals(1, ((RecyclerView) none.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void chartsTabShowsRanksPlaysTheSongAndOpensEveryChart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        View song = main.findViewById(R.id.rankSong);
        // The song card's title changing confirms the charts response has been bound.
        waitFor(() -> ((TextView) song.findViewById(R.id.tvTitle)).getText().toString().equals("Neon Dubstep Vol. 2"));
        TopThreeTitleLayout play = main.findViewById(R.id.rankPlay);
        TopThreeTitleLayout download = main.findViewById(R.id.rankDownload);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("Neon Dance Trance Vol. 4", download.top1Title.getText().toString());

        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        // The song card's play icon posts a queue of that one track, t014.
        song.findViewById(R.id.imgPlay).performClick();
        assertPlays(catcher.states.get(0), "t014", "t014");

        RankMonthsContainer months = main.findViewById(R.id.rankMonthContainer);
        List<TopThreeTitleLayout> charts = new ArrayList<>();
        charts.add(download);
        charts.add(play);
        for (String name : new String[] {"month1Item", "month2Item", "month3Item", "month4Item", "month5Item",
                "month6Item", "month7Item", "month8Item", "month9Item", "month10Item", "month11Item", "month12Item"}) {
            // getField finds only public fields, so the twelve monthNItem fields must stay public
            // for this lookup.
            charts.add((TopThreeTitleLayout) RankMonthsContainer.class.getField(name).get(months));
        }
        // Type 0 is the download chart, 1 the play chart, 2..13 the months: each opens its own ranks,
        // whose first row is the chart's first title.
        for (int type = 0; type < charts.size(); type++) {
            charts.get(type).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            PlaylistOnline playlist = intent.getParcelableExtra("EXTRA_PLAYLIST_INFO");
            // A chart's index in the charts list must equal its playlist type, so the list is
            // built in order: download, play, then months 1 to 12.
            assertEquals(type, playlist.type);
            RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
            RecyclerView rows = detail.findViewById(R.id.recyclerview);
            // More than one item means at least one track row follows position 0.
            waitFor(() -> rows.getAdapter().getItemCount() > 1);
            layout(rows, 1920);
            assertEquals(charts.get(type).top1Title.getText().toString(), ((TextView) rows
                    .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvTitle)).getText().toString());
            detail.finish();
        }
    }

    @Test
    public void chartsTabShowsOfflineErrorAndEmptyStatesAndRefreshes() throws Exception {
        setOnline(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The fragment tagged main_tab_1 is the Charts tab; its view scopes every lookup below.
        View tab = main.getSupportFragmentManager().findFragmentByTag("main_tab_1").getView();
        assertErrorShown(tab, R.string.msg_error_no_connection);

        setOnline(true);
        tab.findViewById(R.id.imgError).performClick();
        TextView songTitle = tab.findViewById(R.id.rankSong).findViewById(R.id.tvTitle);
        waitFor(() -> songTitle.getText().toString().equals("Neon Dubstep Vol. 2"));

        // A pull while the service fails hides scrView and offers try-again.
        web.setOffline(true);
        pull(tab.findViewById(R.id.swipeContainer));
        waitFor(() -> findText(main.getWindow().getDecorView(), main.getString(R.string.lbl_btn_try_again)) != null);
        assertEquals(View.GONE, tab.findViewById(R.id.scrView).getVisibility());
        web.setOffline(false);
        findText(main.getWindow().getDecorView(), main.getString(R.string.lbl_btn_try_again)).performClick();
        waitFor(() -> tab.findViewById(R.id.scrView).getVisibility() == View.VISIBLE);

        // A pull while the service answers nothing shows the empty-result panel and hides scrView.
        web.clear();
        pull(tab.findViewById(R.id.swipeContainer));
        waitFor(() -> tab.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        assertErrorShown(tab, R.string.msg_empty_result);
        assertEquals(View.GONE, tab.findViewById(R.id.scrView).getVisibility());
    }

    /** Receives what the screens post to the player. */
    public static class Catcher {
        /**
         * Posts in arrival order, so index 0 is the first tap's state.
         */
        final List<PlayerState> states = new ArrayList<>();

        @Subscribe
        public void onPlayerState(PlayerState state) {
            // With @Subscribe's default posting thread mode this runs on the poster's thread, so
            // states is filled before performClick returns.
            states.add(state);
        }
    }

    private static void assertPlays(PlayerState state, String current, String... queue) {
        // Both kinds of tap must post CHOOSE_START_PLAY; the queue is compared by length and then
        // id by id, so its order matters.
        assertEquals(PlayerState.ControlAction.CHOOSE_START_PLAY, state.action);
        assertEquals(current, state.currentTrack.objectId);
        assertEquals(queue.length, state.queue.size());
        for (int i = 0; i < queue.length; i++) {
            Track track = state.queue.get(i);
            assertEquals(queue[i], track.objectId);
        }
    }

    private static void assertErrorShown(View root, int message) {
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutError).getVisibility());
        assertEquals(root.getContext().getString(message),
                ((TextView) root.findViewById(R.id.tvError)).getText().toString());
    }

    /** The user's pull: what SwipeRefreshLayout does once the pull is released (it must be enabled). */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // A disabled SwipeRefreshLayout would ignore a real pull, so pull refuses to stand in for
        // one.
        assertTrue(swipe.isEnabled());
        // The refresh listener sits in the support library's private mListener field, read by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) shows the spinner without notifying the listener, which is why
        // onRefresh is then invoked by hand.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void layout(View view, int height) {
        // Width is fixed at 1080; callers pass 1920 when rows beyond the first few must be bound.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    private static View findText(View view, String text) {
        // A hidden view prunes its whole subtree, so text inside a hidden panel is never found;
        // the search is depth-first and returns the first match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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
}

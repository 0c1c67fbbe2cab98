/*
 * Checks the search screen: opening it from the first row of the Personal tab's menu, submitting
 * queries through the editor's search action, playing a result, clearing the field, the no-result
 * message, and paging results 30 then 10. openSearch builds SearchActivity, registers the test on
 * the default EventBus and fills the field and list fields, so it must run before submit or
 * layout. Player commands posted on the bus are gathered in commands.
 */
package com.gartadex.app.djmix.vip.search;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.fragments.search.SearchFragment;
import com.gartadex.app.djmix.vip.models.events.PlayerState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Search, opened from the Personal tab's menu. */
public class SearchTest extends AppTestBase {
    /**
     * Commands received by onEvent, in order; index 0 is the first command of the test.
     */
    private final List<PlayerState> commands = new ArrayList<>();
    private SearchActivity search;
    private EditText field;
    private RecyclerView list;

    @Subscribe
    public void onEvent(PlayerState command) {
        // No thread mode is given, so this runs on the thread that posted the command.
        commands.add(command);
    }

    @Test
    public void searchFromThePersonalMenuFindsPlaysClearsAndShowsNoResult() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        RecyclerView menu = main.getSupportFragmentManager().findFragmentByTag("main_tab_3").getView()
                .findViewById(R.id.recyclerview);
        layout(menu);
        // Row 0 of the Personal menu starts SearchActivity; the test then builds the activity from
        // the started intent, as the system would.
        menu.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        openSearch(next);
        SearchFragment fragment = (SearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.fragment);

        // An empty query starts no request: isLoading stays false and the list stays empty.
        submit("");
        assertFalse(fragment.isLoading);
        assertEquals(0, list.getAdapter().getItemCount());

        submit("dj basalt");
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        layout(list);
        assertEquals("Echo Viet Mix Vol. 2", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("DJ Basalt", ((TextView) list.getChildAt(0).findViewById(R.id.tvAuthor)).getText().toString());

        // A tap plays only the tapped result: the queue holds one track, not all six.
        list.getChildAt(0).performClick();
        assertEquals(PlayerState.ControlAction.CHOOSE_START_PLAY, commands.get(0).action);
        assertEquals("t009", commands.get(0).currentTrack.objectId);
        assertEquals(1, commands.get(0).queue.size());

        // The clear button empties the text field.
        search.findViewById(R.id.imgSearchRemoveText).performClick();
        assertEquals("", field.getText().toString());

        // A query with no matches shows the error layout with its message and leaves zero rows.
        submit("no such mix");
        waitFor(() -> search.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        assertEquals("Nothing here yet", ((TextView) search.findViewById(R.id.tvError)).getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void resultsPage30Then10AndANewQueryStartsAtTheFirstPage() throws Exception {
        openSearch(new Intent());
        submit("vol");
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        layout(list);
        // Scrolls 40px at a time and runs the main looper after each step, stopping when the
        // second page has been asked for or after 200 steps; 30 + 10 gives the 40 awaited next.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 30; i++) {
            list.scrollBy(0, 40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> list.getAdapter().getItemCount() == 40);
        // an empty search empties the shown list: scrolling it binds no old row
        layout(list);
        submit("");
        list.scrollBy(0, -400);
        assertEquals(0, list.getChildCount());

        // A new query starts again at the first page: its six matches replace the 40 rows instead
        // of being added after them.
        submit("dj basalt");
        waitFor(() -> list.getAdapter().getItemCount() == 6);
    }

    private void openSearch(Intent intent) {
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EventBus.getDefault().register(this);
        field = search.findViewById(R.id.edtSearch);
        list = search.findViewById(R.id.recyclerview);
    }

    /**
     * Sets the text, then fires IME_ACTION_SEARCH on the EditText, which reaches its editor-action
     * listener the way the keyboard's search key would.
     */
    private void submit(String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * A fixed 1080x1920 measure and layout so the RecyclerView binds rows before getChildAt reads
     * them.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}

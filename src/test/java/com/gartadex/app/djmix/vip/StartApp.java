/*
 * Runs the app's start-up as a demonstration and prints what appears. It prints the splash's next
 * screen, MainActivity's tab names and whether the mini player is visible, then the trend list's
 * row count and the texts of its laid-out rows. Each step uses the intent or view produced by the
 * step before it, and the main activity is torn down at the end.
 */
package com.gartadex.app.djmix.vip;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.SplashActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example, not a test (the README's start command runs it alone): SplashActivity opens as
 * the launcher intent opens it, the splash delay passes, and what opened is printed.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // One second of looper time lets the splash's delayed start fire; without it there would
        // be no started activity to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash opened: " + next.getComponent().getClassName());

        // Built from the splash's own intent, so MainActivity receives exactly what the splash
        // sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Puts a separator only between names, so three tabs print as "A, B, C".
            names.append(i == 0 ? "" : ", ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + names);
        View mini = main.findViewById(R.id.miniPlayer);
        System.out.println("Mini player on screen: " + (mini != null && mini.getVisibility() == View.VISIBLE));

        final RecyclerView list = main.findViewById(R.id.tabContainer).findViewById(R.id.recyclerview);
        // Rows come from the network, so the looper is pumped until the adapter reports at least
        // one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A RecyclerView creates child views only once it has been measured and laid out; 1080 by
        // 1920 px gives it a screen's worth of rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        System.out.println("Trend rows: " + list.getAdapter().getItemCount());
        // Only the rows that fit the layout exist as children, so fewer rows may print than the
        // count above.
        for (int i = 0; i < list.getChildCount(); i++) {
            printTexts(list.getChildAt(i));
        }
        controller.pause().stop().destroy();
    }

    /**
     * Prints the text of every TextView depth-first, indented by two spaces; other leaf views
     * print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

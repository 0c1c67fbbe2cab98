/*
 * Checks that removing ads depends only on the billing service's current purchase report, and that
 * ads are requested until that report turns them off. Each test resets the billing service to
 * report no purchase. Screens are opened by clicking through MainActivity's tabs and reading the
 * intent each click started. Ad requests and analytics calls are detected by searching
 * Robolectric's captured log for the ad views' tags, and lists are laid out at 1080 by 1920 so
 * rows exist to click.
 */
package com.gartadex.app.djmix.vip.ads;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.noads.NoAdsActivity;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.models.events.PlaybackCommand;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remove ads, ads, and crash reporting and analytics. */
public class AdsTest extends AppTestBase {

    /**
     * These are the log tags the ad views write under; asked and logged match them exactly.
     */
    private static final String BANNER = "AdView(stand-in)";
    private static final String NATIVE = "NativeExpressAdView(stand-in)";
    private static final String INTERSTITIAL = "InterstitialAd(stand-in)";

    @Before
    public void storeSellsNothing() {
        // Without this, a purchase set by an earlier test would still be reported.
        IInAppBillingService.reset();
    }

    @Test
    public void unpaidStaysUnpaidAndAReportedPurchaseRemovesAds() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View removeAds = tab(main.get(), 3).getView().findViewById(R.id.removeAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        NoAdsActivity noAds = openNoAds(main.get());
        assertEquals(noAds.getString(R.string.msg_no_ads_active), text(noAds, R.id.tvNoAdsStatus));
        Button buy = noAds.findViewById(R.id.btnRemoveAds);
        assertEquals("Remove ads ($0.99)", buy.getText().toString());
        // With nothing sold the purchase fails, so the toast shows the failure text and the flag
        // stays off.
        buy.performClick();
        assertEquals(noAds.getString(R.string.msg_no_ads_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsManager.checkRemoveAds());
        assertEquals(View.VISIBLE, buy.getVisibility());

        IInAppBillingService.setPurchased(NoAdsActivity.SKU_REMOVE_ADS);
        // Reopening the screen is what reads the store's report again and stores the flag.
        noAds = openNoAds(main.get());
        assertTrue(PrefsManager.checkRemoveAds());
        assertEquals(noAds.getString(R.string.msg_no_ads_removed), text(noAds, R.id.tvNoAdsStatus));
        assertEquals(View.GONE, noAds.findViewById(R.id.btnRemoveAds).getVisibility());
        // Pausing and resuming makes MainActivity's personal tab read the flag again and hide its
        // button.
        main.pause().resume();
        assertEquals(View.GONE, removeAds.getVisibility());
    }

    @Test
    public void onlyTheStoresReportOfTheRemoveAdsItemCounts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // another item bought: ads stay
        IInAppBillingService.setPurchased("some_other_item");
        openNoAds(main);
        assertFalse(PrefsManager.checkRemoveAds());
        // a purchase the store stops reporting (refunded) turns ads back on when the screen asks
        IInAppBillingService.setPurchased(NoAdsActivity.SKU_REMOVE_ADS);
        openNoAds(main);
        assertTrue(PrefsManager.checkRemoveAds());
        IInAppBillingService.reset();
        NoAdsActivity noAds = openNoAds(main);
        assertFalse(PrefsManager.checkRemoveAds());
        assertEquals(View.VISIBLE, noAds.findViewById(R.id.btnRemoveAds).getVisibility());
    }

    @Test
    public void noAdIsAskedForOnceAdsAreRemoved() throws Exception {
        Robolectric.buildService(PlayMusicService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, 1);
        RankDetailActivity detail = openTrendPlaylistAndPlay(main);
        // Each ad kind is checked on a specific view id, except the interstitial, which has no
        // view, so 0 accepts any.
        assertTrue(asked(BANNER, R.id.adView1));  // trend and charts banners
        assertTrue(asked(NATIVE, R.id.adViewNative1));
        assertTrue(asked(BANNER, R.id.adView));   // the playlist's banner row
        assertTrue(asked(INTERSTITIAL, 0));
        // Row 0 of the playlist list is its banner row.
        View bannerRow = ((RecyclerView) detail.findViewById(R.id.recyclerview)).getChildAt(0);
        assertEquals(View.VISIBLE, bannerRow.getVisibility());

        IInAppBillingService.setPurchased(NoAdsActivity.SKU_REMOVE_ADS);
        openNoAds(main);
        assertTrue(PrefsManager.checkRemoveAds());
        // Clearing the log and building a new MainActivity means only requests made after the
        // removal count.
        ShadowLog.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, 1);
        detail = openTrendPlaylistAndPlay(main);
        assertFalse(asked(BANNER, 0));
        assertFalse(asked(NATIVE, 0));
        assertFalse(asked(INTERSTITIAL, 0));
        bannerRow = ((RecyclerView) detail.findViewById(R.id.recyclerview)).getChildAt(0);
        assertEquals(View.GONE, bannerRow.getVisibility());
    }

    @Test
    public void crashReportingAndAnalyticsRunThroughTheirStandInsAndAreLogged() throws Exception {
        assertTrue(logged("Fabric(stand-in)", "with com.crashlytics.sdk.android:crashlytics"));
        Robolectric.buildService(PlayMusicService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTrendPlaylistAndPlay(main);
        // Clicking the mini player opens PlayerActivity, where the share menu item triggers the
        // logShare call.
        main.getSupportFragmentManager().findFragmentById(R.id.miniPlayer).getView().performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        shadowOf(player).clickMenuItem(R.id.action_share);
        assertTrue(logged("Answers(stand-in)", "logShare"));
    }

    private static Fragment tab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab fragments are tagged by position, for example "main_tab_3" for the personal tab. The
        // idle before this lets the tab switch commit the fragment.
        return main.getSupportFragmentManager().findFragmentByTag("main_tab_" + position);
    }

    /** Personal tab, remove-ads button. */
    private static NoAdsActivity openNoAds(MainActivity main) {
        tab(main, 3).getView().findViewById(R.id.removeAds).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NoAdsActivity.class.getName(), next.getComponent().getClassName());
        // A new NoAdsActivity is built for each call, so it asks the billing service afresh every
        // time.
        return Robolectric.buildActivity(NoAdsActivity.class, next).setup().get();
    }

    /** Trend tab, first playlist, the play-all button. */
    private static RankDetailActivity openTrendPlaylistAndPlay(MainActivity main) throws Exception {
        final RecyclerView trend = tab(main, 0).getView().findViewById(R.id.recyclerview);
        // Trend rows come over the network, so the looper is pumped until some exist. The list is
        // then laid out so that child 0 is a real view.
        waitFor(() -> trend.getAdapter().getItemCount() > 0);
        layout(trend);
        trend.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The click on the first trend row started RankDetailActivity, which is built here from
        // that intent.
        RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class, next).setup().get();
        final RecyclerView list = detail.findViewById(R.id.recyclerview);
        // More than one item is awaited because the first row is the banner row and at least one
        // track must follow it.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        layout(list);
        detail.findViewById(R.id.fab).performClick();
        // Playback counts as started once a PlaybackCommand has been posted as a sticky event.
        waitFor(() -> EventBus.getDefault().getStickyEvent(PlaybackCommand.class) != null);
        return detail;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Whether an ad stand-in logged a request (on the view viewId, or on any when 0). */
    private static boolean asked(String tag, int viewId) {
        // The loadAd check and the view-id check search the log separately, so they may match
        // different entries. The id must be followed by ":" or a space, so that id 12 does not
        // match a log line for 123.
        return logged(tag, "loadAd") && (viewId == 0 || logged(tag, " on view " + viewId + ":")
                || logged(tag, " on view " + viewId + " "));
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The tag must match exactly, while the message only has to contain the text.
            if (tag.equals(item.tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

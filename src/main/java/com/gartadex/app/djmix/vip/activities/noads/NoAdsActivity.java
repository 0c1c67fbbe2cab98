/*
 * Runs the remove-ads purchase through IabHelper and stores the outcome in PrefsManager. onCreate
 * shows the stored state at once, then starts billing setup. Only a successful setup registers for
 * the store's purchase-change broadcast and runs the first queryInventory, which resets the flag
 * and puts the price on the button. A button tap starts the purchase flow, whose answer comes back
 * through onActivityResult to IabHelper and then to the purchase listener. Every path ends in
 * showState, and onDestroy releases the receiver and the helper.
 */
package com.gartadex.app.djmix.vip.activities.noads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.utils.iap.IabBroadcastReceiver;
import com.gartadex.app.djmix.vip.utils.iap.IabException;
import com.gartadex.app.djmix.vip.utils.iap.IabHelper;
import com.gartadex.app.djmix.vip.utils.iap.IabResult;
import com.gartadex.app.djmix.vip.utils.iap.Inventory;
import com.gartadex.app.djmix.vip.utils.iap.Purchase;
import com.gartadex.app.djmix.vip.utils.iap.SkuDetails;

import java.util.Collections;

/**
 * Remove-ads screen. It shows whether ads are removed and offers the remove-ads product. The
 * flag behind PrefsManager.checkRemoveAds() follows what the store reports: the product owned
 * (on opening, or when the store says purchases changed) or a purchase the store confirms.
 */
public class NoAdsActivity extends BaseActivity {

    /** The store's product id of the remove-ads purchase. */
    public static final String SKU_REMOVE_ADS = "remove_ads";

    /** Request code of the store's purchase screen. */
    private static final int RC_REQUEST = 10001;

    /** Sent by the store when the user's purchases change outside this screen. */
    private static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    /** A purchase the store reports as bought (not cancelled or refunded). */
    private static final int PURCHASE_STATE_PURCHASED = 0;

    /**
     * Null before onCreate builds it and again after onDestroy. queryInventory, buyRemoveAds and
     * onActivityResult check for null before using it.
     */
    private IabHelper iabHelper;
    /**
     * Set only once setup succeeds, so onDestroy unregisters it only when it was registered.
     */
    private IabBroadcastReceiver purchasesReceiver;

    private TextView statusText;
    private Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithBackToolbar(R.layout.activity_no_ads, R.string.title_activity_no_ads);

        statusText = (TextView) findViewById(R.id.tvNoAdsStatus);
        buyButton = (Button) findViewById(R.id.btnRemoveAds);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyRemoveAds();
            }
        });
        // The stored flag fills the screen before the store answers, and also when billing never
        // sets up.
        showState();

        iabHelper = new IabHelper(this);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // After a failed setup no receiver is registered and no inventory is read, so the
                // stored flag and the screen stay as they were.
                if (result.isFailure()) {
                    AppUtils.showToast(NoAdsActivity.this, R.string.msg_no_ads_billing_unavailable);
                    return;
                }
                purchasesReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
                    @Override
                    public void receivedBroadcast() {
                        // A purchase change made elsewhere reads the whole inventory again, which
                        // can also turn the flag off.
                        queryInventory();
                    }
                });
                IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
                // From Android 13 a receiver registered at run time must say whether other apps
                // may reach it; this broadcast comes from the store app.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(purchasesReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(purchasesReceiver, filter);
                }
                queryInventory();
            }
        });
    }

    /**
     * Reads the owned products from the store. The remove-ads flag is set to whether the store
     * lists the product as bought; the buy button shows the store's price.
     */
    private void queryInventory() {
        if (iabHelper == null) return;
        try {
            // Passing true asks for product details as well as owned purchases, limited to the one
            // product. getSkuDetails below depends on those details.
            Inventory inventory = iabHelper.queryInventory(true, Collections.singletonList(SKU_REMOVE_ADS));
            Purchase purchase = inventory.getPurchase(SKU_REMOVE_ADS);
            // The flag is overwritten, not only set. A product the store does not list, or one in
            // a state other than bought, turns ads back on.
            PrefsManager.setRemoveAds(purchase != null && purchase.getPurchaseState() == PURCHASE_STATE_PURCHASED);

            SkuDetails details = inventory.getSkuDetails(SKU_REMOVE_ADS);
            // Without details or a price, the button keeps the text from its layout.
            if (details != null && !TextUtils.isEmpty(details.getPrice())) {
                buyButton.setText(getString(R.string.lbl_btn_remove_ads_price, details.getPrice()));
            }
        } catch (IabException e) {
            // After a failed query the flag keeps its previous value; showState still runs below.
            AppUtils.showToast(this, R.string.msg_no_ads_billing_unavailable);
        }
        showState();
    }

    private void buyRemoveAds() {
        if (iabHelper == null) return;
        // onActivityResult passes RC_REQUEST back to handleActivityResult, which lets the helper
        // match the store's answer to this flow.
        iabHelper.launchPurchaseFlow(this, SKU_REMOVE_ADS, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // All four checks must hold before the flag is set. A cancel, another product or a
                // purchase not in the bought state shows the failure toast and leaves the flag
                // unchanged.
                if (result.isSuccess() && info != null && SKU_REMOVE_ADS.equals(info.getSku())
                        && info.getPurchaseState() == PURCHASE_STATE_PURCHASED) {
                    PrefsManager.setRemoveAds(true);
                    AppUtils.showToast(NoAdsActivity.this, R.string.msg_no_ads_purchase_success);
                } else {
                    AppUtils.showToast(NoAdsActivity.this, R.string.msg_no_ads_purchase_failed);
                }
                showState();
            }
        });
    }

    /** Status text, and the buy button only while ads are on. */
    private void showState() {
        if (PrefsManager.checkRemoveAds()) {
            statusText.setText(R.string.msg_no_ads_removed);
            buyButton.setVisibility(View.GONE);
        } else {
            statusText.setText(R.string.msg_no_ads_active);
            buyButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper consumes the results of its own purchase flow. Other results, or every result
        // once the helper is gone, go to the normal handling.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Both the receiver and the helper are set to null after release, so a later call sees the
        // null helper and returns.
        if (purchasesReceiver != null) {
            unregisterReceiver(purchasesReceiver);
            purchasesReceiver = null;
        }
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        super.onDestroy();
    }
}

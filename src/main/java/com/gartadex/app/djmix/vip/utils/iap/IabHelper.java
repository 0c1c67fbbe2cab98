/*
 * Wraps the store's in-app billing service for one-time products. The call order is startSetup,
 * then queryInventory or launchPurchaseFlow, then handleActivityResult from the activity's result
 * callback, and finally dispose. setupDone gates every call, and the pending requestCode and
 * purchaseListener tie a started purchase to the activity result that completes it, so only one
 * purchase flow is pending at a time. Store codes (0 and up) and the helper's own negative codes
 * share one int space in IabResult and IabException. All remote calls run on the caller's thread.
 */
package com.gartadex.app.djmix.vip.utils.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3) for one-time ("inapp") products:
 * setup, the owned purchases and product details as an Inventory, and the purchase flow. Call
 * startSetup first and dispose when done.
 */
public class IabHelper {

    /**
     * The store's success code. The store's error codes are positive, so they never collide with
     * the negative IABHELPER codes below.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // Errors raised by this helper rather than by the store
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_NOT_SET_UP = -1010;

    /**
     * The only product type this helper requests. It is passed to every call and to every Purchase
     * and SkuDetails it builds.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the store's answers
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Bundle keys must match the store's names exactly, or lookups find nothing.
     */
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Sent with every service call.
     */
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** info is the new purchase when result is a success, else null. */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The package name is taken from the application context once and identifies the app on every
     * request.
     */
    private final String packageName;
    private IInAppBillingService service;
    /**
     * Set only by a successful startSetup and cleared by dispose.
     */
    private boolean setupDone = false;

    // The purchase flow waiting for its activity result
    private int requestCode;
    /**
     * Non-null while a purchase screen is open. It is cleared when handleActivityResult claims the
     * result, on a send failure and on dispose.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        packageName = context.getApplicationContext().getPackageName();
    }

    /**
     * Connects to the billing service and checks that it sells in-app products to this app. The
     * listener hears the outcome; the other calls need a successful setup.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // Setup is synchronous, so the listener has heard the outcome before startSetup returns.
        service = IInAppBillingService.getInstance();
        try {
            // A non-OK answer means this app cannot sell one-time products, and setupDone stays
            // false.
            int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                return;
            }
        } catch (RemoteException e) {
            listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
            return;
        }
        // Only reached when the store answered OK.
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Asks the store for the products this user owns and, when querySkuDetails is set, for the
     * details of those products and of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // The method answers directly rather than through a listener, so a missing setup is
        // reported by throwing.
        if (!setupDone) {
            throw new IabException(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
        }
        try {
            Inventory inventory = new Inventory();
            // Purchases are queried first because querySkuDetails builds its list from the skus
            // now held in inventory.
            int response = queryPurchases(inventory);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                response = querySkuDetails(inventory, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            return inventory;
        } catch (RemoteException e) {
            // Remote failures and unparseable JSON are both turned into IabException with helper
            // codes, so callers catch only one exception type.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /** Adds the owned products, page by page, and returns the store's response code. */
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // All three lists are required, and a page without any one of them fails the whole
            // query.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are matched by index.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // Purchase parses the JSON here. A JSONException propagates to queryInventory,
                // which reports it as IABHELPER_BAD_RESPONSE.
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the details of the owned products and of moreSkus; returns the store's response code. */
    private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned skus come first, then the moreSkus not yet listed, so owned [a] with moreSkus [a,
        // b] gives [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus(ITEM_TYPE_INAPP));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // An empty list makes no request and counts as success.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
        Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
        // Without a details list, the store's error code is returned, or IABHELPER_BAD_RESPONSE if
        // the code still says OK.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCode(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the store to sell sku. When the store offers its purchase screen, that screen is started
     * for requestCode and the outcome arrives through handleActivityResult; a refusal (for example
     * the user cancelled, or nothing was paid) is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!setupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."), null);
            return;
        }
        try {
            // The empty string is the developer payload sent with the purchase.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen starts, so handleActivityResult can match the result. A
            // second call overwrites an earlier pending flow.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // A blank fill-in Intent with all flag masks at zero starts the store's screen
            // unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener stored just above, so a stray later result with this requestCode
            // is not routed to it.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * The activity hands its results here. Returns true when the result belongs to the running
     * purchase flow (its listener then hears the outcome), false otherwise.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests are left to the activity.
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Clearing the listener before calling it lets the listener start a new purchase flow
        // without that new flow being wiped.
        purchaseListener = null;

        // Cancellation is checked before data, so a cancel that carries no data still reports
        // IABHELPER_USER_CANCELLED.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        // Missing extras give a null bundle, which getResponseCode reads as OK.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both the activity result and the store's code to be OK.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData."), null);
                return true;
            }
            try {
                // A null signature is passed on unchanged. Only unparseable data fails here.
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen finished normally, but the store reported an error code.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            // Any other activity result code, neither OK nor cancelled, lands here.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Lets go of the service; the helper cannot be used afterwards. */
    public void dispose() {
        // Afterwards queryInventory throws IABHELPER_NOT_SET_UP, launchPurchaseFlow reports it,
        // and handleActivityResult returns false until startSetup runs again.
        setupDone = false;
        service = null;
        purchaseListener = null;
    }

    /** The store's RESPONSE_CODE, an Integer or a Long; a missing code means OK. */
    private int getResponseCode(Bundle bundle) {
        // A null bundle is treated like one with no code.
        Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // A Long is narrowed to int.
            return (int) ((Long) code).longValue();
        }
        // A code of any other type counts as a malformed answer.
        return IABHELPER_BAD_RESPONSE;
    }
}

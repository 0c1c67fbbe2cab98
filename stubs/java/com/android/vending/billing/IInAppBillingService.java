// Stand-in for the Play Store in-app billing service com.android.vending.billing.IInAppBillingService
// (not the real AIDL interface or store): a plain class the app gets through getInstance().
// The stand-in store answers unpaid: getBuyIntent reports the user cancelled (RESPONSE_CODE 1, no
// BUY_INTENT), and getPurchases lists only the skus a test handed to setPurchased. The methods keep the
// real interface's "throws RemoteException" so callers written for the real service compile unchanged.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IInAppBillingService {

    private static final String TAG = "IInAppBillingService(stand-in)";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // the stand-in store's price list: every in-app product it is asked about costs this much
    private static final String PRICE = "$0.99";
    private static final long PRICE_AMOUNT_MICROS = 990000L;
    private static final String PRICE_CURRENCY_CODE = "USD";

    private static IInAppBillingService instance;

    /** sku -> purchase time, for the skus a test declared purchased (in order). */
    private static final Map<String, Long> purchased = new LinkedHashMap<String, Long>();

    private IInAppBillingService() {
    }

    public static synchronized IInAppBillingService getInstance() {
        if (instance == null) {
            instance = new IInAppBillingService();
        }
        return instance;
    }

    /** Test hook only: from now on getPurchases reports sku as bought (in-app, purchased, not consumed). */
    public static synchronized void setPurchased(String sku) {
        if (!purchased.containsKey(sku)) {
            purchased.put(sku, System.currentTimeMillis());
        }
    }

    /** Test hook only: forgets every purchase handed to setPurchased. */
    public static synchronized void reset() {
        purchased.clear();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        Log.d(TAG, "isBillingSupported api " + apiVersion + " " + type + " for " + packageName);
        // Every api version and type is answered as supported, whereas the Play billing service
        // answers other response codes for versions or types it does not support.
        return BILLING_RESPONSE_RESULT_OK;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList(ITEM_ID_LIST) : null;
        if (skus != null) {
            // Every sku asked about is described, while the Play service leaves out products it
            // does not know; here title and description just repeat the sku.
            for (String sku : skus) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("productId", sku);
                    item.put("type", type);
                    item.put("price", PRICE);
                    item.put("price_amount_micros", PRICE_AMOUNT_MICROS);
                    item.put("price_currency_code", PRICE_CURRENCY_CODE);
                    item.put("title", sku);
                    item.put("description", sku);
                    details.add(item.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "cannot describe " + sku, e);
                }
            }
        }
        Log.d(TAG, "getSkuDetails " + skus + " for " + packageName + ": " + details);
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(DETAILS_LIST, details);
        return result;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException {
        Log.i(TAG, "getBuyIntent " + sku + " (" + type + ") for " + packageName + ": the stand-in store does not sell,"
                + " answered as cancelled by the user");
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        return result;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Only the inapp type lists anything, all in one answer: continuationToken is ignored, no
        // continuation token is returned, and each signature is an empty string where the Play
        // service signs each purchase's data.
        if (ITEM_TYPE_INAPP.equals(type)) {
            synchronized (IInAppBillingService.class) {
                for (Map.Entry<String, Long> entry : purchased.entrySet()) {
                    String sku = entry.getKey();
                    long time = entry.getValue();
                    try {
                        JSONObject purchase = new JSONObject();
                        purchase.put("orderId", "STANDIN." + sku + "." + time);
                        purchase.put("packageName", packageName);
                        purchase.put("productId", sku);
                        purchase.put("purchaseTime", time);
                        purchase.put("purchaseState", 0);
                        purchase.put("purchaseToken", "standin-token-" + sku + "-" + time);
                        purchase.put("developerPayload", "");
                        items.add(sku);
                        data.add(purchase.toString());
                        signatures.add("");
                    } catch (JSONException e) {
                        Log.e(TAG, "cannot describe the purchase of " + sku, e);
                    }
                }
            }
        }
        Log.d(TAG, "getPurchases " + type + " for " + packageName + ": " + items);
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, items);
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }
}

// Stand-in for the Google Play Store's in-app billing service (the one bound through
// "com.android.vending.billing.InAppBillingService.BIND"), which no registry serves.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A store that answers unpaid: billing is supported (API version 3, type "inapp"), its catalogue
 * holds the ads_removal product with its price, and nothing is owned. The stand-in has no
 * purchase screen, so getBuyIntent never starts a purchase; a purchase exists only when a test
 * records one with recordPurchase.
 */
public class BillingServiceStandIn extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ADS_REMOVAL_SKU = "ads_removal";
    private static final String ADS_REMOVAL_PRICE = "$0.99";
    private static final long ADS_REMOVAL_PRICE_MICROS = 990000L;

    /** Owned purchases: sku to its purchase data (JSON), in purchase order. */
    private static final Map<String, String> purchases = new LinkedHashMap<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            if (ITEM_TYPE_INAPP.equals(type) && skus.contains(ADS_REMOVAL_SKU)) {
                try {
                    details.add(new JSONObject()
                            .put("productId", ADS_REMOVAL_SKU)
                            .put("type", ITEM_TYPE_INAPP)
                            .put("price", ADS_REMOVAL_PRICE)
                            .put("price_amount_micros", ADS_REMOVAL_PRICE_MICROS)
                            .put("price_currency_code", "USD")
                            .put("title", "Remove ads")
                            .put("description", "Removes the ads from the app")
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            synchronized (purchases) {
                // Unlike the Play Store, which answers with a BUY_INTENT that starts the purchase,
                // this never returns one: an item not owned gives ITEM_UNAVAILABLE.
                result.putInt("RESPONSE_CODE", purchases.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            if (ITEM_TYPE_INAPP.equals(type)) {
                synchronized (purchases) {
                    skus.addAll(purchases.keySet());
                    data.addAll(purchases.values());
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            // The Play Store also returns INAPP_DATA_SIGNATURE_LIST, with a signature per
            // purchase; this stub sends none.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (purchases) {
                for (Map.Entry<String, String> purchase : purchases.entrySet()) {
                    try {
                        if (new JSONObject(purchase.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                            purchases.remove(purchase.getKey());
                            return RESULT_OK;
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Test hook: records that the user bought sku. Returns the purchase data (JSON with productId
     * and purchaseToken), as the store hands it back in INAPP_PURCHASE_DATA.
     */
    public static String recordPurchase(String sku) {
        try {
            String purchaseData = new JSONObject()
                    .put("orderId", UUID.randomUUID().toString())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
            synchronized (purchases) {
                purchases.put(sku, purchaseData);
            }
            return purchaseData;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: forgets every recorded purchase. */
    public static void clearPurchases() {
        synchronized (purchases) {
            purchases.clear();
        }
    }
}

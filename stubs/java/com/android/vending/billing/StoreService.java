package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store app's billing service (a billing service is not rebuilt here). It says
 * that billing is supported, that nothing is owned and that no purchase was made, unless a test
 * marks items owned with markOwned; nothing else sets that.
 */
public class StoreService extends Service {
    private static Set<String> owned = new HashSet<>();

    /** For tests only: the skus the store reports as owned from now on (none clears them). */
    public static void markOwned(String... skus) {
        owned = new HashSet<>(Arrays.asList(skus));
    }

    private static String purchaseData(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":0}";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Bundle bundle = new Bundle();
                // The real billing service answers getBuyIntent for an item already owned with
                // response code 7. This stub instead gives a successful buy intent carrying the
                // purchase.
                if (!owned.contains(sku)) {
                    // 1: the user did not buy.
                    bundle.putInt("RESPONSE_CODE", 1);
                    return bundle;
                }
                Intent result = new Intent();
                result.putExtra("RESPONSE_CODE", 0);
                result.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku));
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreService.this, 0, result, 0));
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                for (String sku : owned) {
                    items.add(sku);
                    data.add(purchaseData(sku));
                }
                // Unlike the real service, no INAPP_DATA_SIGNATURE_LIST is put, and each data
                // entry holds only productId and purchaseState.
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                return bundle;
            }
        };
    }
}

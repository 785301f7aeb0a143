// Stand-in for the Play Billing client: connects at once and answers unpaid; only a test's own addPurchase call gives a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** The purchases of each application, set only by a test's call. */
    private static final WeakHashMap<Context, List<Purchase>> purchases = new WeakHashMap<>();

    private final Context app;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context app, PurchasesUpdatedListener listener) {
        this.app = app;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static final class Builder {

        private final Context app;
        private PurchasesUpdatedListener listener;

        private Builder(Context app) {
            this.app = app;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(app, listener);
        }
    }

    /** For tests only: the app's user owns this (in-app) purchase from now on. */
    public static void addPurchase(Context context, Purchase purchase) {
        synchronized (purchases) {
            List<Purchase> owned = purchases.get(context.getApplicationContext());
            if (owned == null) {
                owned = new ArrayList<>();
                purchases.put(context.getApplicationContext(), owned);
            }
            owned.add(purchase);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds here, and onBillingServiceDisconnected is never called, unlike the
        // Play Billing client.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    /**
     * Every feature is reported supported here, unlike the Play Billing client, which answers per
     * feature.
     */
    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    /** The purchase flow: the user pays nothing here, so it ends with no purchase. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i("BillingClient", "Purchase flow for " + params.sku + " ended with no purchase");
        mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    /** The purchases owned; all purchases here are in-app ones. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (purchases) {
            if (SkuType.INAPP.equals(skuType) && purchases.get(app) != null) {
                owned.addAll(purchases.get(app));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }
}

// Stand-in for the Play Billing library's BillingClient, with only the members LicenseManager calls.
// There is no store here: the client connects, holds no purchases, and a purchase flow ends without a
// purchase (USER_CANCELED). Only a test's own call to setTestPurchases gives it purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
        int SERVICE_DISCONNECTED = -1;
    }

    /**
     * Static and shared by every client in the process, filled only by setTestPurchases, where the
     * real client reads the store's purchases.
     */
    private static final List<Purchase> inappPurchases = new ArrayList<>();
    private static final List<Purchase> subsPurchases = new ArrayList<>();

    /** Test hook: the purchases the "store" holds for skuType (INAPP or SUBS); null clears them. */
    public static void setTestPurchases(String skuType, List<Purchase> purchases) {
        List<Purchase> list = SkuType.SUBS.equals(skuType) ? subsPurchases : inappPurchases;
        synchronized (BillingClient.class) {
            list.clear();
            if (purchases != null) list.addAll(purchases);
        }
    }

    /**
     * The context is ignored; the real builder needs it to reach the billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports OK, posted to the main thread; the real client binds to the Play Store
     * service and may report an error code or a later disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(null);
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(SkuType.SUBS.equals(skuType) ? subsPurchases : inappPurchases));
        }
    }

    /** Nothing can be bought here: the flow ends as if the user had cancelled it. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int response = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            if (removeByToken(inappPurchases, purchaseToken) || removeByToken(subsPurchases, purchaseToken))
                response = BillingResponse.OK;
        }
        final int result = ready ? response : BillingResponse.SERVICE_DISCONNECTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, purchaseToken);
            }
        });
    }

    private static boolean removeByToken(List<Purchase> list, String token) {
        for (Iterator<Purchase> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(token)) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}

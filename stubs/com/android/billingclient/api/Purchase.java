// Stand-in for the Play Billing library's Purchase (and its PurchasesResult), with only the members
// LicenseManager calls. Made only by tests, for BillingClient.setTestPurchases.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String purchaseToken;

    /**
     * The real Purchase is built from the store's JSON and its signature, not from four strings.
     */
    public Purchase(String orderId, String packageName, String sku, String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** A new, changeable list, or null when the client was not connected. */
        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}

// Stand-in for the Play Billing library's BillingClientStateListener, as LicenseManager implements it.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}

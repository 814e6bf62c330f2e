// Stand-in for the Play Billing library's ConsumeResponseListener, as LicenseManager implements it.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}

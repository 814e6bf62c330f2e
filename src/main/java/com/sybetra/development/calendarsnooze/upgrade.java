package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

/**
 * Shows the fixed prices for the device locale's currency and starts either purchase on tap.
 */
public class upgrade extends Activity {

    //             USD    EUR   JPY  GBP    AUD    CAD   CHF    SEK NZD   MXN    SGD   NOK   KRW  TRY  RUB INR  BRL  ZAR  HKD
    //             0      1     2    3      4      5     6      7   8     9      10    11    12   13   14  15   16   17   18
    private static final String[] currencyCodes = { "USD", "EUR", "JPY", "GBP", "AUD", "CAD", "CHF", "SEK", "NZD", "MXN", "SGD", "NOK", "KRW", "TRY", "RUB", "INR", "BRL", "ZAR", "HKD" };
    /**
     * The price arrays are indexed like currencyCodes; all three must keep the same order and
     * length.
     */
    private static final String[] subscriptionPrices = { "0.99", "0.80", "110", "0.69", "1.29", "1.19", "1.00", "8.00", "1.29", "18.00", "1.48", "8.00", "1100", "3.99", "59.00", "65.00", "3.29","11.99", "8.00"};
    private static final String[] singlePrices = { "4.95", "3.95", "520", "3.39", "6.49", "5.99", "4.70", "41", "6.49", "89.00", "6.48", "38", "5000", "19.99", "299", "320", "16.99", "58.99", "38.00" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout
        setContentView(R.layout.upgrade);

        // controls
        TextView single            = (TextView)findViewById(R.id.singlePrice);
        TextView sub               = (TextView)findViewById(R.id.subPrice);
        LinearLayout singlePurchase = (LinearLayout)findViewById(R.id.single_purchase);
        LinearLayout subscription   = (LinearLayout)findViewById(R.id.subscription);

        // set prices. Hardcoded
        Currency c = Currency.getInstance(Locale.getDefault());

        // find code in code lookup array
        int position = Arrays.asList(currencyCodes).indexOf(c.getCurrencyCode());
        // An unlisted currency leaves both price texts as the layout sets them. A listed one shows
        // its symbol directly followed by the price string.
        if (position >= 0) {
            // display symbol and price
            single.setText(c.getSymbol() + singlePrices[position]);
            sub.setText(c.getSymbol() + subscriptionPrices[position]);
        }

        // set handlers
        singlePurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // single purchase
                LicenseManager.purchaseProduct(upgrade.this, "pur_full");
            }
        });
        // Only the product id passed to LicenseManager.purchaseProduct differs between the two
        // handlers.
        subscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // subscription
                LicenseManager.purchaseProduct(upgrade.this, "sub_6m");
            }
        });

    }
}

/*
 * Tests the upgrade screen and LicenseManager against Robolectric's BillingClient. FlowRecorder
 * shadows launchBillingFlow to record each product id, then runs the unshadowed method.
 * LicenseManager stores the latest billing answer in the "lastResult" preference, while
 * checkPaidStatus still depends on the signature. restore() resets the default locale and the test
 * purchases after each test, because both are static.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.sybetra.development.calendarsnooze.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The upgrade screen and the licence/purchases in LicenseManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditionTest.FlowRecorder.class)
public class EditionTest {
    /** Notes the product of each purchase flow, then lets the billing stand-in run it. */
    @Implements(BillingClient.class)
    public static class FlowRecorder {
        /**
         * Static, so it gathers flows from every test in the class; only the upgrade test reads
         * it.
         */
        static final List<String> skus = new ArrayList<>();
        /**
         * The BillingClient instance being shadowed, supplied by Robolectric.
         */
        @RealObject
        BillingClient real;

        @Implementation
        protected int launchBillingFlow(Activity a, BillingFlowParams p) {
            // Reads the product id from the params' "sku" field by reflection.
            skus.add((String) ReflectionHelpers.getField(p, "sku"));
            // The @Direct reflector calls the original method, so the call does not come back into
            // this shadow.
            return reflector(Real.class, real).launchBillingFlow(a, p);
        }

        /**
         * Reflector view of BillingClient, through which the unshadowed launchBillingFlow is
         * reached.
         */
        @ForType(BillingClient.class)
        interface Real {
            @Direct
            int launchBillingFlow(Activity a, BillingFlowParams p);
        }
    }

    private final Locale locale = Locale.getDefault();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());

    @Before
    public void signed() {
        TestSupport.signApp();
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, null);
    }

    @Test
    public void upgradeShowsPricesAndStartsPurchases() {
        // The UK locale makes the prices format in pounds with a £ sign.
        Locale.setDefault(Locale.UK);
        upgrade u = Robolectric.buildActivity(upgrade.class, new Intent(TestSupport.app(), upgrade.class)).setup().get();
        TestSupport.draw(u.getWindow());
        assertEquals("£3.39", ((TextView) u.findViewById(R.id.singlePrice)).getText().toString());
        assertEquals("£0.69", ((TextView) u.findViewById(R.id.subPrice)).getText().toString());

        u.findViewById(R.id.single_purchase).performClick();
        idle();
        u.findViewById(R.id.subscription).performClick();
        idle();
        // The single purchase maps to "pur_full" and the subscription to "sub_6m", in click order.
        assertEquals(Arrays.asList("pur_full", "sub_6m"), FlowRecorder.skus);
        // the stand-in sells nothing: no failure, no restart, still the free edition
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 0 means the free edition.
        assertEquals(0, LicenseManager.checkPaidStatus(u));
    }

    @Test
    public void billingResultsAndClearingPurchases() {
        Activity a = Robolectric.buildActivity(upgrade.class, new Intent(TestSupport.app(), upgrade.class)).setup().get();
        // The refresh answers asynchronously, so idle() lets it finish before lastResult is read.
        LicenseManager.refreshPurchases(a);
        idle();
        // 0 records that billing reported no purchase.
        assertEquals(0, prefs.getInt("lastResult", -1));                  // billing says unpaid

        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, new ArrayList<>(Collections.singletonList(
                new Purchase("GPA.0000-0000-0000-00000", a.getPackageName(), "pur_full", "token1"))));
        LicenseManager.refreshPurchases(a);
        idle();
        // 2 records that billing reported the "pur_full" purchase.
        assertEquals(2, prefs.getInt("lastResult", -1));                  // billing says paid
        assertEquals(0, LicenseManager.checkPaidStatus(a));               // the signature check stays

        LicenseManager.confirmClearPurchases(a);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.sure), shadowOf(d).getTitle());
        // The confirm button starts disabled and is enabled only after 10 seconds of main-looper
        // time.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Advances the main looper's clock by 10 seconds, running the delayed step that enables
        // the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the purchases are cleared, a restart dialog follows.
        assertEquals(a.getString(R.string.restart), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        final List<Purchase> left = new ArrayList<>();
        LicenseManager.fetchPurchases(a, new LicenseManager.PurchaseListCallback() {
            @Override
            public void onPurchases(List<Purchase> purchases) {
                left.addAll(purchases);
                // A null is appended after the list, so an empty answer can be told from no answer
                // at all.
                left.add(null);
            }
        });
        idle();
        assertEquals(Collections.singletonList(null), left);               // answered, and empty
    }
}

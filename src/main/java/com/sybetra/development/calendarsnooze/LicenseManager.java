/*
 * Decides whether the app runs in paid mode and drives the billing-library flows for buying,
 * listing and consuming purchases. checkPaidStatus is the entry point. It accepts a stored order
 * code, then rejects builds that fail the runtime, signature or installer checks, and allows when
 * the key package is installed. Otherwise it starts an asynchronous purchase query and answers
 * from the cached default-preference values "lastResult", "lastChecked" and "failCount". Those
 * three values are shared state written by recordResult, recordFailure, resetCheckState and
 * keyResultReceiver, so a query's outcome only affects later calls. Every billing operation goes
 * through connectBilling, which builds a fresh client, runs its callback once when setup ends, and
 * then ends the connection.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class LicenseManager {
	private static final String[] signatureHashes = {
			"b3e742751b477c8687ba84e0281b284", "418eaeff8e5d9365fc23b3b947ed3e"
	};

	/**
	 * Order codes listed here match the accepted format but are refused by getStoredPurchaseCode;
	 * the comparison ignores case.
	 */
	private static final String[] validOrderIds = {
			"GPA.1234-5678-1234-56789",
			"GPA.1234-1234-1234-12345"
	};

	private static final String[] knownHashes = {
			"76cee571fdc2acfceef4d125d8eb944"
	};

	/**
	 * showFreeDialog calls exactly one of these, matching the button the user pressed.
	 */
	interface FreeDialogListener {
		public void onClose();

		public void onWatchAd();

		public void onUpgrade();
	}

	/**
	 * Receives the in-app list with subscriptions appended; fetchPurchases skips it when
	 * connecting or querying fails.
	 */
	interface PurchaseListCallback {
		public abstract void onPurchases(List<Purchase> purchases);
	}

	/**
	 * connectBilling calls onConnected only when setup reports OK and ends the client right after
	 * the callback returns.
	 */
	interface BillingCallback {
		public abstract void onConnected(Context context, BillingClient billingClient);

		public abstract void onFailed(Context context);
	}

	/**
	 * One-shot receiver paired with keyResultFilter: it unregisters itself on the first broadcast
	 * and, if a "result" extra is present, records an allow for today.
	 */
	private static BroadcastReceiver keyResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context contxt, Intent intent) {
			Editor prefs = PreferenceManager.getDefaultSharedPreferences(contxt).edit();

			int now = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

			try {
				// Unregistering before handling keeps the receiver one-shot; the
				// IllegalArgumentException covers a delivery after it was already removed.
				contxt.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				AppLog.debug("CalendarSnooze", "KeyResultReceiver already unregistered");
			}
			// Only the extra's presence is tested, not its value.
			if (intent.hasExtra("result")) {
				prefs.putInt("failCount", 0);
				prefs.putInt("lastChecked", now);
				prefs.putInt("lastResult", LICENSE_ALLOW);
				prefs.apply();
			}
		}

	};

	private static IntentFilter keyResultFilter = new IntentFilter("com.sybetra.development.calendarsnooze.key.result");

	/**
	 * Zeroing lastChecked guarantees it differs from any DAY_OF_YEAR (1 to 366), so
	 * checkPaidStatus cannot reuse a same-day cached result afterwards.
	 */
	private static void resetCheckState(Context contxt) {
		Editor prefs = PreferenceManager.getDefaultSharedPreferences(contxt).edit();
		prefs.putInt("lastResult", LICENSE_ALLOW);
		prefs.putInt("lastChecked", 0);
		prefs.putInt("failCount", 0);
		prefs.apply();
	}

	/**
	 * Stamping today's day of year lets checkPaidStatus reuse this result for the rest of the day;
	 * a success or deny also clears the fail count.
	 */
	private static void recordResult(Context contxt, int result) {
		Editor prefs = PreferenceManager.getDefaultSharedPreferences(contxt).edit();
		prefs.putInt("lastResult", result);
		prefs.putInt("lastChecked", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		prefs.putInt("failCount", 0);
		prefs.apply();
	}

	/**
	 * The fail count rises at most once per day, because a same-day failure only overwrites
	 * lastResult. Example: lastChecked 39 and count 2 become 40 and 3 on day 40, and a second
	 * failure that day leaves 3. A recordResult earlier the same day also stamps today, so a later
	 * failure that day is not counted.
	 */
	private static void recordFailure(Context contxt) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contxt);
		Editor prefsEdit = prefs.edit();

		prefsEdit.putInt("lastResult", LicenseManager.LICENSE_ERROR);
		int newDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		if (prefs.getInt("lastChecked", 0) != newDay) {
			prefsEdit.putInt("lastChecked", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
			// only one failure per day
			prefsEdit.putInt("failCount", prefs.getInt("failCount", 10) + 1);
		}
		prefsEdit.apply();
	}

	/**
	 * Returns the uppercased "PLocale" value only when it has the GPA form with digit groups of 4,
	 * 4, 4 and 5 and is not in validOrderIds; otherwise it returns null. Example:
	 * "gpa.1111-2222-3333-44444" yields "GPA.1111-2222-3333-44444", and "GPA.1234-5678-1234-56789"
	 * yields null.
	 */
	public static String getStoredPurchaseCode(SharedPreferences prefs) {
		if (prefs.contains("PLocale")) {
			String storedPurchaseCode = prefs.getString("PLocale", "").
					toUpperCase();
			if (storedPurchaseCode.matches("^GPA.\\d\\d\\d\\d-\\d\\d\\d\\d-\\d\\d\\d\\d-\\d\\d\\d\\d\\d$")) {
				boolean isValid = false;
				for (String validOrderId : validOrderIds) {
					if (validOrderId.equalsIgnoreCase(storedPurchaseCode)) {
						isValid = true;
						break;
					}
				}
				if (!isValid) {
					return storedPurchaseCode;
				}
			}
		}
		return null;
	}

	/**
	 * recordFailure stores LICENSE_ERROR, and checkPaidStatus maps a same-day error to
	 * LICENSE_ALLOW.
	 */
	private final static int LICENSE_ERROR = 3;
	private final static int LICENSE_ALLOW = 2;
	private final static int LICENSE_DENY = 0;
	private final static int LICENSE_UNKNOWN = 0;

	/**
	 * Set from the first context that reaches the fail-count branch and reused afterwards to start
	 * deniedDialog.
	 */
	private static Context appContext;

	/**
	 * Checks if the user has a purchase
	 *
	 * @param contxt the context to use to acquire information about components etc.
	 */
	public static int checkPaidStatus(Context contxt) {

		// The checks run in order and the first one that decides returns, so only LICENSE_ALLOW or
		// LICENSE_DENY ever reaches the caller.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contxt);

		boolean appIsPaid = false;
		// A stored order code returns before any of the build checks below run.
		if (getStoredPurchaseCode(prefs) != null) {
			return LICENSE_ALLOW;
		}

		// a SmaliHook class is only present in a patched build
		Boolean hasRuntime = false;
		try {
			// Any exception, including ClassNotFoundException when the class is absent, leaves
			// hasRuntime false.
			Class.forName("SmaliHook").getMethods().toString();
			AppLog.debug("paidmode", "shf");
			hasRuntime = true;
		} catch (Exception e) {

		}

		// signature check
		PackageManager pm = contxt.getPackageManager();
		try {
			// Only the first signing certificate is used. Its string hash is halved, offset by 48
			// and masked, and the result must equal one of the two accepted values; if package
			// info is missing, this check is skipped.
			int h1 = pm.getPackageInfo(contxt.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().hashCode(),
					h2 = (h1 / 2),
					h3 = (h2 + 48) & 0x6a955;
			boolean tmpCertCheck = (h3 != 395541 && h3 != 2113);
			if (hasRuntime | tmpCertCheck) return LICENSE_DENY;
		} catch (PackageManager.NameNotFoundException nameNotFound) {
		}

		// appIsPaid is still false here, so any install whose installer fails isInstalledFromStore
		// is denied before the key-package test.
		if (!appIsPaid && !isInstalledFromStore(contxt)) {
			return LICENSE_DENY;
		} else if (Statics.isPackageInstalled(contxt, "com.sybetra.development.calendarsnooze.key")) {
			// noUpdate true leaves the cached preferences untouched, but a found purchase can
			// still trigger the uninstall-key prompt.
			queryPurchases(contxt, true);
			return LICENSE_ALLOW;
		}

		// The query completes asynchronously, so its recorded result is read by the next call, not
		// by this one.
		refreshPurchases(contxt);

		// Missing keys are seeded with commit, which writes synchronously, before the reads below.
		if (!prefs.contains("failCount")) {
			prefs.edit().putInt("failCount", 0).commit();
		}
		if (!prefs.contains("lastChecked")) {
			prefs.edit().putInt("lastChecked", 0).commit();
		}
		if (!prefs.contains("lastResult")) {
			prefs.edit().putInt("lastResult", 0).commit();
		}

		// more than 10 fails?
		if (prefs.getInt("failCount", 0) > 10) {
			// Past 10 failures, deniedDialog starts in a new task from the application context,
			// whatever kind of context the caller passed.
			Intent dIntent = new Intent();
			AppLog.debug("paidMode", "failcount over 10 (" + prefs.getInt("failCount", 0) + ")");
			if (appContext == null) appContext = contxt;
			dIntent.setClass(appContext.getApplicationContext(), deniedDialog.class);
			dIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			appContext.startActivity(dIntent);
			return LICENSE_DENY;
		}

		int now = Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
				lastResult = LICENSE_DENY;

		// has the license been checked today?
		if (prefs.getInt("lastChecked", LICENSE_UNKNOWN) == now) {
			lastResult = prefs.getInt("lastResult", LICENSE_DENY);
			if (lastResult >= 0 && lastResult < 3) {
				return lastResult;
			} else if (lastResult == 3) return LICENSE_ALLOW;
		}

		return LICENSE_ALLOW;
	}

	public static void refreshPurchases(Context contxt) {
		// noUpdate false lets the query write its outcome to the cached preferences.
		queryPurchases(contxt, false);
	}

	public static void queryPurchases(Context context, final Boolean noUpdate) {
		// Subscriptions are scanned before in-app items. The first pur_full or sub_6m purchase for
		// this package records an allow and returns; with no match, a deny is recorded. onFailed
		// records a failure even when noUpdate is true.
		connectBilling(context, new BillingCallback() {
			@Override
			public void onConnected(Context context, BillingClient billingClient) {
				Purchase.PurchasesResult queryPurchaseResponse = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				Purchase.PurchasesResult querySubResponse = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

				if (queryPurchaseResponse != null && querySubResponse != null) {
					List<Purchase> purchases = new ArrayList<>();
					List<Purchase> inappList = queryPurchaseResponse.getPurchasesList();
					List<Purchase> subList = querySubResponse.getPurchasesList();
					if (subList != null) purchases.addAll(subList);
					if (inappList != null) purchases.addAll(inappList);
					for (Purchase purchase : purchases) {
						if (purchase.getPackageName().equals("com.sybetra.development.calendarsnooze")) {
							if (purchase.getSku().equals("pur_full")) {
								AppLog.debug("CalendarSnooze", "found full purchase with order id: " + purchase.getOrderId());
								if (!noUpdate) recordResult(context, LICENSE_ALLOW);
								// The uninstall-key prompt runs on every match, whether or not the
								// result was recorded.
								promptUninstallKey(context);
								return;
							} else if (purchase.getSku().equals("sub_6m")) {
								AppLog.debug("CalendarSnooze", "found purchase subscription with order id: " + purchase.getOrderId());
								if (!noUpdate) recordResult(context, LICENSE_ALLOW);
								promptUninstallKey(context);
								return;
							}
						}
					}
				} else {
					AppLog.debug("calendarSnooze", "purhaseresults are null");
					if (!noUpdate) recordFailure(context);
				}
				if (!noUpdate) recordResult(context, LICENSE_DENY);
			}

			@Override
			public void onFailed(Context context) {
				recordFailure(context);
			}
		});
	}

	/**
	 * The dialog appears only while the key package is installed; a BadTokenException, raised when
	 * the context has no usable window, ends the prompt silently.
	 */
	public static void promptUninstallKey(final Context contxt) {
		try {
			if (Statics.isPackageInstalled(contxt, "com.sybetra.development.calendarsnooze.key")) {
				new AlertDialog.Builder(contxt).
						setTitle(R.string.uninstallkey).
						setMessage(R.string.uninstallkeymsg).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								contxt.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.sybetra.development.calendarsnooze.key")));
							}
						}).
						show();
			}
		} catch (WindowManager.BadTokenException badTokenException) {
		}
	}

	/**
	 * Each button forwards to one listener method, so listener must be non-null.
	 */
	public static void showFreeDialog(final Context contxt, final FreeDialogListener listener) {
		new AlertDialog.Builder(contxt).
				setTitle(contxt.getString(R.string.info)).
				setMessage(R.string.freemessage).
				setNegativeButton(contxt.getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						listener.onClose();
					}
				}).
				setPositiveButton(contxt.getString(R.string.watchAd), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						listener.onWatchAd();
					}
				}).
				setNeutralButton(R.string.upgrade, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onUpgrade();
					}
				}).
				show();

	}

	public static void doNothing(Context context) {
	}

	/**
	 * The context is cast to Activity for launchBillingFlow, so a non-Activity context throws
	 * ClassCastException; the product is always requested as an in-app item.
	 */
	public static void purchaseProduct(final Context context, final String productId) {
		connectBilling(context, new BillingCallback() {
			@Override
			public void onConnected(Context context, BillingClient billingClient) {
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSku(productId).setType(BillingClient.SkuType.INAPP).build();
				billingClient.launchBillingFlow((Activity) context, billingFlowParams);
			}

			@Override
			public void onFailed(Context context) {
				Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show();
			}
		});
	}


	/**
	 * The in-app list receives the subscriptions; if either query result or the in-app list is
	 * null, the callback is not called.
	 */
	public static void fetchPurchases(Context context, final PurchaseListCallback callback) {
		connectBilling(context, new BillingCallback() {
			@Override
			public void onConnected(Context context, BillingClient billingClient) {
				Purchase.PurchasesResult queryPurchaseResponse = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				Purchase.PurchasesResult querySubResponse = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

				if (queryPurchaseResponse != null && querySubResponse != null) {
					List<Purchase> purchaseList = queryPurchaseResponse.getPurchasesList();
					if (purchaseList != null) {
						purchaseList.addAll(querySubResponse.getPurchasesList());
						callback.onPurchases(purchaseList);
					}
				}
			}

			@Override
			public void onFailed(Context context) {

			}
		});
	}

	/**
	 * Each call builds its own client. Its update listener treats OK with a non-null list as a
	 * completed purchase: it resets the check state so the next check re-queries, then offers a
	 * restart. A user cancel or unavailable billing stays silent, and any other code shows a
	 * toast.
	 */
	public static void connectBilling(final Context context, final BillingCallback callback) {

		BillingClient billingClient;

		billingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

				if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
					resetCheckState(context);

					// Starting at true means a non-Activity context, whose cast throws and is
					// caught, skips the dialog.
					Boolean isFinishing = true;
					try {
						isFinishing = ((Activity) context).isFinishing();
					} catch (Exception e) {
					}

					try {
						if (!isFinishing) {
							new AlertDialog.Builder(context).
									setTitle(R.string.restart).
									setMessage(R.string.restartm).
									setPositiveButton(android.R.string.ok, new OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// FLAG_ACTIVITY_CLEAR_TOP brings back an existing
											// snoozeCalendar and closes the activities above it.
											Intent intent = new Intent(context, snoozeCalendar.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											context.startActivity(intent);
										}
									}).
									setCancelable(false).
									show();
						}
					} catch (WindowManager.BadTokenException badTokenException) {
						badTokenException.printStackTrace();
					}
				} else if (responseCode != BillingClient.BillingResponse.USER_CANCELED && responseCode != BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
					Toast.makeText(context, context.getString(R.string.failed), Toast.LENGTH_LONG).show();
				}
			}
		}).build();

		// startConnection can throw IllegalStateException, which is reported to the caller as
		// onFailed.
		try {
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
					if (billingResponseCode == BillingClient.BillingResponse.OK) {
						callback.onConnected(context, billingClient);
					} else {
						callback.onFailed(context);
					}
					// Ending the connection here makes every connectBilling call one-shot: the
					// callback gets a single chance to use the client.
					billingClient.endConnection();
				}

				@Override
				public void onBillingServiceDisconnected() {
					AppLog.debug("CalendarSnooze", "Billing service disconnected, calling onRunningFailed");
					callback.onFailed(context);
					billingClient.endConnection();
				}
			});
		} catch (IllegalStateException e) {
			callback.onFailed(context);
		}

	}

	/**
	 * The confirm button is disabled for 10000 ms (10 s) after the dialog shows. Cancel only
	 * dismisses it. The Handler binds to the calling thread's looper, so this must run on a looper
	 * thread such as the UI thread.
	 */
	public static void confirmClearPurchases(final Context contxt) {
		final AlertDialog ad = new AlertDialog.Builder(contxt).
				setTitle(R.string.sure).
				setMessage(R.string.sure_clear_purchases).
				setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).
				setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int who) {
						clearAllPurchases(contxt);
					}
				}).
				show();

		ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		}, 10000);
	}

	/**
	 * Consumes every in-app and subscription purchase; each OK consume response shows its own
	 * restart dialog, so two purchases produce two dialogs.
	 */
	private static void clearAllPurchases(final Context context) {

		final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
			public void onConsumeResponse(int responseCode, String outToken) {
				if (responseCode == BillingClient.BillingResponse.OK) {
					AppLog.debug("clearAllPurchases", "consumed purchase " + outToken);

					new AlertDialog.Builder(context).
							setTitle(R.string.restart).
							setMessage(R.string.restartm).
							setPositiveButton(android.R.string.ok, new OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(context, snoozeCalendar.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(intent);
								}
							}).
							setCancelable(false).
							show();
				}
			}
		};

		connectBilling(context, new BillingCallback() {
			@Override
			public void onConnected(Context context, BillingClient billingClient) {
				Purchase.PurchasesResult queryPurchaseResponse = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				Purchase.PurchasesResult querySubResponse = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

				if (queryPurchaseResponse != null && querySubResponse != null) {
					List<Purchase> purchases = queryPurchaseResponse.getPurchasesList();
					if (purchases != null) {
						purchases.addAll(querySubResponse.getPurchasesList());
						for (Purchase purchase : purchases) {
							billingClient.consumeAsync(purchase.getPurchaseToken(), consumeListener);
						}
					}
				}
			}

			@Override
			public void onFailed(Context context) {
				AppLog.debug("CalendarSnooze", "running code failed, purchases not cleared");
			}
		});
	}

	/**
	 * Only the two known IDs map to localized titles; any other ID comes back unchanged, e.g.
	 * "sub_6m" yields the full_version_subscription string.
	 */
	public static String getProductTitle(final Context context, String productId) {
		switch (productId) {
			case "pur_full":
				productId = context.getString(R.string.full_version_purchase);
				break;
			case "sub_6m":
				productId = context.getString(R.string.full_version_subscription);
				break;
		}
		return productId;
	}

	public static boolean isInstalledFromStore(Context context) {
		// The allow-list holds only the two installer package names below.
		List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
		final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		// install may be null if APK is sideloaded/cracked from SDcard!
		return ((installer != null) && (validInstallers.contains(installer)));
	}
}

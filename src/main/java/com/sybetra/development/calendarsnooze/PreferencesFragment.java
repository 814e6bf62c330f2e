/*
 * Builds the app's settings screen. It loads the preference XML, shows or trims the payment
 * entries by license status, and stores defaults for ten snooze presets and the default snooze
 * time. It also wires click handlers that open snooze pickers, other activities, and settings
 * import and export. Export writes each stored preference, apart from excluded ones, as one typed
 * text line in a file on external storage, with trailing calendar ids replaced by display names,
 * then offers the file through a share chooser. Import reads such a file, maps the names back to
 * this device's calendar ids and saves the values once the user confirms. Request code 1 (storage
 * permission) retries the export, and request code 2 (document picker result) starts the import.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract.Calendars;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PreferencesFragment extends CallbackPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onAttach and used as the Context for dialogs, toasts and preference access; it is
	 * null until the fragment is attached.
	 */
	Activity activity = null;

	/**
	 * Default snooze codes for Pextra1..Pextra10, where index is preset number minus one; they are
	 * stored for any preset key still missing and serve as the fallback when a preset is read.
	 */
	final String[] extraDefaults =
			{"5",
			 "60",
			 "B5",
			 "F",
			 "U",
			 "10",
			 "15",
			 "1440",
			 "2880",
			 "10080",};

	/**
	 * Code 0 turns on the PLog setting when granted; code 1 is the code checkAndExport requests
	 * with, and a grant retries the export. A denial or an empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 0) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				editor.putBoolean("PLog", true);
				// commit writes synchronously, so the flag is stored before the thank-you toast
				// appears.
				editor.commit();

				Toast.makeText(activity, R.string.Thanks, Toast.LENGTH_SHORT).show();
			}
		}
		if(requestCode == 1) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(activity, R.string.Thanks, Toast.LENGTH_SHORT).show();
				checkAndExport(activity);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 2 is the code chooseImportFile uses for the document picker; the URI is passed
		// unconfirmed, so the overwrite prompt comes first.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				importSettings(activity, data.getData(), false);
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host context is not an Activity.
		activity = (Activity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
		super.onNavigateToScreen(preferenceScreen);

		// If PEnabled exists in the screen just opened, the UI, advanced and presets screens
		// depend on it; otherwise their dependency is set to an empty key.
		Boolean pEnabled = findPreference("PEnabled") != null;

		PreferenceScreen category;
		String[] categories = {"UI", "advanced", "presets"};
		for(String s : categories) {
			category = (PreferenceScreen) findPreference(s);
			if (category != null) {
				if (pEnabled)
					category.setDependency("PEnabled");
				else
					category.setDependency("");
			}
		}
	}

	/**
	 * rootKey is null for the top screen or the key of a nested screen; each lookup below is
	 * null-checked because a given screen may lack that preference.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Written only when absent, so a value that is already stored, including an imported one,
		// is kept.
		if (!prefs.contains("prefVersion")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("prefVersion", 2);
			editor.commit();
		}

		setPreferencesFromResource(R.xml.preferences, rootKey);

		// paid status 0 is the free edition
		if(rootKey == null)
			if (LicenseManager.checkPaidStatus(activity) == 0) {
				addPreferencesFromResource(R.xml.preferences_free);
			}

		// In the free edition without the key package, the whole Payments category is removed from
		// the advanced screen; otherwise purchases are fetched and the category is trimmed by what
		// they contain.
		if (LicenseManager.checkPaidStatus(activity) == 0 && !Statics.isPackageInstalled(activity, "com.sybetra.development.calendarsnooze.key")) {
			PreferenceCategory catList = (PreferenceCategory) findPreference("Payments");
			PreferenceScreen advancedScreen = (PreferenceScreen) findPreference("advanced");
			if (advancedScreen != null && catList != null) {
				advancedScreen.removePreference(catList);
			}
		} else {
			LicenseManager.fetchPurchases(activity, new LicenseManager.PurchaseListCallback() {
				@Override
				public void onPurchases(List<Purchase> purchases) {
					// With at least one purchase, clear-purchases gets its click handler and
					// convert is removed; with none or a null list, clear-purchases is removed
					// instead.
					if (purchases != null && purchases.size() > 0) {
						Preference pref = findPreference("clearPurchases");

						if (pref != null) {
							pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference p) {
									LicenseManager.confirmClearPurchases(activity);
									return true;
								}
							});
						}

						PreferenceCategory catList = (PreferenceCategory) findPreference("Payments");
						Preference cvtPref = findPreference("convert");
						if (catList != null && cvtPref != null)
							catList.removePreference(cvtPref);

					} else {
						PreferenceCategory catList = (PreferenceCategory) findPreference("Payments");
						final Preference clrpref = findPreference("clearPurchases");
						if (clrpref != null && catList != null)
							catList.removePreference(clrpref);
					}
				}
			});

			// With the key package installed, convert opens the email dialog; without it, convert
			// is removed from Payments.
			if (Statics.isPackageInstalled(activity, "com.sybetra.development.calendarsnooze.key")) {
				final Preference pref = findPreference("convert");
				if (pref != null) {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference p) {
							CalendarSnoozeDialogs.showEmailDialog(activity);

							return true;
						}
					});
				}

			} else {
				PreferenceCategory catList = (PreferenceCategory) findPreference("Payments");
				if (catList != null) {
					Preference pref = findPreference("convert");
					catList.removePreference(pref);
				}
			}

		}

		// Applies the same dependency as onNavigateToScreen, but only when PEnabled is present;
		// nothing is cleared here.
		if(findPreference("PEnabled") != null) {
			PreferenceScreen category;
			String[] categories = {"UI", "advanced", "presets"};
			for(String s : categories) {
				category = (PreferenceScreen) findPreference(s);
				if (category != null)
					category.setDependency("PEnabled");
			}
		}

		// Slot i-1 holds preference Pextra i, or null when the loaded screen lacks that key.
		final Preference[] extraButtons = {
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null};

		// Created on the first preset that needs its default and reused for the later ones.
		SharedPreferences.Editor editor = null;
		// A final copy, so the anonymous listeners below read and write the same preferences.
		final SharedPreferences finalprefs = prefs;

		for(int i = 1; i <= 10; i++) {
			String extraKey = "Pextra" + i;
			extraButtons[i-1] = findPreference(extraKey);

			// The default is stored before the summary is built, so a first run shows it; each
			// missing key is committed separately, so ten missing keys mean ten synchronous
			// writes.
			if(!prefs.contains(extraKey)) {
				if (editor == null)
					editor = prefs.edit();

				editor.putString(extraKey, extraDefaults[i-1]);
				editor.commit();
			}

			// A preset that is not selectable keeps its stored value but gets no click handler or
			// summary.
			if(extraButtons[i-1] != null && extraButtons[i-1].isSelectable()) {
				final Preference pref = extraButtons[i-1];
				// The dialog title is string resource extra1..extra10, looked up by name;
				// getIdentifier returns 0 for a missing name, and getString then throws.
				final String label = getString(getResources().getIdentifier("extra" + i, "string", activity.getPackageName()));
				// A final copy of i, so the listener can index extraDefaults.
				final int index = i;
				extraButtons[i-1].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference p) {
						// The picker starts from the stored code, or the default; the picked code
						// is committed and the summary rebuilt from it.
						new CalendarSnoozeDialogs.SnoozeSettingDialog(label, finalprefs.getString(extraKey, extraDefaults[index-1]), new CalendarSnoozeDialogs.SnoozeSettingDialog.SnoozePresetListener() {
							@Override
							public void onPresetPicked(String preset, String code) {
								SharedPreferences.Editor editor = finalprefs.edit();
								editor.putString(extraKey, code);
								editor.commit();

								pref.setSummary(Statics.describeSnoozeCode(code, activity));
							}
						}).show(activity);
						return true;
					}
				});
				extraButtons[i-1].setSummary(
						Statics.describeSnoozeCode(prefs.getString(extraKey, extraDefaults[i-1]), activity));
			}
		}

		final Preference buttonTimed = findPreference("PButtonTime");

		// Same seeding as for the presets: "5" is stored only if PButtonTime is missing, and the
		// summary further down reads it back.
		if(!prefs.contains("PButtonTime"))
			prefs.edit().putString("PButtonTime", "5").commit();

		if(buttonTimed != null) {
			buttonTimed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					new CalendarSnoozeDialogs.SnoozeSettingDialog(getString(R.string.defsnooze), finalprefs.getString("PButtonTime", "5"), new CalendarSnoozeDialogs.SnoozeSettingDialog.SnoozePresetListener() {
						@Override
						public void onPresetPicked(String preset, String code) {
							SharedPreferences.Editor editor = finalprefs.edit();
							editor.putString("PButtonTime", code);
							editor.commit();

							buttonTimed.setSummary(Statics.describeSnoozeCode(code, activity));
						}
					}).show(activity);
					return true;
				}
			});
		}

		final CheckBoxPreference swipeToDismiss = (CheckBoxPreference) findPreference("PSwipeToDismiss");
		final CheckBoxPreference swipeToSnooze = (CheckBoxPreference) findPreference("PSwipeToSnooze");

		// swipe to dismiss and swipe to snooze exclude each other
		if(swipeToDismiss != null) {
			// Returns true, so the new value is always saved; checking this box unchecks the other
			// one, while unchecking it leaves the other alone.
			swipeToDismiss.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object o) {
					// o is the new Boolean value, and equals(true) compares against a boxed true,
					// so only a change to checked gets through.
					if(o != null && o.equals(true) && swipeToSnooze != null)
						swipeToSnooze.setChecked(false);
					return true;
				}
			});
		}

		if(swipeToSnooze != null) {
			swipeToSnooze.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object o) {
					if(o != null && o.equals(true) && swipeToDismiss != null)
						swipeToDismiss.setChecked(false);
					return true;
				}
			});
		}

		if(buttonTimed != null)
			buttonTimed.setSummary(Statics.describeSnoozeCode(prefs.getString("PButtonTime", "5"), activity));

		final Preference allCalendars = findPreference("PSnoozeTimes");
		if(allCalendars != null) {
			allCalendars.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// Opens snoozelist from the preference's own context.
					Intent i = new Intent(p.getContext(), snoozelist.class);
					PreferencesFragment.this.startActivity(i);
					return true;
				}
			});
		}

		final Preference crashtestbutton = findPreference("crash");
		if(crashtestbutton != null) {
			crashtestbutton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// The flag is set first so that the crash report carries it; the null
					// dereference on the next line always throws, so the reset after it is not
					// reached.
					Crashlytics.setBool("testCrash", true);
					// deliberately dereferences null to trigger a test crash
					((String) null).equals("another object");
					Crashlytics.setBool("testCrash", false);
					return true;
				}
			});
		}
		final EditTextPreference identifierfield = (EditTextPreference) findPreference("identifier");
		if(identifierfield != null) {
			identifierfield.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object o) {
					// The entered text becomes the crash reporter's user identifier; returning
					// true lets the field save it.
					Crashlytics.setUserIdentifier(o.toString());
					return true;
				}
			});
		}
		final Preference viewlogs = findPreference("logs");
		if(viewlogs != null) {
			viewlogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					Intent i = new Intent(activity, viewLogs.class);
					activity.startActivity(i);
					return true;
				}
			});
		}

		final Preference importpref = findPreference("import");
		if(importpref != null) {
			importpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// Only opens the picker; the file is read later, when the request-code-2
					// result comes back.
					chooseImportFile(activity);
					return true;
				}
			});
		}

		final Preference exportpref = findPreference("export");
		if(exportpref != null) {
			exportpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// The boolean result is ignored here; failures are shown by checkAndExport
					// itself.
					checkAndExport(activity);
					return true;
				}
			});
		}

		// Removed again in onDestroyView; the listener body is empty, so this registration changes
		// no values.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Calls the base class last, so a callback set through setCallback runs after all this
		// setup.
		super.onCreatePreferences(savedInstanceState, rootKey);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

	}

	/**
	 * Shows an error if external storage is not mounted. Without write permission it explains why
	 * and, on OK, requests the permission with code 1. Otherwise it exports and shows a failure
	 * toast on false. Returns true only when the export succeeded during this call, so a pending
	 * permission request returns false.
	 */
	private static boolean checkAndExport(final Activity activity) {
		boolean returnval = false;
		if(!isExternalStorageMounted()) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.error)
					.setMessage(R.string.noAvailable)
					.show();
		} else {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.writeExtPermission)
						.setMessage(R.string.writeExtPermissionM)
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

							}
						})
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, 1);
							}
						})
						.show();
			} else {
				if(exportSettings(activity)) {
					returnval = true;
				} else {
					Toast.makeText(activity, activity.getString(R.string.failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
		return returnval;
	}

	/**
	 * The document picker needs KitKat or later; older devices get an explanation instead. Any
	 * MIME type is accepted, and importSettings checks the header line to reject other files.
	 */
	private static void chooseImportFile(final Activity activity) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
			activity.startActivityForResult(intent, 2);
		} else {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.not_compatible)
					.setMessage(R.string.KitKat_up)
					.show();
		}
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount has a different state and returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Writes CalendarSnooze/export/exported_settings.cscfg on external storage, overwriting any
	 * earlier file, then opens a share chooser through the FileProvider. Returns false only when
	 * writing fails; a failed mkdirs is only logged and then shows up as a write exception.
	 */
	private static boolean exportSettings(final Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		File sd = Environment.getExternalStorageDirectory();
		File exportdir = new File(sd.getPath(), "CalendarSnooze/" + "export");
		if (!exportdir.exists()) {
			boolean success = exportdir.mkdirs();
			AppLog.info("PreferenceFiles", "making directories finished with value: " + success);
		}
		File backup = new File(exportdir.getAbsolutePath(), "exported_settings" + ".cscfg");

		int version = 0;
		Cursor cursor = null;
		String[] cal_projection = null;
		String wherecondition = "";
		boolean hasCalendars = false;
		List<Integer> calids = new ArrayList<>();
		List<String> callist = new ArrayList<>();

		// Build.VERSION.SDK is the API level as a string; below ICE_CREAM_SANDWICH the query uses
		// the column names displayName and access_level instead of the CalendarContract constants.
		version = Integer.parseInt(Build.VERSION.SDK);
		if (version < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			cal_projection = new String[]{
					Calendars._ID,
					"displayName"
			};
			wherecondition = "access_level"
					+ ">=" + Calendars.CAL_ACCESS_CONTRIBUTOR + "";
		} else {
			cal_projection = new String[]{
					Calendars._ID,
					Calendars.CALENDAR_DISPLAY_NAME
			};
			wherecondition = Calendars.CALENDAR_ACCESS_LEVEL
					+ ">=" + Calendars.CAL_ACCESS_CONTRIBUTOR + "";
		}

		// Only calendars with at least contributor access are listed, so keys for other calendars
		// keep their numeric suffix in the file.
		cursor = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
				cal_projection, wherecondition, null, null);

		int cals = 0;
		if (cursor != null)
			cals = cursor.getCount();

		if (cals < 1) {
			hasCalendars = false;
			if (cursor != null)
				cursor.close();
		} else {
			hasCalendars = true;
			// Column 0 is the id and column 1 the name, following the projection order; the two
			// lists stay parallel, so an id's index gives its name.
			cursor.moveToFirst();
			do {
				calids.add(cursor.getInt(0));
				callist.add(cursor.getString(1));
			} while (cursor.moveToNext());
			cursor.close();
			cursor = null;
		}

		try {
			FileWriter fw = new FileWriter(backup);
			PrintWriter writer = new PrintWriter(fw);

			Map<String, ?> keys = prefs.getAll();
			Iterator it = keys.entrySet().iterator();

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			writer.println("Calendar Snooze settings backup file");
			// The first line is the exact header importSettings checks for; the timestamp uses the
			// 12-hour HOUR field and unpadded fields.
			writer.println("Generated " + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/"
					+ c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR) + ":" + c.get(Calendar.MINUTE));
			writer.println("");
			writer.println("Please do not alter the content of this file");
			writer.println("--------------------------------------------------");
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String writeadd = "$", key = (String) pairs.getKey();

				// Keys ending in -COUNT and any key in preferences.forbiddenKeys are left out;
				// import also aborts on a forbidden key.
				if (key.endsWith("-COUNT")
						|| preferences.forbiddenKeys.contains(key)
						)
					continue;

				// Calendar-specific keys end with the calendar id. The trailing id, when it is the
				// whole number ending the key, is swapped for the display name, so the file still
				// works on a device with other ids. For example, PColor12 with calendar 12 named
				// "Work" becomes "Work>PColor" (and not calendar 2's). The preset keys Pextra1..Pextra10
				// end in digits too but belong to no calendar, so they keep their name.
				if (hasCalendars) {
					for (int i : calids) {
						// The whole key must match: \\D requires a non-digit just before the id,
						// and the lookahead only excludes keys that begin with Pextra. The first
						// id that fits, in query order, is used.
						if (key.matches("(?!Pextra).*\\D" + i)) {
							String keywithoutint = key.substring(0, key.length() - Integer.toString(i).length());
							String calendar = callist.get(calids.indexOf(i));
							key = new StringBuilder().append(calendar).append('>').append(keywithoutint).toString();
							break;
						}
					}
				}

				char typechar = '?'; //yes fipsitaan tässä. String ignoret korjataan seuraavilla.
				// Markers: ~ String, ! Boolean, @ Float, # Integer, % Long; any other value type
				// keeps '?', which the import switch skips.
				if (pairs.getValue().getClass().equals(String.class)) typechar = '~';
				else if (pairs.getValue().getClass().equals(Boolean.class)) typechar = '!';
				else if (pairs.getValue().getClass().equals(Float.class)) typechar = '@';
				else if (pairs.getValue().getClass().equals(Integer.class)) typechar = '#';
				else if (pairs.getValue().getClass().equals(Long.class)) typechar = '%';

				// For example, a Boolean true under PEnabled becomes the line $!PEnabled=true.
				writeadd = writeadd + typechar
						+ key
						+ '=' + pairs.getValue().toString();
				writer.println(writeadd);
			}
			writer.close();
			fw.close();
		} catch (Exception e) {
			AppLog.error("PreferenceFiles", e.toString());
			return false;
		}

		// The authority must match a FileProvider the app declares, and the file must lie in a
		// path it shares, or getUriForFile throws; that exception is not caught here.
		final Uri fileUri = FileProvider.getUriForFile(activity,
				"com.sybetra.development.calendarsnooze.files", new File(backup.getAbsolutePath()));

		// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI; true is
		// returned once the chooser starts, whether or not anything is shared.
		activity.startActivity(Intent.createChooser(
				new Intent(Intent.ACTION_SEND)
						.setData(fileUri)
						.putExtra(Intent.EXTRA_STREAM, fileUri)
						.setType("text/plain")
						.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
				activity.getString(R.string.shareFile)));


		return true;
	}

	/**
	 * Runs in two passes: with confirmed false it only checks the header and asks before
	 * overwriting; OK calls it again with confirmed true, which reopens the URI and applies each $
	 * line. Values reach storage only at the final apply, so an abort or exception saves nothing.
	 */
	private static void importSettings(final Activity activity, final Uri uri, boolean confirmed) {
		AppLog.info("PreferenceFiles", "Importing " + uri.toString());
		try {
			InputStream is = activity.getContentResolver().openInputStream(uri);
			if (is == null)
				throw new Exception("Inputstream was null");

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String filetype = reader.readLine();
			// An empty file gives a null first line, and the resulting exception ends in the
			// failure toast.
			if (filetype.equals("Calendar Snooze settings backup file")) {

				if (!confirmed) {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.sure)
							.setMessage(R.string.overwritesettings)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									importSettings(activity, uri, true);
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {

								}
							})
							.show();
					// Closed here because the confirmed call reopens the URI from the start.
					reader.close();
					return;
				} else {
					String line = "", calname = "", key = "", value = null; char type;
					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = p.edit();
					String []splittedline;
					int linec = 0;
					while ((line = reader.readLine()) != null) {

						// Lines without a leading $, such as the header, blank line and separator,
						// are skipped.
						if(line.startsWith("$")) {
							AppLog.info("PreferenceFiles",linec+"|"+line);
							// For example, "$#PCount=3" yields type '#', key "PCount" and value
							// "3". With no '=', the value is the empty string; a value may hold '='.
							splittedline = line.split("=", 2);
							key = splittedline[0];
							if(splittedline.length > 1)
								value = splittedline[1];
							else
								value = "";
							// replace removes every $ in the key part; the first character left is
							// the type marker.
							key = key.replace("$", "");
							type = key.charAt(0);
							key = key.substring(1);

							calname = "";

							if(key.contains(">")) {
								// Only the first two parts are used, so a calendar name containing
								// '>' will not map back.
								splittedline = key.split(">");
								key = splittedline[1];
								calname = splittedline[0];
							}

							AppLog.info("PreferenceFiles",linec+"| calendar = "+calname);
							AppLog.info("PreferenceFiles",linec+"| key = "+key);
							AppLog.info("PreferenceFiles",linec+"| value = "+value);
							AppLog.info("PreferenceFiles",linec+"| type = "+type);

							// The calendar list is queried again for every $ line, with the same
							// projection and filter as in exportSettings.
							List<Integer> calids = new ArrayList<>();
							List<String> callist = new ArrayList<>();
							int version = 0;
							Cursor cursor = null;
							String[] cal_projection = null;
							String wherecondition = "";
							version = Integer.parseInt(Build.VERSION.SDK);
							if (version < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								cal_projection = new String[]{
										Calendars._ID,
										"displayName"
								};
								wherecondition = "access_level"
										+ ">=" + Calendars.CAL_ACCESS_CONTRIBUTOR + "";
							} else {
								cal_projection = new String[]{
										Calendars._ID,
										Calendars.CALENDAR_DISPLAY_NAME
								};
								wherecondition = Calendars.CALENDAR_ACCESS_LEVEL
										+ ">=" + Calendars.CAL_ACCESS_CONTRIBUTOR + "";
							}

							cursor = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
									cal_projection, wherecondition, null, null);

							int cals = 0;
							if (cursor != null)
								cals = cursor.getCount();

							if (cals >= 1) {
								cursor.moveToFirst();
								do {
									calids.add(cursor.getInt(0));
									callist.add(cursor.getString(1));
								} while (cursor.moveToNext());
								cursor.close();
								cursor = null;
							} else if (cursor != null)
								cursor.close();

							// A forbidden key aborts the whole import, and earlier lines are not
							// saved because the editor has not yet been applied.
							if(preferences.forbiddenKeys.contains(key)) {
								AppLog.error("PreferenceFiles", "settings backup file contains forbidden setting, aborting");
								Toast.makeText(activity, activity.getString(R.string.failed), Toast.LENGTH_SHORT).show();
								is.close();
								reader.close();
								return;

							}
							// A name found among this device's listed calendars gets its id
							// appended, e.g. Work>PColor with Work as id 7 becomes PColor7; an
							// unknown name leaves the bare key.
							if(!calname.equals("") && callist.contains(calname))
							{
								int calintvalue = calids.get(callist.indexOf(calname));
								String keywithcal = key + calintvalue;
								key = keywithcal;
								AppLog.info("PreferenceFiles",linec+"| keywithcal = "+keywithcal);
							}

							// Unknown markers such as '?' are skipped; a number that fails to
							// parse throws NumberFormatException, which ends the import with the
							// failure toast and nothing saved.
							switch(type) {
								case '~': editor.putString(key, value); break;
								case '@': editor.putFloat(key, Float.parseFloat(value)); break;
								case '!': editor.putBoolean(key, Boolean.parseBoolean(value)); break;
								case '#': editor.putInt(key, Integer.parseInt(value)); break;
								case '%': editor.putLong(key, Long.parseLong(value)); break;
							}
							// Counts only $ lines and is used just to tag the log output.
							linec++;
						}
					}
					is.close();
					reader.close();

					// Saves all imported values in one batch; stored keys that are absent from the
					// file keep their values.
					editor.apply();

					// Cannot be cancelled; OK starts snoozeCalendar with FLAG_ACTIVITY_CLEAR_TOP,
					// which closes activities above it if it is already in the task.
					new AlertDialog.Builder(activity)
							.setTitle(R.string.restart)
							.setMessage(R.string.restartm)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent passthroughIntent = new Intent(activity, snoozeCalendar.class);
									passthroughIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									activity.startActivity(passthroughIntent);
								}
							})
							.setCancelable(false)
							.show();
					// Returning here skips the failure toast at the end.
					return;
				}

			} else {
				AppLog.error("PreferenceFiles", "File opened was not a settings backup file");
				// Also returns early, so the generic failure toast is not added to this one.
				Toast.makeText(activity, activity.getString(R.string.wrongFile), Toast.LENGTH_LONG).show();
				reader.close();
				return;
			}

		} catch(FileNotFoundException e) {
			AppLog.error("PreferenceFiles", "file not found");
		} catch(Exception e) {
			AppLog.error("PreferenceFiles", "unknown error");
			e.printStackTrace();
		}

		// Reached only through the catch blocks, because every other path returns earlier.
		Toast.makeText(activity, activity.getString(R.string.failed), Toast.LENGTH_SHORT).show();
	}

}

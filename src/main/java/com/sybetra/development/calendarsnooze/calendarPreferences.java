/*
 * Builds, entirely in code, a settings screen for calendar alerts and reminders, and reacts to
 * every stored preference change. A single CallbackPreferenceFragment shows each screen in turn.
 * Moving into a nested screen pushes it onto screenStack, and Back pops it. When the PSameSettings
 * checkbox is checked, there is one set of keys with no suffix. When it is cleared, each writable
 * calendar gets its own keys, made by appending its id. Edits flag the notification channels for
 * recreation, which a background thread then does in onPause or onStop. applyingSameSettings stops
 * writes made in code from being handled as user edits.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.DefaultItemAnimator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for shared-preference changes, and takes over nested-screen navigation
 * so that no new fragments are created.
 */
public class calendarPreferences extends AppCompatActivity  implements android.content.SharedPreferences.OnSharedPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
	/**
	 * Tag passed to every AppLog call in this class.
	 */
	final String logTag = "CalendarSnooze";
	/**
	 * Key of the vibration-pattern list whose custom editor is open, kept so the dialog callback,
	 * which runs later, knows where to save.
	 */
	private String pendingVibrateKey;
	/**
	 * The one fragment that shows the root screen and every nested screen; setPreferenceScreen
	 * swaps what it shows.
	 */
	public CallbackPreferenceFragment preferenceFragment;
	public AlertDialog alertDialog = null;

	/**
	 * While true, writes are not counted as user edits: channels are not marked dirty and the
	 * vibration-pattern handling is skipped.
	 */
	public boolean applyingSameSettings = false;
	/**
	 * Set by any edit whose key doesn't end in "-COUNT"; onPause or onStop recreates the channels
	 * and clears it.
	 */
	public boolean notificationChannelsDirty = false;

	/**
	 * The current screen is at index 0, and index 1 is the one Back returns to; the root is always
	 * the last entry.
	 */
	public List<PreferenceScreen> screenStack = new ArrayList<PreferenceScreen>();
	/**
	 * Preferences that need READ_PHONE_STATE; each build of the tree adds to the list, and a grant
	 * enables all of them.
	 */
	public List<Preference> phoneStatePreferences = new ArrayList<Preference>();



	/**
	 * Handles only results with request code 89 that carry data, and saves the picked ringtone;
	 * anything else goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if ( requestCode != 89 || data == null )
	        super.onActivityResult(requestCode, resultCode, data);
	    else {
	        // The ringtone picker returns a null URI when silence is chosen, and that is stored as
	        // an empty string.
	        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor editor =  preferences.edit();
	        if ( uri != null )
	            editor.putString(RingtonePreference.RINGTONE_KEY, uri.toString());
	        else
	            editor.putString(RingtonePreference.RINGTONE_KEY, "");
	        // commit writes synchronously and notifies the change listener, so the duration of the
	        // new tone is measured at once.
	        editor.commit();
	    }
	}

	/**
	 * Only the first result is checked, because requestPhoneStatePermission asks for that one
	 * permission alone. A denial changes nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// an interrupted request delivers empty results
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// permission granted
			Toast.makeText(this, R.string.Thanks, Toast.LENGTH_SHORT).show();
			// Enables the on-call options that createPreferenceScreen disabled for lack of the
			// permission.
			for (Preference preference : phoneStatePreferences) {
				preference.setEnabled(true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		setTheme(R.style.AppTheme);

		// On a fresh instance the field is always null, so this runs every time. A fragment the
		// FragmentManager restored under the tag is reused rather than duplicated.
		if (savedInstanceState == null
        || preferenceFragment == null) {
			preferenceFragment = (CallbackPreferenceFragment) getSupportFragmentManager().findFragmentByTag("UniversalPreferenceFragment");
			if (preferenceFragment == null) {
				preferenceFragment = new CallbackPreferenceFragment();
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.preferences, preferenceFragment, "UniversalPreferenceFragment");
			ft.commit();
		}
		// The callback is installed on every create, so the tree is built whenever the fragment
		// asks for its preferences, including after recreation.
		preferenceFragment.setCallback(new CallbackPreferenceFragment.PreferencesCallback() {

			@Override
			public void onPreferencesCreated(Bundle savedInstanceState, String rootKey) {
				// Builds a new tree, puts it at the front of the stack, and starts listening for
				// changes on its shared preferences.
				PreferenceScreen root = createPreferenceScreen();
				preferenceFragment.setPreferenceScreen(root);
				screenStack.add(0,root);
				root.getSharedPreferences().registerOnSharedPreferenceChangeListener(calendarPreferences.this);
				AppLog.info(logTag, "preference change listener registered");
			}
		});
	}

	/**
	 * Shows the chosen nested screen in the same fragment instead of starting a new one. Returning
	 * true tells the library the navigation is handled.
	 */
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
		CallbackPreferenceFragment callbackPreferenceFragment = this.preferenceFragment;
		callbackPreferenceFragment.setPreferenceScreen(preferenceScreen);
		callbackPreferenceFragment.getListView().setItemAnimator(new DefaultItemAnimator());
		screenStack.add(0,preferenceScreen);
		return true;
	}

	/**
	 * With a nested screen open, shows the previous screen and drops the current one; only from
	 * the root does Back leave the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if ( screenStack.size() > 1 )
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.preferences, preferenceFragment, "UniversalPreferenceFragment");
			ft.commit();
			preferenceFragment.setPreferenceScreen(screenStack.get(1));
			screenStack.remove(0);
		}

		else
			super.onBackPressed();
	}

	/**
	 * Builds the whole tree. In shared mode count is 1 and the id is "", so keys have no suffix,
	 * such as "PVibrate". Otherwise, calendars 3 and 7 give "PVibrate3" and "PVibrate7", each
	 * under its own screen. If no calendar is found, only the PSameSettings checkbox is returned.
	 */
	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceScreen() {
		PreferenceScreen root = preferenceFragment.getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory pc = new PreferenceCategory(this);
		pc.setTitle(R.string.alertsettings);
		root.addPreference(pc);
		CheckBoxPreference sameSettings = new CheckBoxPreference(this);
		sameSettings.setKey("PSameSettings");
		sameSettings.setTitle(R.string.samesettings);
		sameSettings.setSummary(R.string.samesettingss);
		sameSettings.setDefaultValue(true);
		pc.addPreference(sameSettings);

		// Its value decides the layout: checked (the default is true) means one shared set;
		// cleared means one set per calendar.
		Boolean samesettings = sameSettings.isChecked();
		Cursor cursor = null;
		ContentResolver contentResolver = getContentResolver();
		// Starts at 1 so that shared mode builds exactly one set of preferences without a query.
		int count = 1;
		if (!samesettings) {
			String[] projection;
			String selection;
			// Older platforms name the display-name and access-level columns differently; access
			// level 500 or higher selects calendars the user can write to.
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				projection = new String[] { "_id", "displayName" };
				selection = "access_level>=500";
			} else {
				projection = new String[] { "_id", "calendar_displayName" };
				selection = "calendar_access_level>=500";
			}
			cursor = contentResolver.query(getCalendarsUri(), projection, selection, null, null);
			count = 0;
			if (cursor != null)
				count = cursor.getCount();
		}
		String[] calendarids = new String[count];
		String[] calendarnames = new String[count];
		// Shared mode uses an empty id, so appending it leaves the base key unchanged, and a fixed
		// name for all calendars.
		if ( (count == 1) && samesettings ) {
			calendarids[0] = "";
			calendarnames[0] = getString(R.string.allcalendar);
		} else if (count < 1) {
			AppLog.warning(logTag, "no calendars found");
			if (cursor != null)
				cursor.close();
			return root;
		} else if (cursor == null) {
			return root;
		} else {
			cursor.moveToFirst();
			int i = 0;

			do {
				calendarids[i] = cursor.getString(0);
				calendarnames[i] = cursor.getString(1);
				i += 1;
			} while (cursor.moveToNext());
			cursor.close();
		}
		// A paid-status result of 0 sets free mode, which shortens the first-count list and
		// disables the second snooze set.
		int free = 0;
		if (LicenseManager.checkPaidStatus(this) == 0) {
			free = 1;
		}
		// For each calendar, adds a screen holding a notifications subscreen, a reminders
		// subscreen and an enabled checkbox.
		for (int cal = 0; cal < count; cal++) {
			PreferenceScreen ps = preferenceFragment.getPreferenceManager().createPreferenceScreen(this);
			ps.setTitle(getString(R.string.calendar) + " " + calendarnames[cal]);
			ps.setSummary(getString(R.string.settingsforcalendar));
			root.addPreference(ps);
			pc = new PreferenceCategory(this);
			pc.setTitle(getString(R.string.calendar) + " " + calendarnames[cal]);
			ps.addPreference(pc);

			PreferenceScreen subScreen = preferenceFragment.getPreferenceManager().createPreferenceScreen(this);
			subScreen.setTitle(getString(R.string.notificationsetting));
			subScreen.setSummary(getString(R.string.notificationsettings));
			pc.addPreference(subScreen);
			PreferenceCategory subCategory = new PreferenceCategory(this);
			subCategory.setTitle(getString(R.string.calendar) + " " + calendarnames[cal]);
			subScreen.addPreference(subCategory);

			TextField textField = new TextField(this);
			textField.setTitle(getString(R.string.notificationsettingt));
			subCategory.addPreference(textField);

			RingtonePreference ringtone = new RingtonePreference(this);
			ringtone.setSummary(getString(R.string.ringtones));
			ringtone.setTitle(getString(R.string.ringtone));
			ringtone.setKey("PNotificationTone" + calendarids[cal]);
			ringtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			ringtone.setDefaultValue("content://settings/system/notification_sound");
			subCategory.addPreference(ringtone);

			CheckBoxPreference notifyWear = new CheckBoxPreference(this);
			notifyWear.setTitle(getString(R.string.NotifyWear));
			notifyWear.setDefaultValue(true);
			notifyWear.setSummary(getString(R.string.NotifyWears));
			notifyWear.setKey("PNotifyWear" + calendarids[cal]);
			subCategory.addPreference(notifyWear);

			android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

			// Without the phone-state permission, this adds a row that starts the request and
			// stores false for both on-call keys of every calendar.
			Boolean hasperm = getPackageManager().checkPermission(
					Manifest.permission.READ_PHONE_STATE,
					getPackageName()) == PackageManager.PERMISSION_GRANTED;

			if (!hasperm)
			{
                Preference grantPermission = new Preference(this);
                grantPermission.setTitle(R.string.phoneDenied);
                grantPermission.setSummary(R.string.Grant);
				grantPermission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
                    public boolean onPreferenceClick(Preference pref) {
						requestPhoneStatePermission();
						return true;
					}
				});
				subCategory.addPreference(grantPermission);

				// Goes over all ids, not only the current one, so the same values are written
				// again on each pass of the loop.
				for (String id : calendarids) {
					editor.putBoolean("PDelayWhileOnCall" + id, false);
					editor.putBoolean("PVibrateOnCall" + id, false);
				}
				editor.commit();
			}

				// Defaults to the permission state and stays disabled until
				// onRequestPermissionsResult enables it.
				CheckBoxPreference cb = new CheckBoxPreference(this);
				cb.setTitle(getString(R.string.delaywhileoncall));
				cb.setDefaultValue(hasperm);
				cb.setEnabled(hasperm);
				cb.setSummary(getString(R.string.delaywhileoncalls));
				cb.setKey("PDelayWhileOnCall" + calendarids[cal]);
				subCategory.addPreference(cb);
				phoneStatePreferences.add(cb);

				cb = new CheckBoxPreference(this);
				cb.setTitle(getString(R.string.vibrate));
				cb.setDefaultValue(true);
				cb.setSummary(getString(R.string.vibrates));
				cb.setKey("PVibrate" + calendarids[cal]);
				subCategory.addPreference(cb);

				ListPreference vibPatternList = new ListPreference(this);
				vibPatternList.setTitle(getString(R.string.vibpatern));
				vibPatternList.setKey("PVibPatern" + calendarids[cal]);
				// The value is a comma-separated pattern string, later parsed by
				// Statics.parseMinutesList in vibratePattern.
				vibPatternList.setDefaultValue("0,2500");
				vibPatternList.setSummary(getString(R.string.vibpaterns));
				vibPatternList.setEntries(R.array.vibpat);
				vibPatternList.setEntryValues(R.array.vibpatv);
				subCategory.addPreference(vibPatternList);

				cb = new CheckBoxPreference(this);
				cb.setTitle(getString(R.string.led));
				cb.setDefaultValue(true);
				cb.setSummary(getString(R.string.leds));
				cb.setKey("PLed" + calendarids[cal]);
				subCategory.addPreference(cb);

				ListPreference ledColorList = new ListPreference(this);
				ledColorList.setTitle(getString(R.string.ledcolor));
				ledColorList.setKey("PLedColor" + calendarids[cal]);
				ledColorList.setDefaultValue("Yellow");
				ledColorList.setSummary(getString(R.string.ledcolors));
				ledColorList.setEntries(R.array.ledcolor);
				ledColorList.setEntryValues(R.array.ledcolorv);
				subCategory.addPreference(ledColorList);

				cb = new CheckBoxPreference(this);
				cb.setTitle(getString(R.string.speak));
				cb.setDefaultValue(false);
				cb.setSummary(getString(R.string.speaks));
				cb.setKey("PSpeak" + calendarids[cal]);
				subCategory.addPreference(cb);

				EditTextPreference edtx = new EditTextPreference(this);
				edtx.setTitle(getString(R.string.speakpre));
				edtx.setDefaultValue(getString(R.string.speakdef));
				edtx.setSummary(getString(R.string.speakpres));
				edtx.setKey("PSpeech" + calendarids[cal]);
			edtx.setDialogMessage(getString(R.string.speakpress));
				subCategory.addPreference(edtx);

				cb = new CheckBoxPreference(this);
				cb.setTitle(getString(R.string.showalert));
				cb.setDefaultValue(true);
				cb.setSummary(getString(R.string.showalerts));
				cb.setKey("PShowAlert" + calendarids[cal]);
				subCategory.addPreference(cb);

				cb = new CheckBoxPreference(this);
				cb.setTitle(getString(R.string.wake));
				cb.setDefaultValue(false);
				cb.setSummary(getString(R.string.wakes));
				cb.setKey("PWake" + calendarids[cal]);
				subCategory.addPreference(cb);

			subScreen = preferenceFragment.getPreferenceManager().createPreferenceScreen(this);
			subScreen.setTitle(getString(R.string.reminders));
			subScreen.setSummary(getString(R.string.reminderss));
			pc.addPreference(subScreen);
			subCategory = new PreferenceCategory(this);
			subCategory.setTitle(getString(R.string.calendar) + " " + calendarnames[cal]);
			subScreen.addPreference(subCategory);

			textField = new TextField(this);
			textField.setTitle(getString(R.string.reminderst));
			subCategory.addPreference(textField);

			cb = new CheckBoxPreference(this);
			cb.setTitle(getString(R.string.usereminders));
			cb.setDefaultValue(true);
			cb.setSummary(getString(R.string.usereminderss));
			cb.setKey("PRemind" + calendarids[cal]);
			subCategory.addPreference(cb);

			cb = new CheckBoxPreference(this);
			cb.setTitle(getString(R.string.popup));
			cb.setDefaultValue(true);
			cb.setSummary(getString(R.string.popups));
			cb.setKey("PShowEvent" + calendarids[cal]);
			subCategory.addPreference(cb);

			cb = new CheckBoxPreference(this);
			cb.setTitle(getString(R.string.speak));
			cb.setDefaultValue(false);
			cb.setSummary(getString(R.string.speaks));
			cb.setKey("PSpeakReminder" + calendarids[cal]);
			subCategory.addPreference(cb);

			edtx = new EditTextPreference(this);
			edtx.setTitle(getString(R.string.speakpre));
			edtx.setDefaultValue(getString(R.string.speakdef));
			edtx.setSummary(getString(R.string.speakpres));
			edtx.setKey("PSpeechReminder" + calendarids[cal]);
			edtx.setDialogMessage(getString(R.string.speakpress));
			subCategory.addPreference(edtx);

			// Free mode uses the shorter entry lists and its own summary; the default of "5" is
			// the same in both modes.
			ListPreference firstSetNumberList = new ListPreference(this);
			firstSetNumberList.setTitle(getString(R.string.fsc));
			firstSetNumberList.setKey("PFirstSetNumber" + calendarids[cal]);
			firstSetNumberList.setDefaultValue("5");
			if (free != 0) {
				firstSetNumberList.setSummary(getString(R.string.fscs));
				firstSetNumberList.setEntries(R.array.countListFree);
				firstSetNumberList.setEntryValues(R.array.countValuesFree);
			} else {
				firstSetNumberList.setSummary(getString(R.string.pfscs));
				firstSetNumberList.setEntries(R.array.countList);
				firstSetNumberList.setEntryValues(R.array.countValues);
			}
			subCategory.addPreference(firstSetNumberList);

			ListPreference firstSetTimeList = new ListPreference(this);
			firstSetTimeList.setTitle(getString(R.string.fsi));
			firstSetTimeList.setSummary(getString(R.string.fsis));
			firstSetTimeList.setKey("PFirstSetTime" + calendarids[cal]);
			firstSetTimeList.setDefaultValue("60");
			firstSetTimeList.setEntries(R.array.intervalList);
			firstSetTimeList.setEntryValues(R.array.intervalValues);
			subCategory.addPreference(firstSetTimeList);

			// In free mode the second set defaults to "0" and is disabled; in paid mode it
			// defaults to "10" and "600" and can be changed.
			ListPreference secondSetNumberList = new ListPreference(this);
			secondSetNumberList.setTitle(getString(R.string.ssc));
			secondSetNumberList.setKey("PSecondSetNumber" + calendarids[cal]);
			if (free != 0) {
				secondSetNumberList.setSummary(getString(R.string.sscs));
				secondSetNumberList.setDefaultValue("0");
				secondSetNumberList.setEnabled(false);
			} else {
				secondSetNumberList.setSummary(getString(R.string.psscs));
				secondSetNumberList.setDefaultValue("10");
				secondSetNumberList.setEnabled(true);
			}
			secondSetNumberList.setEntries(R.array.countList);
			secondSetNumberList.setEntryValues(R.array.countValues);
			subCategory.addPreference(secondSetNumberList);

			ListPreference secondSetTimeList = new ListPreference(this);
			secondSetTimeList.setTitle(getString(R.string.ssi));
			secondSetTimeList.setKey("PSecondSetTime" + calendarids[cal]);
			if (free != 0) {
				secondSetTimeList.setSummary(getString(R.string.ssis));
				secondSetTimeList.setDefaultValue("0");
				secondSetTimeList.setEnabled(false);
			} else {
				secondSetTimeList.setSummary(getString(R.string.pssis));
				secondSetTimeList.setDefaultValue("600");
				secondSetTimeList.setEnabled(true);
			}
			secondSetTimeList.setEntries(R.array.intervalList);
			secondSetTimeList.setEntryValues(R.array.intervalValues);
			subCategory.addPreference(secondSetTimeList);

			// Added to the calendar's own category, beside the two subscreens, rather than inside
			// either of them.
			cb = new CheckBoxPreference(this);
			cb.setTitle(getString(R.string.calenabled));
			cb.setDefaultValue(true);
			cb.setSummary(getString(R.string.calenableds));
			cb.setKey("PCalEnabled" + calendarids[cal]);
			pc.addPreference(cb);
		}
		return root;
	}

	/**
	 * The calendar provider authority differs from FROYO on; the SDK string is parsed to compare
	 * levels.
	 */
	Uri getCalendarsUri() {
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
			return Uri.parse("content://com.android.calendar/calendars");
		else
			return Uri.parse("content://calendar/calendars");
	}

	/**
	 * onPause and onStop both recreate the channels when the flag is set. Clearing the flag stops
	 * the second call from repeating the work unless new edits come in between.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
		super.onPause();

		if (notificationChannelsDirty) {
			new Thread(new Runnable() {
				public void run() {
					AppLog.info(logTag, "syncing notification channels");
					CalendarNotifications.recreateChannels(calendarPreferences.this);
				}
			}).start();
			notificationChannelsDirty = false;
		} else
			AppLog.info(logTag, "not syncing notification channels");
    }

	/**
	 * Registers the listener again, since onStop removes it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		preferenceFragment.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		AppLog.info(logTag, "preference change listener registered");
	}

	/**
	 * Stops listening before the channel check, so edits made while the activity is stopped are
	 * not handled here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStop() {
		super.onStop();

		preferenceFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		AppLog.info(logTag, "preference change listener unregistered");

		if (notificationChannelsDirty) {
			new Thread(new Runnable() {
				public void run() {
					AppLog.info(logTag, "syncing notification channels");
					CalendarNotifications.recreateChannels(calendarPreferences.this);
				}
			}).start();
			notificationChannelsDirty = false;
		} else
			AppLog.info(logTag, "not syncing notification channels");
	}

	/**
	 * Entry point for each stored change, including writes made in code by this class.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				AppLog.info(logTag, "syncing preference changes");
		android.content.SharedPreferences.Editor editor = sharedPreferences.edit();

		// Any key except those ending in "-COUNT" marks the channels dirty, unless a write in code
		// is in progress.
		if (!key.endsWith("-COUNT")) {
			if (!applyingSameSettings)
				notificationChannelsDirty = true;
		}

		// Changing PSameSettings rebuilds the tree from scratch, because the set of screens and
		// keys depends on it.
		if (key.equals("PSameSettings")) {
			screenStack.clear();
			PreferenceScreen root = createPreferenceScreen();
			preferenceFragment.setPreferenceScreen(root);
			screenStack.add(root);
			// Turning shared settings off offers to copy the shared values into each calendar's
			// keys.
			if (!sharedPreferences.getBoolean("PSameSettings", true)) {
				// This stays true until the dialog is answered or dismissed, so the writes made by
				// the copy are not treated as user edits.
				applyingSameSettings = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(calendarPreferences.this);
				builder.setTitle(getString(R.string.important));
				builder.setMessage(getString(R.string.copysettings));
				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						applyingSameSettings = false;
					}
				});
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						applyingSameSettings = true;
						// The copy commits many keys, and each one calls back into this method;
						// the flag keeps those from marking the channels dirty.
						copySettingsToCalendars();
						applyingSameSettings = false;
					}
				});
				// Dismissing the offer without a button answers no.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						applyingSameSettings = false;
					}
				}).show();
			}
		} else if (key.startsWith("PNotificationTone")) {
			// Stores the tone's length under "Duration" plus the key, such as
			// "DurationPNotificationTone7". That key doesn't start with PNotificationTone, so the
			// write does not re-enter this branch. This branch ignores applyingSameSettings, so
			// copied tones are measured too.
			int duration;
			try {
					MediaPlayer mp = MediaPlayer.create(this,
							Uri.parse(sharedPreferences.getString(key, "content://settings/system/notification_sound")));
					// create returns null for a URI it can't play, such as the empty string for
					// silence; the exception that follows, like any other, gives 0.
					duration = mp.getDuration();
					mp.release();
			} catch (Exception e) {
				duration = 0;
			}
			editor.putInt("Duration" + key, duration);
			editor.commit();
			AppLog.debug(logTag, "duration of notification tone (Duration" + key + ") : "
					+ String.valueOf(duration));
		} else if (key.startsWith("PVibPatern") && !applyingSameSettings) {
			if (sharedPreferences.getString(key, " ").equals("custom")) {
				pendingVibrateKey = key;
				 long[] pattern;
				String pref = key + "bu";
				if (sharedPreferences.contains(pref))
					pattern = Statics.parseMinutesList(sharedPreferences.getString(key + "bu", "0,1000,500,1000"));
				else
					pattern = Statics.parseMinutesList("0,1000,500,1000");
				new CalendarSnoozeDialogs.VibratePatternDialog(this,
										 pattern,
					new CalendarSnoozeDialogs.VibratePatternDialog.VibratePatternCallback() {

					@Override
					public void onPatternChanged(long[] oldPattern, long[] newPattern) {
						// The flag keeps the write of the joined pattern over "custom" from
						// opening the editor again, and the backup key seeds it next time.
						applyingSameSettings = true;
						String vibrate = Statics.joinMinutes(newPattern);
						saveString(pendingVibrateKey, vibrate);
						saveString(pendingVibrateKey+"bu", vibrate);
						applyingSameSettings = false;
					} });
			} else {
				vibratePattern(sharedPreferences.getString(key, "0"));
			}
		}
	}

	/**
	 * Uses commit, so the change listener runs before this returns.
	 */
	public void saveString(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * A repeat index of -1 plays the pattern once; any failure, including a missing vibrator
	 * service, is only printed.
	 */
	public void vibratePattern(String pattern) {
		try {
			Vibrator	vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(Statics.parseMinutesList(pattern), -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same query as createPreferenceScreen and copies each shared key into every
	 * calendar's key in one commit. For example, PVibrate=false gives PVibrate3=false and
	 * PVibrate7=false. The defaults match the screen's, except that PDelayWhileOnCall defaults to
	 * true here.
	 */
	@SuppressWarnings("deprecation")
	protected void copySettingsToCalendars() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Cursor cursor;
		String[] projection;
		String selection;

		ContentResolver contentResolver = getContentResolver();

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			projection = new String[] { "_id", "displayName" };
			selection = "access_level>=500";
		} else {
			projection = new String[] { "_id", "calendar_displayName" };
			selection = "calendar_access_level>=500";
		}

		cursor = contentResolver.query(getCalendarsUri(), projection, selection, null, null);
		// With no cursor, nothing is copied; when the cursor is empty, only a warning is logged
		// before it is closed.
		if (cursor == null)
			return;

		int count = cursor.getCount();
		String[] calendarids = new String[count];
		String[] calendarnames = new String[count];

		if (count < 1) {
			AppLog.warning(logTag, "no calendars found");
		} else {
			cursor.moveToFirst();
			int i = 0;
			do {
				calendarids[i] = cursor.getString(0);
				calendarnames[i] = cursor.getString(1);
				i++;
			} while (cursor.moveToNext());
			android.content.SharedPreferences.Editor editor = prefs.edit();
			for (int cal = 0; cal < count; cal++) {
				editor.putBoolean("PDelayWhileOnCall" + calendarids[cal],
							 prefs.getBoolean("PDelayWhileOnCall", true));
				editor.putBoolean("PVibrateOnCall" + calendarids[cal],
							 prefs.getBoolean("PVibrateOnCall", false));
				editor.putString("PNotificationTone" + calendarids[cal],
						prefs.getString("PNotificationTone",
								"content://settings/system/notification_sound"));
				editor.putBoolean("PVibrate" + calendarids[cal],
							 prefs.getBoolean("PVibrate", true));
				editor.putString("PVibPatern" + calendarids[cal],
						prefs.getString("PVibPatern", "0,2500"));
				editor.putBoolean("PLed" + calendarids[cal],
							 prefs.getBoolean("PLed", true));
				editor.putString("PLedColor" + calendarids[cal],
						prefs.getString("PLedColor", "Yellow"));
				editor.putBoolean("PSpeak" + calendarids[cal],
							 prefs.getBoolean("PSpeak", false));
				editor.putString("PSpeech" + calendarids[cal],
						prefs.getString("PSpeech", getString(R.string.speakdef)));
				editor.putBoolean("PShowAlert" + calendarids[cal],
							 prefs.getBoolean("PShowAlert", true));
				editor.putBoolean("PWake" + calendarids[cal],
							 prefs.getBoolean("PWake", false));
				editor.putBoolean("PRemind" + calendarids[cal],
							 prefs.getBoolean("PRemind", true));
				editor.putBoolean("PShowEvent" + calendarids[cal],
							 prefs.getBoolean("PShowEvent", true));
				editor.putBoolean("PSpeakReminder" + calendarids[cal],
							 prefs.getBoolean("PSpeakReminder", false));
				editor.putString("PSpeechReminder" + calendarids[cal],
						prefs.getString("PSpeechReminder", getString(R.string.speakdef)));
				editor.putString("PFirstSetNumber" + calendarids[cal],
						prefs.getString("PFirstSetNumber", "5"));
				editor.putString("PFirstSetTime" + calendarids[cal],
						prefs.getString("PFirstSetTime", "60"));
				editor.putString("PSecondSetNumber" + calendarids[cal],
						prefs.getString("PSecondSetNumber", "0"));
				editor.putString("PSecondSetTime" + calendarids[cal],
						prefs.getString("PSecondSetTime", "0"));
				editor.putBoolean("PCalEnabled" + calendarids[cal],
							 prefs.getBoolean("PCalEnabled", true));
				editor.putBoolean("PNotifyWear" + calendarids[cal],
						prefs.getBoolean("PNotifyWear", true));
			}
			editor.commit();
		}
		cursor.close();
	}

    /**
     * Explains why the permission is needed before the system prompt. OK requests it with code 0,
     * and the answer arrives in onRequestPermissionsResult; Cancel only closes the dialog.
     */
    public void requestPhoneStatePermission() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.accept_permission)
				.setMessage(R.string.Explanation_Read_Phone_State)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(calendarPreferences.this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						0);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
}

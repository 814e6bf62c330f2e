/*
 * Presents a preference that opens the system ringtone picker, preselecting the tone currently
 * stored under the preference's key. It records that key in RINGTONE_KEY so the result handler
 * knows which preference the chosen tone belongs to.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;

/**
 * Opens the system ringtone picker for request code 89 on the hosting activity.
 * calendarPreferences.onActivityResult stores the picked tone under RINGTONE_KEY.
 */
public class RingtonePreference extends Preference {

	/**
	 * Key of the preference whose picker was opened last.
	 */
	public static String RINGTONE_KEY = "";

	/**
	 * Sent as EXTRA_RINGTONE_TYPE and used for the default-tone fallback; setRingtoneType must be
	 * called before the click for another type to take effect.
	 */
	private int ringtoneType = RingtoneManager.TYPE_RINGTONE;

	public RingtonePreference(Context context) {
		super(context);
	}

	public void setRingtoneType(int type) {
		ringtoneType = type;
	}

	@Override
	protected void onClick() {
		// Set before the picker starts, because the result arrives later in another class that
		// reads this shared static to find the key.
		RINGTONE_KEY = getKey();

		// A missing value means the default tone of this type, "" means silent.
		String current = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), null);
		// Worked case: nothing stored gives the type's default uri, "" gives a null uri, and any
		// other string is parsed as the tone's uri.
		Uri existing = RingtoneManager.getDefaultUri(ringtoneType);
		if (current != null)
			existing = current.length() == 0 ? null : Uri.parse(current);

		// The picker is started from getContext() cast to Activity, so this preference must be
		// hosted by an Activity context or the click throws ClassCastException.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
		((Activity) getContext()).startActivityForResult(intent, 89);
	}
}

/*
 * Reads typed settings that are either shared by all alerts or stored per alert. When the boolean
 * PSameSettings is true or missing, the plain key is read. Otherwise the alert number is appended
 * to the key, so key X and nAlert 2 looks up X2. A missing chosen key yields defValue, with no
 * fallback to the shared key. The fallbacks passed to the getters are never reached, because
 * contains is checked first.
 */
package com.sybetra.development.calendarsnooze;

import android.content.SharedPreferences;

public class PreferenceHelper {
	
	public static String getStringPref(String key, int nAlert, String defValue, SharedPreferences pref) {
		String value = defValue;
    	
    	boolean inheritSettings = pref.getBoolean("PSameSettings", true);
		if (inheritSettings) {
	    	if (pref.contains(key))
	    		value = pref.getString(key, null);
		} else {
	    	if (pref.contains(key+String.valueOf(nAlert)))
	    		value = pref.getString(key+String.valueOf(nAlert), null);			
		}
		
		return value;
	}
		
    public static boolean getBooleanPref(String key, int nAlert, boolean defValue, SharedPreferences pref) {
		boolean value = defValue;

    	boolean inheritSettings = pref.getBoolean("PSameSettings", true);
		if (inheritSettings) {
	    	if (pref.contains(key))
	    		value = pref.getBoolean(key, true);
		} else {
	    	if (pref.contains(key+String.valueOf(nAlert)))
	    		value = pref.getBoolean(key+String.valueOf(nAlert), true);			
		}
		
		return value;
	}
    
    public static int getIntPref(String key, int nAlert, int defValue, SharedPreferences pref) {
		int value = defValue;

    	boolean inheritSettings = pref.getBoolean("PSameSettings", true);
		if (inheritSettings) {
	    	if (pref.contains(key))
	    		value = pref.getInt(key, 0);
		} else {
	    	if (pref.contains(key+String.valueOf(nAlert)))
	    		value = pref.getInt(key+String.valueOf(nAlert), 0);			
		}
		
		return value;
	}

}

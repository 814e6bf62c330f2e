/*
 * Defers preference setup: when the framework asks this fragment to create its preferences, it
 * passes the bundle and root key to the callback, or does nothing if none is set.
 */
package com.sybetra.development.calendarsnooze;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class CallbackPreferenceFragment extends PreferenceFragmentCompat {

    public PreferencesCallback callback;

    public void setCallback(PreferencesCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The callback must be set before the framework calls this method, or that call is missed.
        if (callback != null)
            callback.onPreferencesCreated(savedInstanceState,rootKey);
    }

    public interface PreferencesCallback {
        public void onPreferencesCreated(Bundle savedInstanceState, String rootKey);
    }
}

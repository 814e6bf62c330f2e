/*
 * Activity that only runs the base AppCompat creation and sets no content view.
 */
package com.sybetra.development.calendarsnooze;

import android.os.Bundle;

public class Settings_File extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

/*
 * Shows a one-button notice about the failed licence check and closes when the button is pressed.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Started by LicenseManager when the licence check has failed more than ten times. It only tells
 * the user; the check stays in force.
 */
public class deniedDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.denied_dialog);
		setTitle(R.string.licenseDeniedTitle);

		findViewById(R.id.deniedOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes this screen; nothing else is changed.
				finish();
			}
		});
	}
}

/*
 * Screen shown when permissions are missing, whether at alert time or on another launch. It plays
 * the default notification sound and vibrates, requests the permissions when OK is pressed and,
 * once calendar access is granted, passes the alert on. Denial of READ_PHONE_STATE alone is
 * accepted after a confirmation dialog, and the outcome is stored in the phonePermission
 * preference. Any calendar denial leaves the screen open so the user can press OK again.
 */
package com.sybetra.development.calendarsnooze;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MissingPermission extends AppCompatActivity {

    /**
     * The phone-state entry is optional: onRequestPermissionsResult lets it be refused, while both
     * calendar entries must be granted.
     */
    public String[] requiredPermissions = {"android.permission.WRITE_CALENDAR", "android.permission.READ_PHONE_STATE", "android.permission.READ_CALENDAR"};
    private Intent launchIntent;


    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        Boolean success = true;
        int i = 0;

        Boolean phonePermissionRequested = false;

        for (String pPermission : permissions) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (pPermission.equals("android.permission.READ_PHONE_STATE")) {
                    // Set when the phone permission was refused; it selects the dialog path below.
                    phonePermissionRequested = true;
                } else {
                    // A calendar denial blocks forwarding; nothing further happens and the
                    // activity stays open.
                    success = false;
                }
            } else if (pPermission.equals("android.permission.READ_PHONE_STATE") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // phone permission was granted => set preference to indicate that.
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                edit.putBoolean("phonePermission", true);
                edit.apply();
            }
            i++;
        }

        if (success == true) {

            if (phonePermissionRequested == true) {
                // OK accepts working without the phone permission, stores false and forwards.
                // Grant asks again, and that answer comes back into this method.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.phoneDenied)
                        .setMessage(R.string.noDelayCall)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                edit.putBoolean("phonePermission", false);
                                edit.apply();
                                Toast.makeText(MissingPermission.this, getString(R.string.Thanks), Toast.LENGTH_SHORT).show();
                                MissingPermission.this.forwardIntent();
                                MissingPermission.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.Grant, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MissingPermission.this.requestPermissions();
                            }
                        })
                        .show();

            } else {
                Toast.makeText(this, getString(R.string.Thanks), Toast.LENGTH_SHORT).show();
                forwardIntent();
                finish();
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_permission);

        // Kept so forwardIntent can pass on the extras from AlertReceiver, including
        // CurrentlyReminding, uri and action.
        launchIntent = this.getIntent();

        Button ok = findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissingPermission.this.requestPermissions();
            }
        });

        // Sound and vibration draw attention, because this screen can open during an alert; a
        // missing ringtone or vibrator is skipped.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (ringtone != null)
            ringtone.play();

        if (vibrator != null)
            vibrator.vibrate(500); // for 500 ms


    }

    private void requestPermissions() {
        if (requiredPermissions == null || requiredPermissions.length == 0)
            return;

        ActivityCompat.requestPermissions(this, requiredPermissions, 0);
    }

    private void forwardIntent() {

        // Only intents sent by AlertReceiver.dispatchAlert carry CurrentlyReminding. Those are
        // replayed to AlertService with all their original extras; any other launch opens the
        // snoozeCalendar activity.
        if (launchIntent.hasExtra("CurrentlyReminding")) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(this, AlertService.class);
            serviceIntent.putExtras(launchIntent);
            startService(serviceIntent);

        } else {
            Intent snoozeCIntent = new Intent();
            snoozeCIntent.setClass(this, snoozeCalendar.class);
            startActivity(snoozeCIntent);
        }

    }
}

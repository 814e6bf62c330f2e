/*
 * Builds the app's modal dialogs and the small state machines behind them. A confirmation flow
 * makes a six-digit code on the device and asks ServerApi to send it to an address. It checks what
 * the user types against that code and then reports the confirmed address in a server message;
 * static flags let a 15 second time-out and late server callbacks settle which one answers.
 * SnoozeSettingDialog chains type, amount, weekday, date and time pickers into one preset string
 * and hands it to a SnoozePresetListener. DateTimePicker runs a date picker and then a time picker
 * over one shared Calendar. ThemeTimePicker picks a start-end minute range that must not clash
 * with other themes, and VibratePatternDialog edits, records, types and tests a long[] vibration
 * pattern.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Groups static dialog helpers and nested dialog classes. The three static fields below are shared
 * by showEmailDialogPrefilled and sendSupportMessage, so whichever request starts last owns them.
 */
public class CalendarSnoozeDialogs {


    /**
     * Set by a time-out runnable once it has shown its failure dialog. Server callbacks check it
     * and stay silent, so the user never gets a second result dialog for a request that already
     * timed out. It is reset at the start of each request.
     */
    static boolean timedOut = false;
    /**
     * Set by a server callback once it has taken over the answer. The time-out runnable checks it,
     * so a request answered within 15 seconds gets no failure dialog.
     */
    static boolean responded = false;
    // Counts the requests; the time-out of an earlier request leaves the latest one alone.
    static int request = 0;


    /**
     * Show a Dialaog to let the user pick an e-mail address
     * @param context The context to show the dialog in
     */
    public static void showEmailDialog(Context context) {
        // Passing null leaves the address field empty, because the prefilled variant calls setText
        // only for a non-null, non-empty string.
        showEmailDialogPrefilled(context, null);
    }

    /**
     * Show a Dialaog to let the user pick an e-mail address
     * @param context The context to show the dialog in
     * @param prefill Something to pre-fill the dialog with
     */
    public static void showEmailDialogPrefilled(final Context context, final String prefill) {
        // Starts a request by clearing both shared flags and taking the next request number. The
        // time-out below compares its captured copy with the field and stays silent once a newer
        // request, from this flow or sendSupportMessage, has begun.
        timedOut = false;
        responded = false;
        final int thisRequest = ++request;
        // Not cancelable, so the user cannot close it while waiting. It is closed by whichever
        // comes first, a server callback or the 15 second time-out; cancel is also called by the
        // other, so it runs twice.
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.contacting));
        progress.setCancelable(false);
        Random r = new SecureRandom();
        // Six decimal digits: the first comes from nextInt(8) + 1, so it is never zero, and each
        // of the other five comes from nextInt(9). The string therefore always has exactly six
        // characters. The code is kept only in this closure and passed on to the confirmation
        // dialog.
        final String code = String.valueOf(r.nextInt(8) + 1) + (r.nextInt(9)) + (r.nextInt(9)) + (r.nextInt(9)) + (r.nextInt(9)) + (r.nextInt(9));
        final EditText input = new EditText(context);
        input.setHint(context.getString(R.string.mailHolder));
        // Used when the user returns through "change e-mail" on the confirmation dialog, so the
        // earlier address can be edited rather than typed again.
        if (prefill != null && !prefill.equals("")) {
            input.setText(prefill);
        }
        // Email-variation input type only changes the keyboard; validity is checked separately by
        // the TextWatcher against Patterns.EMAIL_ADDRESS.
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The EditText is wrapped twice. The inner FrameLayout carries margins of 8 dp on top and
        // 16 dp on each side, converted through Statics.dpToPx. The outer FrameLayout is what goes
        // to setView, so the inner one's margins apply inside it. The same pattern recurs in the
        // other text dialogs here.
        FrameLayout container = new FrameLayout(context);
        container.addView(input);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) Statics.dpToPx(16f / 2, context);
        params.leftMargin = (int) Statics.dpToPx(16f, context);
        params.rightMargin = (int) Statics.dpToPx(16f, context);
        container.setLayoutParams(params);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(container);
        // The dialog is built with create() rather than show(), so the TextWatcher can be attached
        // before it appears. getButton is used only after show, because the buttons do not exist
        // before that.
        final AlertDialog dialog = new android.app.AlertDialog.Builder(context)
                .setTitle(R.string.email_adress)
                .setMessage(R.string.email_adresss)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The address is read when OK is pressed, after the watcher has let the
                        // button be enabled for a matching address only. It is captured as final
                        // for the callbacks and for a later "change e-mail" prefill.
                        final String email = input.getText().toString();
                        // Both callbacks follow the same order: log, close the progress dialog,
                        // and then, unless the time-out has already answered, mark the request as
                        // responded and show the result on the UI thread.
                        ServerApi.ServerCallback scb = new ServerApi.ServerCallback() {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                                AppLog.info("calendarSnooze", "Successfully sent confirmation code");
                                progress.cancel();
                                // A callback that arrives after the 15 second time-out finds
                                // timedOut set and shows nothing, so the user does not get a
                                // failure dialog followed by a success dialog.
                                if (!timedOut) {
                                    responded = true;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hands on the same code and address. The comparison
                                            // happens entirely on the device, against the code
                                            // generated above.
                                            showConfirmationDialog(context, code, email);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                super.onFailure(e);
                                AppLog.info("calendarSnooze", "Failed to send confirmation code");
                                progress.cancel();
                                if (!timedOut) {
                                    responded = true;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // show() returns the AlertDialog, and its
                                            // android.R.id.message view is the TextView holding
                                            // the failure message. It is fetched so its movement
                                            // method can be set after display.
                                            TextView linkTextView = (TextView) new AlertDialog.Builder(context)
                                                    .setTitle(R.string.failed_title)
                                                    .setMessage(R.string.failed_message)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    })
                                                    .setNeutralButton(R.string.convertwebsite, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Opens the web address with ACTION_VIEW through
                                                            // startActivity on the dialog's context, leaving it
                                                            // to whichever app handles the link.
                                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                                            i.setData(Uri.parse("https://convert.app-vendor.example"));
                                                            context.startActivity(i);
                                                        }
                                                    })
                                                    .show().findViewById(android.R.id.message);
                                            // LinkMovementMethod lets links inside the failure
                                            // message text respond to taps instead of being plain
                                            // text.
                                            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
                                        }
                                    });
                                }
                            }
                        };
                        // The request is sent before the progress dialog and the time-out are set
                        // up. A very fast callback can therefore cancel the progress dialog before
                        // it is shown; responded is then already true, so the time-out stays
                        // silent.
                        ServerApi.sendConfirmation(email, code, scb);
                        progress.show();
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Showing a dialog whose Activity window is gone throws
                                // WindowManager.BadTokenException. The outer catch swallows it, so
                                // a time-out firing after the screen was closed has no effect.
                                try {
                                    try {
                                        // Cancelling the progress dialog here may repeat a cancel
                                        // already done by a callback. Any exception from it is
                                        // ignored so the time-out check still runs.
                                        progress.cancel();
                                    } catch (Exception ignore) {
                                    }
                                    // The failure dialog appears only when no callback has
                                    // answered and no newer request has replaced this one. For
                                    // example, a request numbered 3 does nothing here once request
                                    // has become 4.
                                    if (!responded && thisRequest == request) {
                                        // Set before the dialog is shown, so a callback arriving
                                        // just afterwards sees it and does not show a second
                                        // dialog.
                                        timedOut = true;
                                        AppLog.warning("calendarSnooze", "sending confirmation code timeout");
                                        new android.app.AlertDialog.Builder(context)
                                                .setTitle(R.string.failed_title)
                                                .setMessage(R.string.failed_message)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .show();
                                    }
                                } catch (WindowManager.BadTokenException ignore) {
                                }
                            }
                        }, 15000);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // User cancelled the dialog
                    }
                })
                .create();
        // Now configure the dialog, but overwrite some listeners
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every keystroke: the OK button is enabled exactly when the whole
                // text matches Patterns.EMAIL_ADDRESS. The same test runs once after show for the
                // prefilled text.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                        setEnabled(Patterns.EMAIL_ADDRESS.matcher(s).
                                matches());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Now show the dialog
        dialog.show();
        // Enable the positive button only for a valid address
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(Patterns.EMAIL_ADDRESS.matcher(input.getText()).matches());
    }

    /**
     * Ask the user for a confirmation code
     * @param context The context to show this dialog in
     * @param code The code to compare to the provided code
     * @param email The email adress the code was sent to
     */
    public static void showConfirmationDialog(final Context context, final String code, final String email) {
        // Number input type brings up a digit keyboard; the text is still compared as a String
        // with the six-digit code.
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        FrameLayout container = new FrameLayout(context);
        container.addView(input);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) Statics.dpToPx(16f / 2, context);
        params.leftMargin = (int) Statics.dpToPx(16f, context);
        params.rightMargin = (int) Statics.dpToPx(16f, context);
        container.setLayoutParams(params);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(container);
        // The confirmation text resource carries the placeholder %email, which is replaced
        // literally with the address the code was sent to.
        String txt = context.getString(R.string.confirm_text).replace("%email", email);
        final AlertDialog dialog = new android.app.AlertDialog.Builder(context)
                .setTitle(R.string.confirm_title)
                .setMessage(txt)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final String enteredCode = input.getText().toString();
                        // Exact String comparison: any extra character, such as a leading space or
                        // a seventh digit, makes the entry fail.
                        if (enteredCode.equals(code)) {
                            sendSupportMessage(context, email);
                        } else {
                            // A wrong entry shows a short toast and opens a fresh copy of this
                            // dialog with the same code and address. The user can retry any number
                            // of times without a new code being sent.
                            Toast.makeText(context, R.string.no_match, Toast.LENGTH_SHORT).show();
                            showConfirmationDialog(context, code, email);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNeutralButton(R.string.change_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes back to the address dialog with the old address filled in. Pressing
                        // OK there generates a brand new code, and the old one is then no longer
                        // used.
                        showEmailDialogPrefilled(context, email);
                    }
                })
                .show();
        // Now configure the dialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                setEnabled(false);
        // OK starts disabled after show and is enabled as soon as at least one digit has been
        // typed. Emptying the field disables it again.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                            setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                            setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Send a message to the server the details have been validated
     * @param context The context to show the message in
     * @param email The confirmed e-mail address
     */
    public static void sendSupportMessage(final Context context, String email) {
        // Takes over the same static flags and request counter as the address flow. Starting this
        // request makes a still-pending time-out of the address request find a newer request
        // number and stay silent.
        timedOut = false;
        responded = false;
        final int thisRequest = ++request;
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.contacting));
        progress.setCancelable(false);
        // Mirrors the address flow's callback: close the progress dialog, and unless the time-out
        // has already answered, mark the request as responded and show success or failure on the
        // UI thread.
        ServerApi.ServerCallback scb = new ServerApi.ServerCallback() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                AppLog.info("calendarSnooze", "Successfully sent confirmation code");
                progress.cancel();
                if (!timedOut) {
                    responded = true;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new android.app.AlertDialog.Builder(context)
                                    .setTitle(R.string.request_title)
                                    .setMessage(R.string.request_message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //dismiss the dialog
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                AppLog.info("calendarSnooze", "Failed to send confirmation code");
                progress.cancel();
                if (!timedOut) {
                    responded = true;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new android.app.AlertDialog.Builder(context)
                                    .setTitle(R.string.failed_title)
                                    .setMessage(R.string.failed_message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //dismiss the dialog
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        };
        // Sends a message of kind "csc" whose body is the confirmed address, a newline, then
        // Locale.getDefault().toString(). For example, an address on the first line and en_US on
        // the second.
        ServerApi.sendServerMessage("csc", email + "\n" + Locale.getDefault(), scb);
        progress.show();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progress.cancel();
                if (!responded && thisRequest == request) {
                    timedOut = true;
                    AppLog.warning("calendarSnooze","sending server message timeout");
                    new android.app.AlertDialog.Builder(context)
                            .setTitle(R.string.failed_title)
                            .setMessage(R.string.failed_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        }, 15000);
    }

    /**
     * Initializes a popup for the user to edit snooze presets
     */
    public static class SnoozeSettingDialog {
        /**
         * Values of step: 0 before the first dialog, stepOne while the type dialog is open,
         * stepTwo after a type choice is handled, and 3 after an until-type choice. The handlers
         * check it so one choice, reported both by a check change and by an OK click, opens the
         * next dialog only once.
         */
        public final int stepOne = 1;
        public final int stepTwo = 2;
        /**
         * Shared by every dialog in the chain as its cancel action. It reports onPickerClosed(2)
         * so the listener can tell a cancel apart from a normal finish, which reports 1.
         */
        public DialogInterface.OnClickListener cancelListener;
        /**
         * Month lengths indexed from 0 = January, with February at 29, so a 29th of February can
         * be chosen. Read by the date picker for its day maximum and by isValidSnooze for M
         * presets.
         */
        private static int[] daysPerMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        private SnoozePresetListener listener = null;
        private String title = "";
        /**
         * Preset being edited, upper-cased by the constructor. Every picker reads it to preselect
         * its controls, and every onPresetPicked call passes it back unchanged as the old value.
         */
        private String value = "";
        private int step = 0;

        /**
         * Called by the user to set one snooze preset
         * @param dialogTitle The title of the window that asks the user to set a snooze preset
         * @param value The preset the user can manipulate
         * @param snoozePresetListener The listener to send changed to
         */
        public SnoozeSettingDialog(String dialogTitle, String value, SnoozePresetListener snoozePresetListener) {
            // Checks listener for null at call time, since it is assigned only after this listener
            // is created.
            this.cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPickerClosed(2);
                    }
                }
            };
            this.title = dialogTitle;
            this.listener = snoozePresetListener;
            // value must be non-null. Upper-casing lets the startsWith and contains tests in the
            // pickers match presets typed in lower case.
            this.value = value.toUpperCase();
        }

        /**
         *  Called to show the first dialog if a listener is present
         * @param ctx Context of the user interface
         */
        public void show(Context ctx) {
            // Without a listener nothing is shown, because every result path calls listener
            // methods unconditionally.
            if (listener != null) {
                showTypeDialog(ctx);
            }
        }

        /**
         *  Handles a selection of a preset snooze type
         * @param ctx Context of the user interface
         * @param id The id of the clicked RadioButton
         * @param save Wether the selection should be stored (tick clicked) or the next popup should be shown
         * @return true if the type dialog can be closed
         */
        private boolean onTypeChecked(Context ctx, int id, boolean save) {
            // Returns true when the type dialog should close because a follow-up dialog was opened
            // or a save was made. Returns false when the choice only marks a radio button and
            // waits for OK. Does nothing unless step is stepOne, so a second report of the same
            // choice is ignored.
            boolean cancelBecauseClicked = true;
            if (step == stepOne) {
                switch (id) {
                    // "Snooze for an amount" opens the amount dialog at once, whether reached by a
                    // check change or by OK.
                    case R.id.prefor:
                        showForDialog(ctx);
                        step = stepTwo;
                        break;
                    // Plain "for" and "until" choices save a bare F or U preset only when OK is
                    // pressed (save true). A mere check change returns false so the dialog stays
                    // open.
                    case R.id.picfor:
                        if (save) {
                            listener.onPresetPicked(this.value, "F");
                            listener.onPickerClosed(1);
                            step = stepTwo;
                            break;
                        }
                        cancelBecauseClicked = false;
                        break;
                    case R.id.preunt:
                        showUntilDialog(ctx);
                        step = stepTwo;
                        break;
                    case R.id.picunt:
                        if (save) {
                            listener.onPresetPicked(this.value, "U");
                            listener.onPickerClosed(1);
                            step = stepTwo;
                            break;
                        }
                        cancelBecauseClicked = false;
                        break;
                    // An id that matches no case, such as View.NO_ID from OK with nothing checked,
                    // leaves the dialog open.
                    default:
                        cancelBecauseClicked = false;
                }
            }
            return cancelBecauseClicked;
        }

        /**
         * Displays a dialog to set the user preset type
         * @param ctx The context to show the dialog in
         */
        private void showTypeDialog(final Context ctx) {
            // Rearms the guard in onTypeChecked, so each showing of the type dialog can be handled
            // once.
            step = stepOne;
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
            LayoutInflater adbInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = adbInflater.inflate(R.layout.snooze_setting_popup, null);

            adb.setTitle(this.title);
            adb.setMessage(R.string.snooze_type_select);
            adb.setView(dialogView);
            final RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.snoozeSetting);
            // Cleared before preselecting, so an empty getCheckedRadioButtonId below really means
            // no preset matched.
            rg.clearCheck();
            // Preselects from the current preset: exactly "U" or "F" pick the plain choices; a
            // letter U, B, E, T, D, M or W followed by more text picks "until"; a positive number
            // picks "for". For example, "W2T480" checks preunt, "30" checks prefor, and "X" checks
            // nothing.
            if (this.value.equals("U")) {
                rg.check(R.id.picunt);
            } else if (this.value.equals("F")) {
                rg.check(R.id.picfor);
            } else if ((this.value.startsWith("U") || this.value.startsWith("B")
                    || this.value.startsWith("E") || this.value.startsWith("T")
                    || this.value.startsWith("D") || this.value.startsWith("M")
                    || this.value.startsWith("W")) && this.value.length() > 1) {
                rg.check(R.id.preunt);
            } else if (parseMinutes(this.value) > 0) {
                rg.check(R.id.prefor);
            }
            // Handles the checked button as a deliberate choice (save true), then closes the type
            // dialog whether or not a follow-up dialog opened.
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    onTypeChecked(ctx, rg.getCheckedRadioButtonId(), true);
                    dialog.cancel();
                }
            });
            adb.setNegativeButton(android.R.string.cancel, this.cancelListener);
            // Switches to free text entry; the type dialog closes right after the text dialog
            // opens.
            adb.setNeutralButton(R.string.asText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showCustomValueDialog(ctx);
                    dialog.cancel();
                }
            });
            final AlertDialog dialog = adb.create();
            // With nothing preselected, OK starts disabled. This goes through OnShowListener
            // because getButton returns null until the dialog has been shown.
            if (rg.getCheckedRadioButtonId() == View.NO_ID) {
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                });
            }
            // A new check enables OK and is handled immediately with save false. For the "for" and
            // "until" choices this opens the next dialog and closes this one; plain F or U just
            // stay selected.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup arg0, int id) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    boolean cancelBecauseClicked = onTypeChecked(ctx, id, false);
                    if (cancelBecauseClicked) {
                        dialog.cancel();
                    }
                }

            });
            // Set a listener for the checked radio button
            RadioButton rb = (RadioButton) dialogView.findViewById(rg.getCheckedRadioButtonId());
            // Tapping an already checked RadioButton does not change the group, so
            // onCheckedChanged would not fire. This click listener lets the user continue with the
            // preselected choice, for example reopening the amount dialog for "30".
            if (rb != null) {
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        boolean cancelBecauseClicked = onTypeChecked(ctx, v.getId(), false);
                        if (cancelBecauseClicked) {
                            dialog.cancel();
                        }
                    }
                });
            }
            dialog.show();
        }

        /**
         * Shows a dialog to let the user enter a custom preset
         * @param ctx Context of the user interface
         */
        private void showCustomValueDialog(final Context ctx) {
            // Prefilled with the upper-cased preset so it can be edited in place rather than typed
            // from scratch.
            final EditText input = new EditText(ctx);
            input.setText(this.value);
            FrameLayout container = new FrameLayout(ctx);
            container.addView(input);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) Statics.dpToPx(16f / 2, ctx);
            params.leftMargin = (int) Statics.dpToPx(16f, ctx);
            params.rightMargin = (int) Statics.dpToPx(16f, ctx);
            container.setLayoutParams(params);
            FrameLayout frame = new FrameLayout(ctx);
            frame.addView(container);

            final AlertDialog dialog = (new android.app.AlertDialog.Builder(ctx, R.style.popupStyle))
                    .setTitle(this.title)
                    .setMessage(R.string.defsnoozed)
                    .setView(frame)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Reports the text exactly as typed; it is not upper-cased here,
                            // although isValidSnooze upper-cases its own copy while checking.
                            listener.onPresetPicked(value, input.getText().toString());
                            listener.onPickerClosed(1);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, this.cancelListener).create();
            // Now configure the dialog, but overwrite some listeners
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // OK follows isValidSnooze on every edit. The button is disabled right after
                    // show, so the prefilled text is not accepted until it has been edited at
                    // least once.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).
                            setEnabled(isValidSnooze(s.toString()));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Now show the dialog
            dialog.show();
            // Disable the positive button by default
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * Shows a dialog to let the user select an amount of time
         * @param ctx Context of the user interface
         */
        private void showForDialog(final Context ctx) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx, R.style.popupStyle);
            LayoutInflater adbInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = adbInflater.inflate(R.layout.snooze_for, null);

            adb.setTitle(this.title);
            adb.setMessage(R.string.snooze_for_time);
            adb.setView(dialogView);
            final RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
            // Minutes is the default unit when the preset is not a positive number.
            rg.check(R.id.radioM);
            final NumberPicker np = (NumberPicker) dialogView.findViewById(R.id.numPicker);
            // Gives -1 for anything that is not a plain integer, so only a numeric "for" preset
            // preselects the picker.
            int presetMinutes = parseMinutes(this.value);
            // The picker offers 1 to 99 of the chosen unit. Zero is excluded, so a "for" preset is
            // always positive, which isValidSnooze and showTypeDialog both expect.
            np.setMaxValue(99);
            np.setMinValue(1);
            if (presetMinutes > 0) {
                // Uses the largest unit that divides the minutes exactly. For example, 10080 gives
                // 1 week, 2880 gives 2 days, 120 gives 2 hours, and 90 stays as 90 minutes.
                if (presetMinutes % (60 * 24 * 7) == 0) {
                    rg.check(R.id.radioW);
                    np.setValue(presetMinutes / (60 * 24 * 7));
                } else if (presetMinutes % (60 * 24) == 0) {
                    rg.check(R.id.radioD);
                    np.setValue(presetMinutes / (60 * 24));
                } else if (presetMinutes % 60 == 0) {
                    rg.check(R.id.radioH);
                    np.setValue(presetMinutes / 60);
                } else {
                    rg.check(R.id.radioM);
                    np.setValue(presetMinutes);
                }
            }
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Scales the picked count back to minutes by the checked unit; minutes needs
                    // no case. For example, 3 with days checked gives 3 × 1440 = 4320, reported as
                    // "4320".
                    int minutes = np.getValue();
                    switch (rg.getCheckedRadioButtonId()) {
                        case R.id.radioH:
                            minutes *= 60;
                            break;
                        case R.id.radioD:
                            minutes *= 60 * 24;
                            break;
                        case R.id.radioW:
                            minutes *= 60 * 24 * 7;
                            break;
                    }
                    listener.onPresetPicked(value, Integer.toString(minutes));
                    listener.onPickerClosed(1);
                }
            });
            adb.setNegativeButton(android.R.string.cancel, this.cancelListener);
            adb.show();
        }

        /**
         * Shows a dialog to let the user select the type of an until preset
         * @param ctx Context of the user interface
         */
        private void showUntilDialog(final Context ctx) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx, R.style.popupStyle);
            LayoutInflater adbInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = adbInflater.inflate(R.layout.snooze_until_type, null);

            adb.setTitle(this.title);
            adb.setMessage(R.string.snooze_until_type);
            adb.setView(dialogView);
            final RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.untilSetting);
            rg.clearCheck();
            // Preselects the until type from the preset's first letter, counting it only when more
            // text follows: T means time of day, W weekday, B or E before or after the event, D or
            // M date.
            if (this.value.startsWith("T") && this.value.length() > 1) {
                rg.check(R.id.UT);
            } else if (this.value.startsWith("W") && this.value.length() > 1) {
                rg.check(R.id.UW);
            } else if ((this.value.startsWith("E") || this.value.startsWith("B")) && this.value.length() > 1) {
                rg.check(R.id.UBE);
            } else if ((this.value.startsWith("D") || this.value.startsWith("M")) && this.value.length() > 1) {
                rg.check(R.id.UD);
            }
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // With nothing checked the id is View.NO_ID, which matches no case in
                    // onUntilChecked, so nothing opens.
                    onUntilChecked(ctx, rg.getCheckedRadioButtonId());
                }
            });
            adb.setNegativeButton(android.R.string.cancel, this.cancelListener);
            final AlertDialog dialog = adb.create();
            // Disable the button if necessary
            if (rg.getCheckedRadioButtonId() == View.NO_ID) {
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                });
            }
            // A new check opens the matching detail dialog at once and dismisses this one.
            // Dismiss, unlike cancel, does not run cancel listeners.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup arg0, int id) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    onUntilChecked(ctx, id);
                    dialog.dismiss();
                }
            });
            // Set a listener for the checked radio button
            RadioButton rb = (RadioButton) dialogView.findViewById(rg.getCheckedRadioButtonId());
            // Covers tapping the preselected RadioButton again, which fires no check-change event.
            if (rb != null) {
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUntilChecked(ctx, v.getId());
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        }

        /**
         * Handles a selection of a preset until type
         * @param ctx Context of the user interface
         * @param id The id of the clicked RadioButton
         */
        private void onUntilChecked(Context ctx, int id) {
            // Acts only once per until-type dialog: the first handled choice moves step to 3. A
            // later report, such as OK after a check change, is then ignored.
            if (step == stepTwo) {
                switch (id) {
                    case R.id.UT:
                        // An empty prefix yields a plain time-of-day preset "T" followed by the
                        // minute of the day.
                        this.showUntilTimeDialog(ctx, "");
                        step = 3;
                        break;
                    case R.id.UW:
                        this.showUntilWeekdayDialog(ctx);
                        step = 3;
                        break;
                    case R.id.UD:
                        this.showUntilDateDialog(ctx);
                        step = 3;
                        break;
                    case R.id.UBE:
                        this.showUntilBeforeDialog(ctx);
                        step = 3;
                        break;
                }
            }
        }

        /**
         * Shows a dialog to set a "until [x] before [y]" preset
         * @param ctx Context of the user interface
         */
        private void showUntilBeforeDialog(final Context ctx) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx, R.style.popupStyle);
            LayoutInflater adbInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = adbInflater.inflate(R.layout.snooze_until_be, null);

            adb.setTitle(this.title);
            adb.setMessage(R.string.snooze_until_be);
            adb.setView(dialogView);
            final RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
            rg.check(R.id.radioM);
            final NumberPicker np = (NumberPicker) dialogView.findViewById(R.id.numPicker);
            // Skips the leading B or E and parses the rest as minutes. For example, "E120" gives
            // 120, shown as 2 hours with "after" checked. A preset that is not B or E followed by
            // digits, such as "F", parses to -1 and keeps the defaults.
            int presetMinutes = 0;
            if (this.value.length() > 0) {
                presetMinutes = parseMinutes(this.value.substring(1));
            }
            np.setMaxValue(99);
            // Unlike the amount dialog, 0 is allowed here, so "B0" and "E0" can be chosen;
            // isValidSnooze accepts 0 for these.
            np.setMinValue(0);
            if (presetMinutes > 0) {
                if (presetMinutes % (60 * 24 * 7) == 0) {
                    rg.check(R.id.radioW);
                    np.setValue(presetMinutes / (60 * 24 * 7));
                } else if (presetMinutes % (60 * 24) == 0) {
                    rg.check(R.id.radioD);
                    np.setValue(presetMinutes / (60 * 24));
                } else if (presetMinutes % 60 == 0) {
                    rg.check(R.id.radioH);
                    np.setValue(presetMinutes / 60);
                } else {
                    rg.check(R.id.radioM);
                    np.setValue(presetMinutes);
                }
            }

            // Second group chooses the letter: B by default, E when the current preset starts with
            // E.
            final RadioGroup rg2 = (RadioGroup) dialogView.findViewById(R.id.radioGroup2);
            rg2.check(R.id.radioB);
            if (value.startsWith("E")) {
                rg2.check(R.id.radioE);
            }

            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Same unit scaling as the amount dialog, then prefixed by the chosen letter.
                    // For example, 2 hours with B gives "B120".
                    int minutes = np.getValue();
                    switch (rg.getCheckedRadioButtonId()) {
                        case R.id.radioH:
                            minutes *= 60;
                            break;
                        case R.id.radioD:
                            minutes *= 60 * 24;
                            break;
                        case R.id.radioW:
                            minutes *= 60 * 24 * 7;
                            break;
                    }
                    switch (rg2.getCheckedRadioButtonId()) {
                        case R.id.radioB:
                            listener.onPresetPicked(value, "B" + Integer.toString(minutes));
                            break;
                        case R.id.radioE:
                            listener.onPresetPicked(value, "E" + Integer.toString(minutes));
                            break;
                    }
                    listener.onPickerClosed(1);
                }
            });
            adb.setNegativeButton(android.R.string.cancel, this.cancelListener);
            adb.show();
        }

        /**
         * Shows a dialog to set "until [hh:mm]"
         * @param ctx Context of the user interface
         * @param present Present preset type and weekday, date or nothing
         */
        private void showUntilTimeDialog(final Context ctx, final String present) {
            // The picker opens at the current time unless the preset has a usable minute of the
            // day after its first T.
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            if (this.value.contains("T")) {
                // Takes everything after the first T. For "W2T480" that is "480"; for "T600" it is
                // "600". Values outside 0 to 1439, or non-numeric text, fall back to the current
                // time.
                int minuteOfDay = parseMinutes(this.value.substring(this.value.indexOf('T') + 1)); //minutes of the day
                if (minuteOfDay >= 0 && minuteOfDay < 60 * 24) {
                    // Splits minutes of the day into hour and minute. For example, 870 gives 30
                    // minutes and (870 − 30) / 60 = 14 hours.
                    min = minuteOfDay % 60;
                    hour = (minuteOfDay - min) / 60;
                }
            }
            TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    // The chosen time is stored as minutes of the day after the prefix built by
                    // earlier dialogs. For example, 14:30 with prefix "W2" gives "W2T870"; with an
                    // empty prefix it gives "T870".
                    listener.onPresetPicked(value, present + "T" + Integer.toString(hour * 60 + minute));
                    listener.onPickerClosed(1);
                }
            };

            // Follows the system 12 or 24 hour setting for display only; the stored value is
            // always minutes of the day.
            TimePickerDialog td = new TimePickerDialog(ctx, mTimeSetListener, hour, min, DateFormat.is24HourFormat(ctx));
            // Cancelling the time step reports onPickerClosed(2), even when earlier weekday or
            // date dialogs were confirmed.
            td.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onPickerClosed(2);
                    }
                }
            });
            td.show();
        }

        /**
         * Shows a dialog to let the user select a week day
         * @param ctx Context of the user interface
         */
        private void showUntilWeekdayDialog(final Context ctx) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx, R.style.popupStyle);
            LayoutInflater adbInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = adbInflater.inflate(R.layout.snooze_until_weekday, null);

            adb.setTitle(this.title);
            adb.setMessage(R.string.snooze_until_weekday);
            adb.setView(dialogView);
            final NumberPicker np = (NumberPicker) dialogView.findViewById(R.id.weekDayPicker);
            // Indexes 0 to 6 are labelled Monday to Sunday. The stored weekday is that index,
            // which isValidSnooze requires to be below 7.
            np.setMinValue(0);
            np.setMaxValue(6);
            np.setDisplayedValues(new String[] {ctx.getString(R.string.monday),ctx.getString(R.string.tuesday),
                    ctx.getString(R.string.wednesday),ctx.getString(R.string.thursday),ctx.getString(R.string.friday),
                    ctx.getString(R.string.saturday),ctx.getString(R.string.sunday)});
            // Preselects from the digits between W and the first T. For example, "W4T600" selects
            // index 4, labelled Friday.
            if (this.value.startsWith("W") && this.value.contains("T")) {
                np.setValue(parseMinutes(this.value.substring(1, this.value.indexOf('T'))));
            }
            adb.setNegativeButton(android.R.string.cancel, this.cancelListener);
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Confirming does not finish the chain; it opens the time dialog with prefix
                    // "W" plus the index, and that dialog reports the result.
                    showUntilTimeDialog(ctx, "W" + np.getValue());
                }
            });
            adb.show();
        }

        /**
         * Shows a dialog to let the user select a date
         * @param ctx Context of the user interface
         */
        private void showUntilDateDialog(final Context ctx) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx, R.style.popupStyle);
            LayoutInflater adbInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = adbInflater.inflate(R.layout.snooze_until_date, null);

            adb.setTitle(this.title);
            adb.setMessage(R.string.snooze_until_date);
            adb.setView(dialogView);
            final String[] dates;
            // The ordinal names come from one comma-separated resource. It must split into at
            // least 31 items, because NumberPicker needs one displayed value for each of 0 to 30.
            dates = ctx.getString(R.string.ordinalNumbers).split(",");
            // Index 0 means "any month"; indexes 1 to 12 are the months, one more than the month
            // number stored in the preset.
            final String[] months = {ctx.getString(R.string.anyMonth),ctx.getString(R.string.jan),ctx.getString(R.string.feb),
                    ctx.getString(R.string.mar),ctx.getString(R.string.apr),ctx.getString(R.string.may),
                    ctx.getString(R.string.jun),ctx.getString(R.string.jul),ctx.getString(R.string.aug),
                    ctx.getString(R.string.sep),ctx.getString(R.string.oct),ctx.getString(R.string.nov),
                    ctx.getString(R.string.dec)};
            final NumberPicker np = (NumberPicker) dialogView.findViewById(R.id.datePicker);
            final NumberPicker mp = (NumberPicker) dialogView.findViewById(R.id.monthPicker);
            np.setMinValue(0);
            np.setMaxValue(30);
            np.setDisplayedValues(dates);
            mp.setMinValue(0);
            mp.setMaxValue(12);
            mp.setDisplayedValues(months);
            // Stored months count from 0, so the picker is set one higher. For example,
            // "M1D14T600" selects index 2 (February) here and index 14 as the day.
            if (this.value.startsWith("M") && this.value.contains("D")) {
                mp.setValue(parseMinutes(this.value.substring(1, this.value.indexOf('D'))) + 1);
            }
            if (this.value.contains("D") && this.value.contains("T")) {
                np.setValue(parseMinutes(this.value.substring(this.value.indexOf('D') + 1, this.value.indexOf('T'))));
            }
            // Shortens the day list to the chosen month: February, index 2, reads daysPerMonth[1]
            // = 29 and sets the maximum to 28, giving indexes 0 to 28. "Any month" restores all
            // 31.
            mp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(final NumberPicker picker, final int oldVal,
                                          final int newVal) {
                    if (newVal > 0) {
                        np.setMaxValue(daysPerMonth[newVal-1]-1);
                    } else {
                        np.setMaxValue(30);
                    }
                }
            });
            adb.setNegativeButton(android.R.string.cancel, this.cancelListener);
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Month index 0 gives a monthly day preset "D<day>"; otherwise the month is
                    // shifted back by one, so February with day index 14 gives "M1D14". The time
                    // dialog then appends "T" and the minutes.
                    int month = mp.getValue();
                    int day = np.getValue();
                    if (month == 0) {
                        // day of every month
                        showUntilTimeDialog(ctx, "D" + day);
                    } else {
                        // the picker shows "any month" at 0, so the stored month is one less
                        showUntilTimeDialog(ctx, "M" + (month-1) + "D" + day);
                    }
                }
            });
            adb.show();
        }

        /**
         * Check if the custom preset has a valid format
         * @param preset The preset to validate
         * @return true if it is valid
         */
        public static boolean isValidSnooze(String preset) {
            // Accepts the first form that matches: a positive number of minutes, bare U or F, B or
            // E followed by minutes ≥ 0, T with minutes of day 0 to 1439, D<day 0–30>T<minutes>,
            // W<weekday 0–6>T<minutes>, or M<month 0–11>D<day below that month's
            // length>T<minutes>. For example, "W2T480" and "M1D28T0" pass, while "T1440",
            // "M1D29T0" and "U30" fail.
            boolean status = true;
            // Upper-cases only this local copy, so lower-case input validates the same way as the
            // stored form.
            preset = preset.toUpperCase();
            if (!(parseMinutes(preset) > 0) && !(preset.equals("U"))
                    && !(preset.equals("F"))
                    //before or until end of event
                    && !(preset.startsWith("B") && (parseMinutes(preset.substring(1)) >= 0))
                    && !(preset.startsWith("E") && parseMinutes(preset.substring(1)) >= 0)
                    //custom time
                    && !(preset.startsWith("T") && (parseMinutes(preset.substring(1)) >= 0)
                    && (parseMinutes(preset.substring(1)) < 60 * 24))
                    //day
                    && !(preset.startsWith("D") && (preset.contains("T")) && (parseMinutes(preset.substring(1, preset.indexOf('T'))) >= 0)
                    && (parseMinutes(preset.substring(1, preset.indexOf('T'))) < 31) && (parseMinutes(preset.substring(preset.indexOf('T') + 1)) >= 0)
                    && (parseMinutes(preset.substring(preset.indexOf('T') + 1)) < (60 * 24)))
                    //weekday
                    && !(preset.startsWith("W") && (preset.contains("T")) && (parseMinutes(preset.substring(1, preset.indexOf('T'))) >= 0)
                    && (parseMinutes(preset.substring(1, preset.indexOf('T'))) < 7) && (parseMinutes(preset.substring(preset.indexOf('T') + 1)) >= 0)
                    && (parseMinutes(preset.substring(preset.indexOf('T') + 1)) < (60 * 24)))
                    //month
                    && !(preset.startsWith("M") && (preset.contains("D")) && (preset.contains("T")) && (parseMinutes(preset.substring(1, preset.indexOf('D'))) >= 0)
                    && (parseMinutes(preset.substring(1, preset.indexOf('D'))) < 12) && (parseMinutes(preset.substring(preset.indexOf('D') + 1, preset.indexOf('T'))) >= 0)
                    && (parseMinutes(preset.substring(preset.indexOf('D') + 1, preset.indexOf('T'))) < daysPerMonth[parseMinutes(preset.substring(1, preset.indexOf('D')))]) &&
                    (parseMinutes(preset.substring(preset.indexOf('T') + 1)) >= 0) && (parseMinutes(preset.substring(preset.indexOf('T') + 1)) < (60 * 24)))
                    ) {
                status = false;
            }
            return status;
        }

        /**
         * Parses preset to int, if it contains a valid number
         * @param preset The preset to parse
         * @return The parsed number, or -1 if it is not a number
         */
        private static int parseMinutes(String preset) {
            // Returns -1 for any text that is not a plain int, including empty text and text with
            // letters. Negative numbers parse as they are, and every caller treats them as invalid
            // through its ≥ 0 or > 0 checks.
            int parsed = -1;
            try {
                parsed = Integer.parseInt(preset);
            } catch (Exception e) {
                // Do nothing
            }
            return parsed;
        }

        /**
         * A class rather than an interface, so callers override just what they need and the rest
         * falls back to logging. Both methods are package-private, so only subclasses in this
         * package can override them.
         */
        public static class SnoozePresetListener {
            /**
             * This callback is used to let the listening activity know that a picker has been closed.
             * @param success Has value 1 if the dialog was normally closed. Has value 2 if the dialog was
             *                      closed by user clicking cancel
             */
            void onPickerClosed(int success) {
                AppLog.info("snooze preset picker ", "snooze preset picker closed.");
            }

            /**
             * This callback is used to let the listening activity know that a preset has been picked
             * @param old The old calendar set
             * @param newSet The snooze preset the user decided to enter
             */
            void onPresetPicked(String old, String newSet) {
                AppLog.info("snooze preset picker ", "snooze preset picked: " + newSet + ". old set was  " + old + ".");
            }
        }
    }

    /**
     * Date and Time picker
     * The picker adjusts itself to the the theme color
     */
    public static class DateTimePicker {
        /**
         * Static, so every DateTimePicker uses the context of the most recently constructed one.
         */
        private static Context appContext;
        /**
         * One Calendar shared by all instances. show, the date listener and the time listener fill
         * it in that order before notifyCallback reads it.
         */
        private static final Calendar calendar = Calendar.getInstance();
        /**
         * Both extra callback arguments are null constants; onDateTimeSet always receives null for
         * first and second.
         */
        private static final Long nullableFirst = null;
        private static final Long nullableSecond = null;
        private DateTimeCallback callback = null;

        /**
         * Initializes a DateTime popup for the user to select date and time
         */
        public DateTimePicker(Context ctx) {
            appContext = ctx;
        }

        public void setCallback(DateTimeCallback callback) {
            this.callback = callback;
        }

        /**
         * Shows the date picker, starting at the given time
         * @param time The initial time in milliseconds
         */
        public void show(Long time) {
            // time must be non-null, because setTimeInMillis unboxes it. The calendar keeps the
            // time's seconds until the time step zeroes them.
            calendar.setTimeInMillis(time);
            showDatePicker();
        }

        /**
         * Calls the callback to the set time
         */
        private void notifyCallback() {
            if (callback != null) {
                // Reached only after both pickers are confirmed. Cancelling either one leaves the
                // callback uncalled.
                callback.onDateTimeSet(calendar.getTimeInMillis(), nullableFirst, nullableSecond);
            }
        }

        /**
         * Shows a date picker dialog, calls time picker
         */
        private void showDatePicker() {
            // The Calendar's MONTH is 0-based, the same convention DatePickerDialog uses, so it is
            // passed on unchanged.
            DatePickerDialog dpd = new DatePickerDialog(appContext, themeStyle(appContext), dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // DatePicker.setFirstDayOfWeek exists from API 21 (Lollipop); older devices keep their
            // default week start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dpd.getDatePicker().setFirstDayOfWeek(firstDayOfWeek());
            }
            dpd.show();
        }

        /**
         * Shows a time picker dialog, calls callback
         */
        private void showTimePicker() {
            TimePickerDialog tpd = new TimePickerDialog(appContext, themeStyle(appContext), timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(appContext));
            tpd.show();
        }

        /**
         * Returns a theme depending on the header color
         */
        private static int themeStyle(Context ctx) {
            // Maps the stored header colour preference to a matching picker style. A missing
            // preference reads as the default, and any value not listed keeps the Blue style.
            int style = R.style.DateTimePickerBlue;
            switch (PreferenceManager.getDefaultSharedPreferences(ctx).
                    getString("PHeaderColor", "#64B5F6")) {
                case "#64B5F6":
                    style = R.style.DateTimePickerBlue;
                    break;
                case "#F44336":
                    style = R.style.DateTimePickerRed;
                    break;
                case "#4CAF50":
                    style = R.style.DateTimePickerGreen;
                    break;
                case "#00BCD4":
                    style = R.style.DateTimePickerCyan;
                    break;
                case "#E040FB":
                    style = R.style.DateTimePickerMagenta;
                    break;
                case "#FFEB3B":
                    style = R.style.DateTimePickerYellow;
                    break;
                case "#E0E0E0":
                    style = R.style.DateTimePickerLtGrey;
                    break;
                case "#9E9E9E":
                    style = R.style.DateTimePickerGrey;
                    break;
                case "#616161":
                    style = R.style.DateTimePickerDkGrey;
                    break;
                case "#FFFFFF":
                    style = R.style.DateTimePickerWhite;
                    break;
            }
            return style;
        }

        /**
         * Returns the day of week that is set by the user
         * @return Day of week
         */
        private int firstDayOfWeek() {
            // Reads the "PFirstDay" preference: "mo" gives Monday, "sa" Saturday, and "su",
            // missing or any other value gives Sunday.
            int firstDayOfWeek = Calendar.SUNDAY;
            switch (PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString("PFirstDay", "su")) {
                case "su":
                default:
                    firstDayOfWeek = Calendar.SUNDAY;
                    break;
                case "mo":
                    firstDayOfWeek = Calendar.MONDAY;
                    break;
                case "sa":
                    firstDayOfWeek = Calendar.SATURDAY;
                    break;
            }
            return firstDayOfWeek;
        }

        // date set listener calls time picker
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Writes the picked date into the shared Calendar, keeping its hour and minute as
                // the time picker's starting point, then opens the time picker.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                showTimePicker();
            }
        };

        // time set listener overrides previous time, calls callback
        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Zeroing seconds and milliseconds makes the result a whole minute. For example, a
                // start time of 10:15:42.500 re-picked as 10:20 yields exactly 10:20:00.000.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                notifyCallback();
            }
        };

        /**
         * This interface is used so the returned date and time can be handled by the parent activity
         */
        public interface DateTimeCallback {
            /**
             * Receives the picked instant in milliseconds; first and second are passed as null by
             * this picker.
             */
            void onDateTimeSet(Long date, Long first, Long second);
        }
    }

    /**
     * Creates a dialog to set the time a theme is active in.
     */
    public static class ThemeTimePicker {
        /**
         * Range as "start-end" in minutes of the day, 0 to 1439. "0-1439" covers the whole day.
         * The constructor replaces it with the theme's stored range.
         */
        private String timeRange = "0-1439";
        private Theme theme = null;
        private ThemeRangeCallback callback;

        /**
         * Creates a theme time picker
         * @param theme The theme to select the range for
         * @param callback The callback to receive the range
         */
        public ThemeTimePicker(Theme theme, ThemeRangeCallback callback) {
            // theme must be non-null. Its getAt value is the range that the pickers start from and
            // that the overlap checks treat as already saved.
            timeRange = theme.getAt();
            this.theme = theme;
            this.callback = callback;
        }

        /**
         * Displays the dialog created from this object
         * @param ctx Context UI for the android API
         */
        public void show(Context ctx) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = new LinearLayout(ctx);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            View dialogView = li.inflate(R.layout.theme_time, null);
            layout.addView(dialogView);
            TabHost host = (TabHost) dialogView.findViewById(R.id.tabhost); //the tabholder
            // TabHost.setup is required before addTab when the host comes from an inflated layout
            // rather than a TabActivity.
            host.setup();
            //Tab 1
            TabHost.TabSpec spec = host.newTabSpec("start");
            spec.setContent(R.id.start_picker);
            spec.setIndicator(ctx.getString(R.string.starttime));
            host.addTab(spec);
            //Tab 2
            spec = host.newTabSpec("end");
            spec.setContent(R.id.end_picker);
            spec.setIndicator(ctx.getString(R.string.endtime));
            host.addTab(spec);

            final TimePicker start = (TimePicker) dialogView.findViewById(R.id.start_picker);
            final TimePicker end = (TimePicker) dialogView.findViewById(R.id.end_picker);
            start.setIs24HourView(DateFormat.is24HourFormat(ctx));
            end.setIs24HourView(DateFormat.is24HourFormat(ctx));
            try {
                // Any parsing failure, such as a missing dash or non-numeric parts, is logged and
                // the pickers keep their own initial time.
                String[] parts = this.timeRange.split("-");
                int startMinutes = Integer.valueOf(parts[0]);
                int endMinutes = Integer.valueOf(parts[1]);
                // Out-of-range ends are clamped into 0 to 1439 with a warning, so the pickers
                // always get a valid hour and minute.
                if (startMinutes < 0) {
                    startMinutes = 0;
                    AppLog.warning("theme time picker", "start time was smaller than 0.");
                }
                if (endMinutes < 0) {
                    endMinutes = 0;
                    AppLog.warning("theme time picker", "end time was smaller than 0.");
                }
                if (startMinutes > 1439) {
                    startMinutes = 1439;
                    AppLog.warning("theme time picker", "start time was smaller than 0.");
                }
                if (endMinutes > 1439) {
                    endMinutes = 1439;
                    AppLog.warning("theme time picker", "end time was smaller than 0.");
                }
                // Equal ends are read as the whole day. For example, "600-600" opens as 00:00 to
                // 23:59.
                if (startMinutes == endMinutes) {
                    startMinutes = 0;
                    endMinutes = 1439;
                }
                // Splits minutes into hour and minute; 750 becomes 12:30.
                start.setHour(startMinutes / 60);
                start.setMinute(startMinutes % 60);
                end.setHour(endMinutes / 60);
                end.setMinute(endMinutes % 60);
            } catch (Exception e) {
                AppLog.warning("theme time picker", "failed to set the old time with set \"" + this.timeRange + "\". Exception:");
                e.printStackTrace();
            }
            adb.setView(layout);
            // OK, cancel and all-day are buttons inside the inflated layout, not AlertDialog
            // buttons. Each handler dismisses the dialog itself.
            final AlertDialog dialog = adb.create();
            final Button okButton = (Button) dialogView.findViewById(R.id.ok);
            Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
            final Button allDayButton = (Button) dialogView.findViewById(R.id.allday);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int startHour = start.getHour();
                    int startMinute = start.getMinute();
                    int endHour = end.getHour();
                    int endMinute = end.getMinute();
                    int startMinutes = startMinute + (startHour * 60);
                    int endMinutes = endHour * 60 + endMinute;
                    // themeEditor.themeList.parseMinutes turns the range into a list of minute
                    // values. The checks below read its first and last entries as the range's
                    // ends.
                    List<Integer> rangeMinutes = themeEditor.themeList.parseMinutes(startMinutes + "-" + endMinutes);
                    for (Theme otherTheme : Theme.loadAll()) {
                        // The theme named "def" and the theme being edited are skipped. Any other
                        // theme with a range other than "0-0" also disables the all-day button.
                        if (!otherTheme.name.equals("def") && !otherTheme.name.equals(theme.name)) {
                            String at = otherTheme.getAt();
                            if (!at.equals("0-0")) {
                                allDayButton.setEnabled(false);
                                List<Integer> otherMinutes = themeEditor.themeList.parseMinutes(at);
                                for (Integer i : rangeMinutes) {
                                    if (otherMinutes.contains(i)) {
                                        // Where another theme's list ends on this start minute,
                                        // the start moves one later; where it starts on this end
                                        // minute, the end moves one earlier. For example, if
                                        // another theme ends at 600 and this one is 600-900, the
                                        // reported range becomes 601-900.
                                        if (i.equals(startMinutes) && otherMinutes.get(otherMinutes.size() - 1).equals(i)) {
                                            // the other theme ends where this one starts
                                            startMinutes++;
                                        } else if (i.equals(endMinutes) && otherMinutes.get(0).equals(i)) {
                                            // the other theme starts where this one ends
                                            endMinutes--;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If the adjustments make start equal end, nothing is reported and the dialog
                    // stays open.
                    if (startMinutes != endMinutes) {
                        callback.onRangeSelected(startMinutes + "-" + endMinutes);
                        dialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            allDayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the whole day without any overlap check; the button is disabled
                    // whenever another scheduled theme exists.
                    callback.onRangeSelected("0-1439");
                    dialog.dismiss();
                }
            });
            // One toast is reused for both warnings: its text is swapped by setText before each
            // show, so a new message replaces the old one.
            final Toast toast = Toast.makeText(ctx, R.string.start_end_warning, Toast.LENGTH_LONG);
            Boolean alreadyInUse = false;
            // Checks the saved range against every other scheduled theme before the user changes
            // anything, so a clash from earlier edits disables OK at once.
            List<Integer> savedMinutes = themeEditor.themeList.parseMinutes(this.timeRange);
            for (Theme theme : Theme.loadAll()) {
                if (!theme.name.equals("def") && !theme.name.equals(this.theme.name)) {
                    String at = theme.getAt();
                    if (!at.equals("0-0")) {
                        allDayButton.setEnabled(false);
                        List<Integer> otherMinutes = themeEditor.themeList.parseMinutes(at);
                        for (Integer i : savedMinutes) {
                            if (otherMinutes.contains(i)) {
                                // A shared minute counts as a clash unless it is just a touching
                                // end: this range's first minute equal to the other's last, or
                                // this range's last minute equal to the other's first. For
                                // example, 600-900 touching 360-600 at 600 passes.
                                if (!(savedMinutes.get(0).equals(i) && otherMinutes.get(otherMinutes.size() - 1).equals(i))) {
                                    if (!(savedMinutes.get(savedMinutes.size() - 1).equals(i) && otherMinutes.get(0).equals(i))) {
                                        alreadyInUse = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (alreadyInUse) {
                okButton.setEnabled(false);
                toast.setText(R.string.already_active_warning);
                toast.show();
            }
            // Re-runs the checks whenever the start changes: equal ends disable OK with the
            // start/end warning, and a clash with another theme disables it with the
            // already-active warning.
            start.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker v, int hourOfDay, int minute) {
                    int endHour = end.getHour();
                    int endMinute = end.getMinute();
                    int startMinutes = hourOfDay * 60 + minute;
                    int endMinutes = endMinute + (endHour * 60);
                    okButton.setEnabled(true);
                    if (startMinutes == endMinutes) {
                        okButton.setEnabled(false);
                        toast.setText(R.string.start_end_warning);
                        toast.show();
                    }
                    Boolean overlap = false;
                    List<Integer> rangeMinutes = themeEditor.themeList.parseMinutes(startMinutes + "-" + endMinutes);
                    for (Theme otherTheme : Theme.loadAll()) {
                        if (!otherTheme.name.equals("def") && !otherTheme.name.equals(theme.name)) {
                            String at = otherTheme.getAt();
                            if (!at.equals("0-0")) {
                                allDayButton.setEnabled(false);
                                List<Integer> otherMinutes = themeEditor.themeList.parseMinutes(at);
                                for (Integer i : rangeMinutes) {
                                    if (otherMinutes.contains(i)) {
                                        if (!(rangeMinutes.get(0).equals(i) && otherMinutes.get(otherMinutes.size() - 1).equals(i))) {
                                            if (!(rangeMinutes.get(rangeMinutes.size() - 1).equals(i) && otherMinutes.get(0).equals(i))) {
                                                overlap = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (overlap) {
                        okButton.setEnabled(false);
                        toast.setText(R.string.already_active_warning);
                        toast.show();
                    }
                    // Once the new start is acceptable, a warning toast still on screen is
                    // withdrawn.
                    if (okButton.isEnabled() && toast.getView().isShown()) {
                        toast.cancel();
                    }
                }
            });
            // Mirrors the start listener with the end time taken from the event and the start read
            // from its picker.
            end.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker v, int hourOfDay, int minute) {
                    int startHour = start.getHour();
                    int startMinute = start.getMinute();
                    int startMinutes = startMinute + (startHour * 60);
                    int endMinutes = hourOfDay * 60 + minute;
                    okButton.setEnabled(true);
                    if (startMinutes == endMinutes) {
                        okButton.setEnabled(false);
                        toast.setText(R.string.start_end_warning);
                        toast.show();
                    }
                    Boolean overlap = false;
                    List<Integer> rangeMinutes = themeEditor.themeList.parseMinutes(startMinutes + "-" + endMinutes);
                    for (Theme otherTheme : Theme.loadAll()) {
                        if (!otherTheme.name.equals("def") && !otherTheme.name.equals(theme.name)) {
                            String at = otherTheme.getAt();
                            if (!at.equals("0-0")) {
                                allDayButton.setEnabled(false);
                                List<Integer> otherMinutes = themeEditor.themeList.parseMinutes(at);
                                for (Integer i : rangeMinutes) {
                                    if (otherMinutes.contains(i)) {
                                        if (!(rangeMinutes.get(0).equals(i) && otherMinutes.get(otherMinutes.size() - 1).equals(i))) {
                                            if (!(rangeMinutes.get(rangeMinutes.size() - 1).equals(i) && otherMinutes.get(0).equals(i))) {
                                                overlap = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (overlap) {
                        okButton.setEnabled(false);
                        toast.setText(R.string.already_active_warning);
                        toast.show();
                    }
                }
            });
            dialog.show();
        }

        /**
         * This interface is used so the selected theme time range can be handled by the parent activity
         */
        public interface ThemeRangeCallback {
            void onRangeSelected(String range);
        }

    }

    /**
     * The constructor builds and shows the whole dialog; the object keeps no fields. Patterns use
     * the Vibrator layout of alternating pause and vibration durations in milliseconds, beginning
     * with a pause.
     */
    public static class VibratePatternDialog {
        /**
         * Creates a new dialog to set up a vibration pattern.
         * @param ctx UI context for use with android API
         */
        public VibratePatternDialog(Context ctx, final long[] pattern, final VibratePatternCallback callback) {
            final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.vibrate_pattern, null);
            final TextView add = (TextView) dialogView.findViewById(R.id.add);
            final LinearLayout body = (LinearLayout) dialogView.findViewById(R.id.body);
            final TextView record = (TextView) dialogView.findViewById(R.id.record);
            final TextView ok = (TextView) dialogView.findViewById(R.id.ok);
            TextView cancel = (TextView) dialogView.findViewById(R.id.cancel);
            TextView asText = (TextView) dialogView.findViewById(R.id.asText);
            TextView test = (TextView) dialogView.findViewById(R.id.test);
            // default pattern if none is given
            final long[] initial = (pattern == null) ?
                    new long[]{0, 1000, 50, 1000} : pattern;
            int index = 0;
            // Even indexes are pauses and odd ones are vibrations, so each row is tagged "w" or
            // "v". Zero entries create no row, which drops the leading 0 of a pattern.
            for (long l : initial) {
                if (l != 0) {
                    if (index % 2 == 1) {
                        // add vibration
                        final View child = inflater.inflate(R.layout.row_vibrate, null);
                        child.setTag("v");
                        EditText t = (EditText) child.findViewById(R.id.value);
                        Spinner s = (Spinner) child.findViewById(R.id.spinner);
                        // Multiples of 100 are shown in seconds, spinner position 1; others in
                        // milliseconds, position 0. For example, 1000 shows as "1.0" and 50 shows
                        // as "50". On reading, position 1 is multiplied by 1000.
                        if ((l % 100) == 0) {
                            s.setSelection(1);
                            t.setText(String.valueOf(l / 1000.0));
                        } else {
                            s.setSelection(0);
                            t.setText(String.valueOf(l));
                        }
                        TextView del = (TextView) child.findViewById(R.id.remove);
                        del.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After a row is removed, the add button is relabelled from the
                                // new last row: "add pause" after a vibration, otherwise "add
                                // vibration".
                                body.removeView(child);
                                View el = body.getChildAt(body.getChildCount() - 1);
                                if (el != null && el.getVisibility() == View.VISIBLE && Objects.equals(el.getTag(), "v")) {
                                    add.setText(R.string.addWait);
                                } else {
                                    add.setText(R.string.addVib);
                                }
                            }
                        });
                        body.addView(child);
                    } else {
                        final View child = inflater.inflate(R.layout.row_wait, null);
                        child.setTag("w");
                        EditText t = (EditText) child.findViewById(R.id.value);
                        Spinner s = (Spinner) child.findViewById(R.id.spinner);
                        if ((l % 100) == 0) {
                            s.setSelection(1);
                            t.setText(String.valueOf(l / 1000.0));
                        } else {
                            s.setSelection(0);
                            t.setText(String.valueOf(l));
                        }
                        TextView del = (TextView) child.findViewById(R.id.remove);
                        del.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                body.removeView(child);
                                View el = body.getChildAt(body.getChildCount() - 1);
                                if (el != null && el.getVisibility() == View.VISIBLE
                                        && Objects.equals(el.getTag(), "v")) {
                                    add.setText(R.string.addWait);
                                } else {
                                    add.setText(R.string.addVib);
                                }
                            }
                        });
                        body.addView(child);
                    }

                    // Keeps the add button's label in step with the last row after each row built
                    // from the initial pattern.
                    View el = body.getChildAt(body.getChildCount() - 1);
                    if (el != null && el.getVisibility() == View.VISIBLE && Objects.equals(el.getTag(), "v")) {
                        add.setText(R.string.addWait);
                    } else {
                        add.setText(R.string.addVib);
                    }
                }
                index++;
            }

            // Adds the opposite kind of the last visible row, so rows added here alternate. Each
            // new row starts at 1000 ms; as a multiple of 100 it is shown as "1.0" seconds.
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View el = body.getChildAt(body.getChildCount() - 1);
                    if (el != null && el.getVisibility() == View.VISIBLE && Objects.equals(el.getTag(), "v")) {
                        // add a pause after a vibration
                        final View child = inflater.inflate(R.layout.row_wait, null);
                        child.setTag("w");
                        EditText t = (EditText) child.findViewById(R.id.value);
                        Spinner s = (Spinner) child.findViewById(R.id.spinner);
                        if ((1000 % 100) == 0) {
                            s.setSelection(1);
                            t.setText(String.valueOf(1000 / 1000.0));
                        } else {
                            s.setSelection(0);
                            t.setText(String.valueOf(1000));
                        }
                        TextView del = (TextView) child.findViewById(R.id.remove);
                        del.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                body.removeView(child);
                                View el = body.getChildAt(body.getChildCount() - 1);
                                if (el != null && el.getVisibility() == View.VISIBLE && Objects.equals(el.getTag(), "v")) {
                                    add.setText(R.string.addWait);
                                } else {
                                    add.setText(R.string.addVib);
                                }
                            }
                        });
                        body.addView(child);
                    } else {
                        final View child = inflater.inflate(R.layout.row_vibrate, null);
                        child.setTag("v");
                        EditText t = (EditText) child.findViewById(R.id.value);
                        Spinner s = (Spinner) child.findViewById(R.id.spinner);
                        if ((1000 % 100) == 0) {
                            s.setSelection(1);
                            t.setText(String.valueOf(1000 / 1000.0));
                        } else {
                            s.setSelection(0);
                            t.setText(String.valueOf(1000));
                        }
                        TextView del = (TextView) child.findViewById(R.id.remove);
                        del.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                body.removeView(child);
                                View el = body.getChildAt(body.getChildCount() - 1);
                                if (el != null && el.getVisibility() == View.VISIBLE && Objects.equals(el.getTag(), "v")) {
                                    add.setText(R.string.addWait);
                                } else {
                                    add.setText(R.string.addVib);
                                }
                            }
                        });
                        body.addView(child);
                    }

                    // Relabels from the row just added, which is never null here.
                    View el2 = body.getChildAt(body.getChildCount() - 1);
                    if (el2.getVisibility() == View.VISIBLE) {
                        if (Objects.equals(el2.getTag(), "v")) {
                            add.setText(R.string.addWait);
                        } else {
                            add.setText(R.string.addVib);
                        }
                    }
                }
            });
            // The layout supplies its own OK, cancel, text, record and test controls, so the
            // AlertDialog gets no buttons of its own.
            final AlertDialog dialog = (new AlertDialog.Builder(ctx)).
                    setTitle(R.string.customvibratepatterntitle).
                    setMessage(R.string.customvibratepatterntextshort).
                    setView(dialogView).
                    create();
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog first, then rebuilds the pattern from the visible rows and
                    // reports it.
                    dialog.cancel();
                    List<Long> durations = new ArrayList<>();
                    // we must begin with a pause
                    durations.add((long) 0);
                    // Starting with tag "w" and a single 0 means a leading pause row adds to that
                    // initial 0. For example, rows pause 200 then vibrate 500 give {200, 500},
                    // while a leading vibration 500 gives {0, 500}.
                    String lastTag = "w";
                    for (int i = 0; i < body.getChildCount(); i++) {
                        View child = body.getChildAt(i);
                        if (child.getVisibility() == View.VISIBLE) {
                            EditText t = (EditText) child.findViewById(R.id.value);
                            Spinner s = (Spinner) child.findViewById(R.id.spinner);
                            long val;
                            String txt = t.getText().toString();
                            // A "." or "," marks a decimal value, with a comma read as a decimal
                            // point. For example, "1,5" in seconds gives round(1.5 × 1000) = 1500
                            // ms, and "2.4" in milliseconds rounds to 2.
                            if (txt.contains(".") || txt.contains(",")) {
                                if (s.getSelectedItemPosition() == 1) {
                                    val = Math.round(Double.parseDouble(txt.replace(',', '.')) * 1000);
                                } else {
                                    val = Math.round(Double.parseDouble(txt.replace(',', '.')));
                                }
                            } else {
                                val = txt.isEmpty() ? 0 : Long.parseLong(txt);   // a cleared field counts as 0
                                if (s.getSelectedItemPosition() == 1) {
                                    val *= 1000;
                                }
                            }
                            // Adjacent rows of the same kind, which can follow a deletion, are
                            // summed rather than breaking the alternation. For example, vibrate
                            // 500, vibrate 300, pause 200 gives {0, 800, 200}.
                            if (lastTag.equals(child.getTag())) {
                                durations.set(durations.size() - 1, val + (durations.get(durations.size() - 1)));
                            } else {
                                durations.add(val);
                            }
                            if (child.getTag() != null) {
                                lastTag = (String) child.getTag();
                            }
                        }
                    }
                    long[] durationArray = new long[durations.size()];
                    for (int i = 0; i < durations.size(); i++) {
                        durationArray[i] = durations.get(i);
                    }

                    // The old value passed on is the pattern shown at start, the default one when
                    // the caller gave null.
                    callback.onPatternChanged(initial, durationArray);
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Reports the caller's original pattern as both old and new, which may be
                    // null.
                    callback.onPatternChanged(pattern, pattern);
                }
            });
            asText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Edits the pattern shown at start as text, not the current rows. An accepted
                    // text replaces this dialog with a new one built from that pattern and the
                    // same callback.
                    editAsText(ctx, new VibratePatternCallback() {
                        @Override
                        public void onPatternChanged(long[] old, long[] vibratePattern) {
                            dialog.dismiss();
                            new VibratePatternDialog(ctx, vibratePattern, callback);
                        }
                    }, initial);
                }
            });
            test.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the array the same way as OK, summing same-kind neighbours after a
                    // leading 0, but only plays it.
                    List<Long> durations = new ArrayList<>();
                    // we must begin with a pause
                    durations.add((long) 0);
                    String lastTag = "w";
                    for (int i = 0; i < body.getChildCount(); i++) {
                        View child = body.getChildAt(i);
                        if (child.getVisibility() == View.VISIBLE) {
                            EditText t = (EditText) child.findViewById(R.id.value);
                            Spinner s = (Spinner) child.findViewById(R.id.spinner);
                            long val;
                            String txt = t.getText().toString();
                            if (txt.contains(".") || txt.contains(",")) {
                                if (s.getSelectedItemPosition() == 1) {
                                    val = Math.round(Double.parseDouble(txt.replace(',', '.')) * 1000);
                                } else {
                                    val = Math.round(Double.parseDouble(txt.replace(',', '.')));
                                }
                            } else {
                                val = txt.isEmpty() ? 0 : Long.parseLong(txt);   // a cleared field counts as 0
                                if (s.getSelectedItemPosition() == 1) {
                                    val *= 1000;
                                }
                            }
                            if (lastTag.equals(child.getTag())) {
                                durations.set(durations.size() - 1, val + (durations.get(durations.size() - 1)));
                            } else {
                                durations.add(val);
                            }
                            if (child.getTag() != null) {
                                lastTag = (String) child.getTag();
                            }
                        }
                    }
                    // The assembled pattern is played once; a repeat index of -1 means Vibrator
                    // does not loop it.
                    long[] durationArray = new long[durations.size()];
                    for (int i = 0; i < durations.size(); i++) {
                        durationArray[i] = durations.get(i);
                    }
                    ((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(durationArray, -1);
                }
            });
            // Sets the initial label from the last row. With no rows at all, the first add offers
            // a vibration.
            View el2 = body.getChildAt(body.getChildCount() - 1);
            if (el2 != null && el2.getVisibility() == View.VISIBLE && Objects.equals(el2.getTag(), "v")) {
                add.setText(R.string.addWait);
            } else {
                add.setText(R.string.addVib);
            }
            dialog.show();
            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A recorded pattern closes this dialog and opens a new editor for it;
                    // cancelling the recorder leaves this dialog as it was.
                    recordPattern(ctx, new VibratePatternCallback() {
                        @Override
                        public void onPatternChanged(long[] old, long[] vibratePattern) {
                            // Close current dialog, show new one
                            dialog.dismiss();
                            new VibratePatternDialog(ctx, vibratePattern, callback);
                        }
                    });
                }
            });
        }

        /**
         * Starts a dialog that a makes it possible to "record" a vibration pattern
         * @param ctx UI context for the android api
         * @param callback The callback to let know that a pattern has been recorded
         */
        private void recordPattern(final Context ctx, final VibratePatternCallback callback) {
            Button button = new Button(ctx);
            button.setText(ctx.getString(R.string.vibrate).toUpperCase());
            FrameLayout container = new FrameLayout(ctx);
            container.addView(button);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) Statics.dpToPx(16f / 2, ctx);
            params.leftMargin = (int) Statics.dpToPx(16f, ctx);
            params.rightMargin = (int) Statics.dpToPx(16f, ctx);
            container.setLayoutParams(params);
            FrameLayout frame = new FrameLayout(ctx);
            frame.addView(container);
            // Collects durations as comma-separated milliseconds. The leading "0," gives the
            // pattern no pause before the first vibration.
            final StringBuilder text = new StringBuilder();
            // a pause has to be at first
            text.append("0,");
            new AlertDialog.Builder(ctx, R.style.popupStyle)
                    .setTitle(R.string.recordLong)
                    .setMessage(R.string.recordmsg)
                    .setView(frame)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Strips the trailing comma left after the last press. For example, a
                            // 400 ms press, a 250 ms gap and a 600 ms press give "0,400,250,600".
                            String result = text.toString();
                            if (result.endsWith(",")) {
                                result = result.substring(0, result.length() - 1);
                            }
                            // Passes null as old value, since a recording has no earlier pattern.
                            // The text is converted by Statics.parseMinutesList.
                            callback.onPatternChanged(null, Statics.parseMinutesList(result));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            final Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // holds the time the button was last released
            final List<Long> time = new ArrayList<>();
            // A one-element list serves as a mutable holder that the anonymous listener can
            // update. 0 means the button has not been released yet, so no gap is recorded before
            // the first press.
            time.add(0, 0L);
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On release the vibration stops, the held time is appended as a vibration
                    // length, and the release moment is kept for the next gap.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        vibrator.cancel();
                        // Both times come from the same MotionEvent clock, so their difference is
                        // the press length in milliseconds.
                        long press = event.getEventTime() - event.getDownTime();
                        text.append(Long.toString(press)).append(",");
                        time.set(0, System.currentTimeMillis());
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // vibrate while the button is held, at most 60s
                        vibrator.vibrate(60 * 1000);
                        // Every press after the first appends the gap since the last release as a
                        // pause, keeping the pause and vibration alternation.
                        if (time.get(0) != 0) {
                            long press = System.currentTimeMillis() - time.get(0);
                            text.append(Long.toString(press)).append(",");
                        }
                    }
                    // Consuming every touch event keeps the button from running its own click
                    // handling on the same gestures.
                    return true;
                }
            });
        }

        /**
         * Shows a dialog to the user that allows him to edit the vibration pattern as text
         * @param ctx UI context for the android API
         * @param callback The callback to notify when the user made a selection
         * @param values The vibration pattern
         */
        private void editAsText(Context ctx, final VibratePatternCallback callback, final long[] values) {
            // Shows the pattern as text via Statics.joinMinutes, so the user can edit the raw
            // numbers.
            final EditText input = new EditText(ctx);
            input.setText(Statics.joinMinutes(values));
            FrameLayout container = new FrameLayout(ctx);
            container.addView(input);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) Statics.dpToPx(16f / 2, ctx);
            params.leftMargin = (int) Statics.dpToPx(16f, ctx);
            params.rightMargin = (int) Statics.dpToPx(16f, ctx);
            container.setLayoutParams(params);
            FrameLayout frame = new FrameLayout(ctx);
            frame.addView(container);
            final AlertDialog dialog = (new android.app.AlertDialog.Builder(ctx, R.style.popupStyle))
                    .setTitle(R.string.asText)
                    .setMessage(R.string.defsnoozed)
                    .setView(frame)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Reports the parsed text with the pattern the editor started from as
                            // the old value.
                            callback.onPatternChanged(values, Statics.parseMinutesList(input.getText().toString()));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // User cancelled the dialog
                        }
                    }).create();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // OK stays enabled only when every comma-separated piece parses as a long ≥ 0
                    // and Statics.parseMinutesList gives a non-null result. For example,
                    // "0,500,-1" or "0,,500" disables it.
                    Boolean enable = true;
                    for (String v : s.toString().split(",")) {
                        try {
                            if (Long.parseLong(v) < 0) {
                                enable = false;
                            }
                        } catch (Exception ignore) {
                            enable = false;
                        }
                    }
                    // if parsedMinutesList = null -> something went wrong
                    enable = (Statics.parseMinutesList(s.toString()) == null) ? false : enable;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            dialog.show();
            // Enabled right after show whatever the text holds; the watcher takes over from the
            // first edit.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }

        /**
         * This interface is used so the vibrations pattern edited with this adapter can be handled by the parent activity
         */
        public interface VibratePatternCallback {
            /**
             * Receives the old and new pattern: cancel passes the caller's pattern twice, OK
             * passes the starting and edited patterns, and recording passes null as old.
             */
            void onPatternChanged(long[] old, long[] vibratePattern);
        }
    }
}

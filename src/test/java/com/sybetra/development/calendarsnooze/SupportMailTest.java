/*
 * Runs the support e-mail dialogs against a local GreenMail SMTP server: an address is entered, a
 * mail with a code is sent, the code is checked and a second mail goes out. The app finds the
 * server through the calendarsnooze.smtp system properties, so those are set before any dialog
 * opens. Mail is sent off the main thread, so await idles the looper and polls until the expected
 * dialog title shows. Later the same port is used with no server, and then with a socket that
 * accepts but never answers, to reach the failure dialog.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import static com.sybetra.development.calendarsnooze.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Support e-mail confirmation (CalendarSnoozeDialogs.showEmailDialog), mailed to GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class SupportMailTest {
    private Activity act;

    @Test
    public void confirmsAddressAndSendsSupportMessage() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed so that GreenMail
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("calendarsnooze.smtp.host", "127.0.0.1");
        System.setProperty("calendarsnooze.smtp.port", String.valueOf(port));
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // Authentication is off, so the app can send without credentials.
        mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            AlertDialog d = askAddress("me@example");
            TestSupport.draw(d.getWindow());
            // The incomplete address keeps OK disabled.
            assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            submit(d, "me@example.org");
            d = await(R.string.confirm_title);
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals("svr-cfm", mail.getReceivedMessages()[0].getSubject());
            String[] body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]).trim().split("\r?\n");
            assertEquals("me@example.org", body[1]);
            String code = body[body.length - 1].trim();

            // A wrong code shows the no_match toast and a fresh confirm dialog, which await finds.
            submit(d, "1");                                              // wrong code
            assertEquals(act.getString(R.string.no_match), ShadowToast.getTextOfLatestToast());
            submit(await(R.string.confirm_title), "9876543210");             // ten digits: no match
            submit(await(R.string.confirm_title), code);
            await(R.string.request_title);
            assertEquals("svr-csc", mail.getReceivedMessages()[1].getSubject());
            assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[1]).contains("me@example.org"));
        } finally {
            mail.stop();
        }

        // With the server stopped nothing listens on the port, so sending fails and the failure
        // dialog offers the website button.
        submit(askAddress(null), "me@example.org");                      // no server: failure shown
        assertEquals(act.getString(R.string.convertwebsite),
                await(R.string.failed_title).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // Binds the same port but never reads, so the app's connection succeeds and then waits for
        // an answer.
        try (ServerSocket silent = new ServerSocket(port)) {             // a server that never answers
            submit(askAddress(null), "me@example.org");
            try (Socket s = silent.accept()) {
                // The socket is held open while 15 s of looper time pass; in this time-out case
                // the neutral button is hidden.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                AlertDialog t = await(R.string.failed_title);
                assertFalse(t.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());   // the time-out
            }
        }
    }

    private AlertDialog askAddress(String text) {
        CalendarSnoozeDialogs.showEmailDialog(act);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With null the field keeps whatever the dialog put in it.
        if (text != null) input(d).setText(text);
        return d;
    }

    private static EditText input(AlertDialog d) {
        return (EditText) ((FrameLayout) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).getChildAt(0);
    }

    private static void submit(AlertDialog d, String text) {
        input(d).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the main looper until the mail thread's answer shows a dialog with this title. */
    private AlertDialog await(int title) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s. Only a dialog that is showing and has the title
        // counts, so a dismissed dialog with the same title is skipped.
        for (int i = 0; i < 200; i++) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d.isShowing() && act.getString(title).equals(String.valueOf(shadowOf(d).getTitle()))) return d;
            Thread.sleep(50);
        }
        // fail throws, so the null return is never reached.
        fail("no dialog " + act.getString(title));
        return null;
    }
}

package com.sybetra.development.calendarsnooze;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches snoozeCalendar as the launcher does, on a phone with calendar
 * permissions and a calendar holding three events, prints the screen's texts and writes
 * target/start-screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.grantCalendar();
        TestSupport.calendarProvider();
        // The events begin 1, 5 and 24 hours from now, each lasts an hour, and they have reminders
        // of 10, 30 and 15 minutes.
        long hour = 3600000L, now = System.currentTimeMillis();
        TestSupport.addEvent("Team meeting", now + hour, now + 2 * hour, 10);
        TestSupport.addEvent("Dentist", now + 5 * hour, now + 6 * hour, 30);
        TestSupport.addEvent("Project review", now + 24 * hour, now + 25 * hour, 15);

        // The activity class is taken from the manifest's launch intent, so the test follows any
        // change of launcher activity.
        Intent launch = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        ActivityController<?> c = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
        // Runs the work queued during setup before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = c.get().getWindow().getDecorView();
        System.out.println("== " + c.get().getClass().getSimpleName() + " ==");
        System.out.print(TestSupport.texts(root));
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers set.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // A relative path, so it resolves against the working directory the build runs the test
        // in.
        File out = new File("target/start-screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
    }
}

/*
 * Drives the app in Robolectric as a phone would. It opens the launcher activity for the app's own
 * package, then looks up and clicks each id from the clicks property on the current screen, which
 * is the only state carried between taps. open settles the main looper, runs the services a screen
 * started and, if that screen finished itself while starting another, opens that one recursively.
 * settle idles the looper around a wait.
 */
package com.zalronix.soaphandmade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): opens the launcher entry as a phone would, prints what each
 * screen shows, and taps the views named in -Dclicks=id1,id2,... one after another, following
 * the screens they open. Not a test: Surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers the launcher intent; with no launcher entry,
        // get(0) throws and nothing runs.
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        Activity screen = open(launcher);
        for (String click : System.getProperty("clicks", "").split(",")) {
            // Blank entries, as from an unset property or a doubled comma, are skipped, so
            // -Dclicks=a,,b taps a then b.
            if (click.trim().isEmpty()) continue;
            View v = screen.findViewById(screen.getResources().getIdentifier(click.trim(), "id", screen.getPackageName()));
            System.out.println("\n>>> tap " + click.trim() + (v == null ? ": not on this screen" : ""));
            // The first id missing from the current screen ends the run; later ids are not tried.
            if (v == null) break;
            v.performClick();
            settle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // A tap that starts an activity moves all later taps to that screen; otherwise the
            // same screen is printed again to show what changed.
            if (next != null) screen = open(next);
            else print(screen);
        }
    }

    private static Activity open(Intent intent) {
        Activity activity;
        try {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        startServices();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only a screen that finished itself while starting another is passed over; one that stays
        // open is printed and kept even if it started another activity.
        if (activity.isFinishing() && next != null) {
            System.out.println("== " + activity.getClass().getSimpleName() + " goes on to the next screen");
            return open(next);
        }
        print(activity);
        return activity;
    }

    // Lets requests on other threads answer (a server on this machine answers well within a second).
    private static void settle() {
        // The first idle runs work already posted to the main thread, the wait (default 1000 ms,
        // set with -Dsettle) lets background threads finish, and the second idle runs what they
        // posted back.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(Long.getLong("settle", 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A phone runs the services a screen starts; Robolectric only records them.
    private static void startServices() {
        // Each getNextStartedService call removes one recorded start, so the loop ends once the
        // queue is empty.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("\n== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View v, Activity activity) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? safeName(activity, v.getId()) : "";
        // && binds tighter than ||: a TextView is listed only when it has text, but an EditText is
        // listed even when empty.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 || v instanceof EditText) {
            String kind = v instanceof EditText ? "field" : v instanceof CompoundButton
                    ? (((CompoundButton) v).isChecked() ? "[x]" : "[ ]") : v.isClickable() ? "button" : "text";
            System.out.println("  " + kind + (id.isEmpty() ? "" : " " + id) + (v.isEnabled() ? "" : " (disabled)")
                    + ": " + ((TextView) v).getText());
        } else if (v instanceof ImageView && v.isClickable()) {
            System.out.println("  image button " + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), activity);
        }
    }

    private static String safeName(Activity activity, int id) {
        try {
            // Ids made at runtime have no entry name and the lookup throws; the empty result drops
            // the name from the printed line.
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }
}

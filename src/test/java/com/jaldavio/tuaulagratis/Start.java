/*
 * Starts MainActivity once with a launcher intent and reports its state on standard output instead
 * of asserting it. After the four-second idle, it reads the WebView's last URL, the FAB tint, the
 * share button's visibility and the next scheduled alarm from their shadows.
 */
package com.jaldavio.tuaulagratis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * The app's start. Android is the host, and Robolectric stands in for it here: this starts
 * MainActivity as the launcher does, lets the splash run out and prints what the screen then holds.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher)
                .create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        WebView webView = activity.findViewById(R.id.webview);
        FloatingActionButton fab = activity.findViewById(R.id.my_fab);
        int tint = fab.getBackgroundTintList().getDefaultColor();
        // Any tint other than colorAccent is printed as colorAccent2 without being checked.
        String tintName = tint == activity.getResources().getColor(R.color.colorAccent)
                ? "colorAccent" : "colorAccent2";
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // peek leaves the alarm scheduled and returns null when none is armed, as when
        // notifications are off.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Notifications on: " + activity.leeNotificaciones() + " (my_fab tinted " + tintName + ")");
        System.out.println("Share button shown: " + (activity.findViewById(R.id.botonCompartir).getVisibility() == View.VISIBLE));
        if (alarm == null) {
            System.out.println("Alarm: none");
        } else {
            // The remaining time is the trigger minus the current elapsed time; the alarm was set
            // before the four-second idle, so it prints a little under one day.
            System.out.println("Alarm: " + (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP ? "ELAPSED_REALTIME_WAKEUP" : "type " + alarm.type)
                    + ", " + Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime())
                    + " ahead, sends " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
    }
}

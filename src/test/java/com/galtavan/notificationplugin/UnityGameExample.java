/*
 * Runs the plug-in once end to end as a printed walk-through: Initialize, UpdateLastUsedApp with
 * values from system properties, the alarm firing, the notification and its sound, and a reboot.
 * After each step runStartedServices does Android's side, and the fields it shares with play hold
 * a single service instance, so later commands reach the running service until the reboot ends it.
 * Nothing is asserted, so it fails only on an exception.
 */
package com.galtavan.notificationplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does a Unity game's part (an activity current in UnityPlayer and the calls that its
 * scripts make), and Android's part under Robolectric, printing what each step left behind.
 * mvn -q test -Dtest=UnityGameExample -Dtitle=... -Dcontent=... -Dperiod=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Null while no service runs; set at the first start and cleared after destroy.
     */
    private ServiceController<MyNotificationService> service;

    /** Android's part: delivers what is queued, then creates the started service unless it runs
     * and gives it each command. */
    private void runStartedServices() {
        // Idles first so queued broadcasts run and the starts they request are queued before the
        // loop drains them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MyNotificationService.class, intent).create();
            }
            // withIntent passes each queued intent in turn, so the one created service gets every
            // command.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    private String armed() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Local time, so a fire time moved past 07:00 shows as a later hour.
        return alarm == null ? "none" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(alarm.triggerAtTime)
                + (alarm.type == AlarmManager.RTC_WAKEUP ? ", RTC_WAKEUP" : "");
    }

    @Test
    public void play() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
        int sound = app.getResources().getIdentifier("sound_notification", "raw", app.getPackageName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        APIController.Initialize();
        runStartedServices();
        print("after Initialize, alarm armed", armed());
        APIController.UpdateLastUsedApp(System.getProperty("title", "Come back"),
                System.getProperty("content", "Your game is waiting"), Integer.getInteger("period", 5));
        print("stored alarm", app.getSharedPreferences("cache_local_notificate", 0).getAll());
        print("fire time scheduled", armed());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With the default 5 seconds this is about 5000 ms, unless the fire time fell before 07:00
        // and was moved six hours on.
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        if (wait > 60_000) {
            print("waiting", "none: that is over a minute away, so the alarm is delivered now");
        } else {
            // A trigger already past gives a negative wait, which Thread.sleep rejects.
            Thread.sleep(Math.max(0, wait));
        }
        // Delivers the alarm at once whatever its time; idling then runs the receiver, which arms
        // the next one.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        print("fire time re-armed after it fired", armed());
        // The alarm asked for the service with ACTION_SHOW_NOTIFICATION, so this creates it and
        // shows the notification.
        runStartedServices();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        print("notification 0", n == null ? "none" : "title \"" + shadowOf(n).getContentTitle()
                + "\", text \"" + shadowOf(n).getContentText()
                + "\", small icon " + app.getResources().getResourceEntryName(n.getSmallIcon().getResId())
                + ", large icon " + (n.getLargeIcon() == null ? "none" : "set")
                + ", auto-cancel " + ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                + ", a tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // player[0] stays null if the service never made a player.
        print("sound playing", player[0] != null && player[0].isPlaying());

        // A reboot ends the service and clears the alarms, then Android broadcasts BOOT_COMPLETED.
        service.destroy();
        // Cleared so the start after boot builds a fresh service, as after a real reboot.
        service = null;
        print("sound player after the service ended", shadowOf(player[0]).getState());
        // Peek is not null here, since the fired alarm armed the next one.
        alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices();
        print("fire time re-armed after boot", armed());
    }
}

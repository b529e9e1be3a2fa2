/*
 * Robolectric tests that call APIController as a game's scripts would, then do Android's share by
 * hand: sending the armed alarm's PendingIntent, broadcasting BOOT_COMPLETED, and creating the
 * service whose start the plug-in queued. The plug-in's state lives in the
 * "cache_local_notificate" preferences (TITLE, SUBJECT, PERIOD, TIME_NOTIFY) and in the alarm
 * manager, which the tests read through its Robolectric shadow. Several tests follow one order:
 * UpdateLastUsedApp stores and arms an alarm, the test cancels it, and then Initialize or a boot
 * starts the service, whose creation arms the stored time again. Robolectric gives each test a
 * fresh application, so preferences and alarms start empty.
 */
package com.galtavan.notificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    private Application app;
    private AlarmManager alarmManager;
    /**
     * The tests list and peek alarms through this shadow but cancel through the real manager,
     * which also removes them from the shadow's list.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
        // Set before every test because it is a static that outlives a test, and
        // withNoCurrentActivityNothingIsStoredOrArmed leaves it null.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the name must be the one the plug-in writes, or every read here
        // sees only defaults.
        return app.getSharedPreferences("cache_local_notificate", 0);
    }

    /** Seconds from now to tomorrow at hour:30. */
    private static int periodTo(int hour) {
        // Seconds and milliseconds are kept from now, and the division truncates: at 14:10:05.500,
        // periodTo(7) aims at 07:30:05.500 tomorrow and gives 62400. Aiming at tomorrow keeps the
        // result positive for every hour the tests use, and lets a test choose which side of 07:00
        // the fire time falls on.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 30);
        return (int) ((at.getTimeInMillis() - System.currentTimeMillis()) / 1000);
    }

    /** The alarm's time is offsetMs after some moment between before and now. */
    private static void assertArmedAt(long before, long offsetMs, long triggerAtTime) {
        // The plug-in reads the clock somewhere between before and this check, so its trigger lies
        // in a window: with before 1000, offset 60000 and the check at 1005, it must be within
        // 61000 to 61005.
        assertTrue(triggerAtTime >= before + offsetMs);
        assertTrue(triggerAtTime <= System.currentTimeMillis() + offsetMs);
    }

    /** Stores an alarm, then clears the armed one as a reboot would; returns its stored time. */
    private long storeAndClearAlarm() {
        // A 60-second period; the fire time stays in TIME_NOTIFY, which cancelling the alarm
        // doesn't touch.
        APIController.UpdateLastUsedApp("Title", "Content", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Cancelling empties the shadow's list, so a later peek can only see an alarm that the
        // service armed again.
        alarmManager.cancel(alarm.operation);
        return alarm.triggerAtTime;
    }

    /** The next intent that the plug-in started a service with, which must be its own service. */
    private Intent startedService() {
        // Consumes the next queued start, so each call sees a later one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyNotificationService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Does Android's part for the service that the plug-in started. */
    private void createStartedService() {
        // Robolectric never creates a started service by itself; this builds it with the plug-in's
        // own intent, runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(MyNotificationService.class, startedService()).create().startCommand(0, 1);
    }

    @Test
    public void initializeStartsTheServiceWhichReArmsTheStoredTime() {
        long stored = storeAndClearAlarm();
        APIController.Initialize();
        createStartedService();
        // Initialize only queues the start; the exact stored millisecond comes back only after the
        // service exists, so the service does the arming from what was stored.
        assertEquals(stored, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aServiceCreatedWithNothingStoredArmsNothing() {
        // No intent and empty preferences: creating the service arms nothing, so it arms only from
        // a stored time.
        Robolectric.buildService(MyNotificationService.class).create();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void updateLastUsedAppStoresTheAlarmAndArmsItOnePeriodOn() {
        // Fire time near 07:30 tomorrow, which is not before 7, so no shift is expected.
        int period = periodTo(7);
        long before = System.currentTimeMillis();
        APIController.UpdateLastUsedApp("Title", "Content", period);

        assertEquals("Title", prefs().getString("TITLE", null));
        assertEquals("Content", prefs().getString("SUBJECT", null));
        assertEquals(period, prefs().getInt("PERIOD", 0));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertArmedAt(before, period * 1000L, alarm.triggerAtTime);
        // The stored time is the exact armed time, which the re-arm tests rely on.
        assertEquals(alarm.triggerAtTime, prefs().getLong("TIME_NOTIFY", 0));
    }

    @Test
    public void aFireTimeBefore7MovesSixHoursLater() {
        // Fire time near 06:30 tomorrow; that is before 7, so it must land six hours on, near
        // 12:30.
        int period = periodTo(6);
        long before = System.currentTimeMillis();
        APIController.UpdateLastUsedApp("Title", "Content", period);
        assertArmedAt(before, period * 1000L + 6 * 3600_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void theAlarmArmsTheNextOneAndAsksTheServiceToShowTheNotification() throws Exception {
        int period = periodTo(10);
        APIController.UpdateLastUsedApp("Title", "Content", period);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Cancel first, so the only alarm left afterwards is the one the receiver arms.
        alarmManager.cancel(alarm.operation);
        long before = System.currentTimeMillis();
        // Sends the PendingIntent as the alarm manager would when the time came; the broadcast
        // reaches the receiver only when the main looper is idled.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The new alarm counts one period from delivery, not from the first alarm's time.
        assertArmedAt(before, period * 1000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Controller.ACTION_SHOW_NOTIFICATION, startedService().getAction());
    }

    @Test
    public void bootStartsTheServiceWhichReArmsTheStoredTime() {
        long stored = storeAndClearAlarm();
        // Idling delivers the queued broadcast; the test sees only that a boot leads to the
        // plug-in's service being started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        createStartedService();
        assertEquals(stored, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void showNotificationPlaysTheSoundAndPostsTheStoredAlarm() {
        APIController.UpdateLastUsedApp("Title", "Content", 60);
        int sound = app.getResources().getIdentifier("sound_notification", "raw", app.getPackageName());
        int small = app.getResources().getIdentifier("icon_notification_small", "drawable", app.getPackageName());
        // getIdentifier gives 0 for a missing resource, so these guard the test's own setup.
        assertNotEquals(0, sound);
        assertNotEquals(0, small);
        // The shadow player accepts only a data source given media info; this registers the raw
        // sound's resource URI with a 300 ms duration and no preparation delay, so the service
        // must play that same URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures whichever player the service creates; a one-slot array, since a lambda can't
        // assign a local.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        ServiceController<MyNotificationService> service = Robolectric.buildService(MyNotificationService.class,
                new Intent(Controller.ACTION_SHOW_NOTIFICATION)).create().startCommand(0, 1);

        assertTrue(player[0].isPlaying());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Title", shadowOf(n).getContentTitle());
        assertEquals("Content", shadowOf(n).getContentText());
        assertEquals(small, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // Only the auto-cancel bit is checked; other flags may be set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(UnityPlayerProxyActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
        // Destroying the service must release its player, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void aNullOrOtherCommandShowsNothingAndStaysSticky() {
        APIController.UpdateLastUsedApp("Title", "Content", 60);
        MyNotificationService service = Robolectric.buildService(MyNotificationService.class).create().get();
        // A null intent, as Android passes when it restarts a sticky service, and an unknown
        // action both give START_STICKY; an alarm is stored, so showing nothing comes from the
        // command alone.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent("OTHER"), 0, 2));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void withNoCurrentActivityNothingIsStoredOrArmed() {
        // Cleared after startGame set it; the call must then return without storing, arming or
        // throwing.
        UnityPlayer.currentActivity = null;
        APIController.UpdateLastUsedApp("Title", "Content", 60);
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}

/*
 * Schedules repeating notification alarms and hands alarm events to the notification service.
 * updateLastUsedApp stores the text and period, then fireNextAlarm computes the next time and
 * fireAlarm registers a single AlarmManager broadcast to MyAlarmReceiver and saves that time. Each
 * received alarm schedules the following one before asking the service to show the notification,
 * and a newly created service re-registers the saved time so the chain continues.
 */
package com.galtavan.notificationplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

class Controller {

    public static final String ACTION_SHOW_NOTIFICATION = "SHOW_NOTIFICATION";

    public static void Initialize() {
        Intent intentService = new Intent(UnityPlayer.currentActivity, MyNotificationService.class);

        UnityPlayer.currentActivity.startService(intentService);
    }

    public static void updateLastUsedApp(String _title, String _subject, int _period)
    {
        // Without a current Unity activity there is no context, so the call is silently ignored.
        if (UnityPlayer.currentActivity != null)
        {
            CacheUtil.MyAlarm myAlarm = new CacheUtil.MyAlarm(_title, _subject, _period);
            CacheUtil.createAlarm(UnityPlayer.currentActivity, myAlarm);
            fireNextAlarm(UnityPlayer.currentActivity);
        }
    }

    public static void fireNextAlarm(Context context)
    {
        Calendar calendar = Calendar.getInstance();
        int periodSeconds = CacheUtil.getPeriodSeconds(context);
        calendar.add(Calendar.SECOND, periodSeconds);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: 23:00 plus a 3-hour period lands at 02:00, hour 2, so the alarm moves to 08:00;
        // a result of 07:00 is left alone.
        if (hour >= 0 && hour <= 6)
        {
            calendar.add(Calendar.HOUR_OF_DAY, 6);  //Move night-time notifications six hours later
        }

        long timeNotify = calendar.getTimeInMillis();
        fireAlarm(context, timeNotify);
    }

    private static void fireAlarm(Context context, long timeNotify) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        intent.setAction(Controller.ACTION_SHOW_NOTIFICATION);
        // The request code and intent are the same on every call, so FLAG_UPDATE_CURRENT reuses
        // one PendingIntent and set replaces any earlier pending alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(AlarmManager.RTC_WAKEUP, timeNotify, pi);
        CacheUtil.updateTimeNotify(context, timeNotify);
    }


    private static void sendCommandShowNotification(Context context)
    {
        Intent intent = new Intent(context, MyNotificationService.class);
        intent.setAction(Controller.ACTION_SHOW_NOTIFICATION);
        context.startService(intent);
    }

    public static void onReceivedAlarm(Context context, Intent intent)
    {
        fireNextAlarm(context);
        sendCommandShowNotification(context);
    }


    public static void onCreatedService(Context context)
    {
        long timeNotify = CacheUtil.getTimeNotify(context);
        if (timeNotify != 0)
        {
            fireAlarm(context, timeNotify);
        }
    }
}

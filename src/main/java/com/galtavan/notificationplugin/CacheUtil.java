/*
 * Persists the notification settings and the next scheduled time in a private SharedPreferences
 * file, so they survive process restarts. Controller writes title, subject and period through
 * createAlarm, records each scheduled time through updateTimeNotify, and reads them back when
 * scheduling or when the service is recreated. The service reads title and subject to build the
 * notification.
 */
package com.galtavan.notificationplugin;

import android.content.Context;
import android.content.SharedPreferences;

class CacheUtil {
    private static final String NAMESPACE = "cache_local_notificate";

    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_SUBJECT = "SUBJECT";
    private static final String KEY_PERIOD = "PERIOD";
    private static final String KEY_TIME_NOTIFY = "TIME_NOTIFY";


    public static class MyAlarm
    {
        public String title;
        public String subject;
        public int periodSeconds;

        public MyAlarm(String _title, String _subject, int _periodSeconds)
        {
            title = _title;
            subject = _subject;
            periodSeconds = _periodSeconds;
        }
    }

    public static MyAlarm getAlarm(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);

        String title = pref.getString(KEY_TITLE, null);
        String subject = pref.getString(KEY_SUBJECT, null);
        int periodSeconds = pref.getInt(KEY_PERIOD,0);

        // Returns null unless both strings were stored; periodSeconds falls back to 0 when
        // missing.
        if (title != null && subject != null)
        {
            return new MyAlarm(title, subject, periodSeconds);
        }
        else
        {
            return null;
        }
    }

    public static long getTimeNotify(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        // 0 means no alarm was ever scheduled, and Controller.onCreatedService relies on that to
        // skip rescheduling.
        return pref.getLong(KEY_TIME_NOTIFY, 0);
    }

    public static int getPeriodSeconds(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        // Returns 0 when no period is stored, which makes the next alarm due immediately apart
        // from any night-time shift.
        return pref.getInt(KEY_PERIOD,0);
    }

    public static void createAlarm(Context context, MyAlarm alarm)
    {
        SharedPreferences pref = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(KEY_TITLE, alarm.title);
        editor.putString(KEY_SUBJECT, alarm.subject);
        editor.putInt(KEY_PERIOD, alarm.periodSeconds);

        // commit writes synchronously, so fireNextAlarm, called right after, already reads the new
        // period.
        editor.commit();
    }


    public static void updateTimeNotify(Context context, long timeNotify)
    {
        SharedPreferences pref = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_TIME_NOTIFY, timeNotify);
        editor.commit();
    }
}

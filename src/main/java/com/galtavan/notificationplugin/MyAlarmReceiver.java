/*
 * Logs each broadcast, then passes its context and intent unchanged to Controller.onReceivedAlarm;
 * the receiver reads nothing from the intent, so it treats every intent alike.
 */
package com.galtavan.notificationplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that Controller.fireAlarm arms, and hands it to Controller.
 */
public class MyAlarmReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(context,"On alarm");

        Controller.onReceivedAlarm(context, intent);
    }
}

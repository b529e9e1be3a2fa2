/*
 * Starts the notification service whenever a broadcast reaches this receiver, so the service's
 * onCreate can reschedule the saved alarm.
 */
package com.galtavan.notificationplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBootReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(context,"On Boot");

        Intent intentService = new Intent(context, MyNotificationService.class);
        context.startService(intentService);
    }
}

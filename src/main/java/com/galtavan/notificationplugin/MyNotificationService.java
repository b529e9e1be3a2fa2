/*
 * Runs as a sticky background service that plays a sound and posts the notification when started
 * with the show action. On creation it asks Controller to re-register the last saved alarm time.
 * Alarm broadcasts reach it through Controller.sendCommandShowNotification, and other start
 * intents only keep it alive. The MediaPlayer is created lazily on the first notification and
 * released when the service is destroyed.
 */
package com.galtavan.notificationplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayerProxyActivity;

public class MyNotificationService extends Service {

    private MediaPlayer mp;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(this, "On create service");
        Controller.onCreatedService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service, so it is handled like
        // any non-notification start.
        if (intent != null && Controller.ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
            Log.d(this, "On start notification command");
            showNotification(this);
        }
        else
        {
            Log.d(this, "On command non notification");
        }

        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and so reschedules the alarm.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(this, "On Destroy service");
        if (mp != null) {
            mp.release();
        }
        super.onDestroy();
    }

    private void showNotification(Context context) {

        // The player is kept and reused across notifications, and the raw sound resource is looked
        // up by name in the host package.
        if (mp == null) {
            int idSound = context.getResources().getIdentifier("sound_notification", "raw", context.getPackageName());
            mp = MediaPlayer.create(context, idSound);

        }

        mp.start();

        CacheUtil.MyAlarm myAlarm = CacheUtil.getAlarm(context);

        // Opens the Unity activity when the notification is tapped
        Intent notificationIntent = new Intent(context, UnityPlayerProxyActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Getting resources
        int idSmallIcon = context.getResources().getIdentifier("icon_notification_small", "drawable", context.getPackageName());
        int idLargeIcon = context.getResources().getIdentifier("icon_notification_large", "drawable", context.getPackageName());

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), idLargeIcon);

        Notification n  = new NotificationCompat.Builder(context)
                .setContentTitle(myAlarm.title)
                .setContentText(myAlarm.subject)
                .setSmallIcon(idSmallIcon)
                .setLargeIcon(icon)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is fixed at 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, n);
    }


}

/*
 * Builds and posts a notification each time the alarm's broadcast arrives; nothing is kept between
 * broadcasts.
 */
package com.teltavel.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set by App.notify and posts its notification: the extra "title" as the title,
 * "message" as the text, and a tap opens Mod.
 */
public class ModLocalNotificationReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Request code 0 and the same target intent every time, so all notifications share one tap
    // intent; FLAG_IMMUTABLE keeps its contents fixed once created.
    PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Mod.class), PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context)
        .setContentTitle(intent.getStringExtra("title"))
        .setContentText(intent.getStringExtra("message"))
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentIntent(open)
        .setAutoCancel(true)
        .build();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Id 0 for every post, so a new notification replaces one still shown rather than adding
    // another.
    manager.notify(0, notification);
  }
}

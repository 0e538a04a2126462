/*
 * Posts notifications whose tap opens a given activity, and also hands a built notification to
 * callers that post it themselves, such as a foreground service. getNotification creates the
 * channel, wraps the intent in a PendingIntent and builds; createNotification adds the post under
 * a fixed id.
 */
package com.beldario.appid1022.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.appid1022.R;

/**
 * Builds and shows the app's notifications. On O and later each one goes to its channel, which is
 * created first (a foreground service's notification needs an existing channel).
 */
public class NotificationHelper {

    /**
     * createNotification shows every notification under this id, so a newer one replaces the
     * previous. The services' foreground notification uses id 2.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A tap starts intent's activity. importance (a NotificationManager.IMPORTANCE_* value) is
     * used only for the channel.
     */
    public Notification getNotification(String title, String text, Intent intent, String channelId, String channelName, int importance) {
        // Creating a channel whose id already exists does not change its importance, so a later
        // call with a different importance has no effect on that channel.
        createChannel(channelId, channelName, importance);

        // Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in extras share
        // one PendingIntent, and the newest call overwrites its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from M, hence the version check; the system needs no changes
        // to this intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        // The channel id is ignored before O. Auto-cancel removes the notification once it is
        // tapped.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Builds the notification as getNotification does and shows it.
     */
    public void createNotification(String title, String text, Intent intent, String channelId, String channelName, int importance) {
        Notification notification = getNotification(title, text, intent, channelId, channelName, importance);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Below O there are no channels, so channelName and importance have no effect there.
     */
    private void createChannel(String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }
    }
}

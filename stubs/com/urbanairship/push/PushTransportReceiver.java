// Stand-in for the Urban Airship SDK's push transport receiver, which no registry serves: takes a
// push (its payload Bundle as the intent's extras), posts the factory's notification and tells the
// app through the "received" broadcast; tapping the notification sends the "opened" broadcast.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.UAirship;

public class PushTransportReceiver extends BroadcastReceiver {
    /** Ids of posted notifications, counted from here. */
    private static int sNextNotificationId = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        UAirship airship = UAirship.shared();
        if (airship == null || !airship.getPushManager().isPushEnabled()) {
            Log.i("PushTransportReceiver", "Push dropped: push is not enabled");
            return;
        }
        PushMessage message = new PushMessage(intent.getExtras());
        int notificationId = sNextNotificationId++;
        Notification notification = airship.getPushManager().getNotificationFactory().createNotification(message, notificationId);
        Intent received = appIntent(context, BaseIntentReceiver.ACTION_PUSH_RECEIVED, message);
        if (notification != null) {
            Intent opened = appIntent(context, BaseIntentReceiver.ACTION_NOTIFICATION_OPENED, message)
                    .putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId);
            notification.contentIntent = PendingIntent.getBroadcast(context, notificationId, opened, PendingIntent.FLAG_UPDATE_CURRENT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
            received.putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        }
        context.sendBroadcast(received);
    }

    private static Intent appIntent(Context context, String action, PushMessage message) {
        return new Intent(action)
                .addCategory(context.getPackageName())
                .setPackage(context.getPackageName())
                .putExtra(BaseIntentReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle());
    }
}

// Stand-in for the Urban Airship SDK's DefaultNotificationFactory, which no registry serves:
// builds a plain notification showing the push's alert under the app's name.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

public class DefaultNotificationFactory {
    private final Context context;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    /** The notification to post for the message, or null to post none. */
    public Notification createNotification(PushMessage message, int notificationId) {
        // Always builds a notification, even when the alert is empty; the SDK's factory returns
        // null then, so no notification is posted.
        return new Notification.Builder(context)
                .setContentTitle(UAirship.getAppName())
                .setContentText(message.getAlert())
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .build();
    }
}

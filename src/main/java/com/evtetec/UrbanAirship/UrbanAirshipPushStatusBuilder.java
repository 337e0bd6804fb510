package com.evtetec.UrbanAirship;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

/**
 * <p>
 * Customizes notification builder
 * <br>
 */
public class UrbanAirshipPushStatusBuilder extends DefaultNotificationFactory {
    private Context mainContext = null;

    /**
     * Package-private, so only code in this package can create the factory.
     */
    UrbanAirshipPushStatusBuilder(Context context) {
        super(context);
        mainContext = context;
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        // Stays null when no context was given, and null is what gets returned.
        Notification notification = null;

        if(null != mainContext) {
            // Resources special to the current application context
            Resources res = mainContext.getResources();

            // Grab the identifier (hash) for the notification icon
            int icon = res.getIdentifier("notif_icon", "drawable", mainContext.getPackageName());

            // Get the (Urban Airship) application and context
            UAirship.shared();
            // The builder uses the library's application context; mainContext is used only for the
            // icon lookup.
            Context appContext = UAirship.getApplicationContext();

            // The group key matches the summary's, so this notification is bundled under it.
            // VISIBILITY_SECRET keeps it off the lock screen.
            notification = new NotificationCompat.Builder(appContext, "starts_goo_default")
                    .setContentTitle(UAirship.getAppName()) // Notification title
                    .setContentText(message.getAlert()) // Notification text
                    .setSmallIcon(icon) // Small status bar icon for the notification itself
                    .setAutoCancel(true)
                    .setGroup("starts_goo")
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .build();
        }

        return notification;
    }
}

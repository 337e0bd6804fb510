// Stand-in for the Urban Airship SDK's BaseIntentReceiver, which no registry serves: turns the
// SDK's "received" and "opened" broadcasts (sent by PushTransportReceiver) into callbacks.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    static final String EXTRA_PUSH_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_BUNDLE";
    static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage message = new PushMessage(intent.getBundleExtra(EXTRA_PUSH_BUNDLE));
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        // Any action but OPENED counts as a received push here, while the SDK's receiver
        // dispatches on each action it knows.
        if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            onNotificationOpened(context, message, notificationId);
        } else if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            onPushReceived(context, message, notificationId);
        } else {
            onBackgroundPushReceived(context, message);
        }
    }

    // Channel registration and action buttons have no server or buttons behind them here, so
    // these two are never called.
    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    /** A push arrived and its notification was posted under notificationId. */
    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    /** A push arrived and no notification was posted for it. */
    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    /** The notification posted for the message was tapped. */
    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground);
}

// Stand-in for the Urban Airship SDK's PushManager, which no registry serves: keeps push
// enabled/disabled and the channel id (made on first enable) in SharedPreferences, and the
// factory that builds notifications for arriving pushes.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.UUID;

public class PushManager {
    private static final String KEY_ENABLED = "push_enabled";
    private static final String KEY_CHANNEL_ID = "channel_id";

    private final SharedPreferences prefs;
    private DefaultNotificationFactory notificationFactory;

    public PushManager(Context context) {
        prefs = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
        notificationFactory = new DefaultNotificationFactory(context);
    }

    public boolean isPushEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    /** Enabling for the first time also makes the channel id. */
    public void setPushEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_ENABLED, enabled);
        if (enabled && getChannelId() == null) {
            // The id is a random UUID made on the device, whereas the SDK gets its channel id by
            // registering with its server.
            editor.putString(KEY_CHANNEL_ID, UUID.randomUUID().toString());
        }
        editor.commit();
    }

    /** Null until push was first enabled. */
    public String getChannelId() {
        return prefs.getString(KEY_CHANNEL_ID, null);
    }

    /** Tags go only to the SDK's server, which the stand-in has not, so there is nothing to turn off. */
    public void setChannelTagRegistrationEnabled(boolean enabled) {
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
        notificationFactory = factory;
    }

    public DefaultNotificationFactory getNotificationFactory() {
        return notificationFactory;
    }
}

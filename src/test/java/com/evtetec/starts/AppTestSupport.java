/*
 * Shared helpers for the app's Robolectric tests: one reads back what was logged under Unity's
 * tag, the other puts the app's static state back to a fresh process's values between tests.
 */
package com.evtetec.starts;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric keeps the app's static fields from one test to the next in the same sandbox; the
 * program itself starts each process with them cleared, and with the stores' stand-ins empty. Tests
 * call resetStatics() after each test.
 */
public final class AppTestSupport {
    /**
     * Pairs of class name and static field name, reached by reflection so private fields can be
     * reset; a renamed field makes every test's tearDown fail.
     */
    private static final String[][] STATICS = {
        {"com.evtetec.starts.PluginActivity", "mInstance"},
        {"com.evtetec.starts.PluginActivity", "mActivityManager"},
        {"com.evtetec.UrbanAirship.UrbanAirshipWrapper", "mIsInitialized"},
        {"com.evtetec.starts.notifications.NotificationHandler", "pendingIntentID"},
        {"com.evtetec.starts.notifications.NotificationReceiver", "notificationId"},
        {"com.evtetec.UrbanAirship.UrbanAirshipIntentReceiver", "notificationId"},
        {"com.evtetec.glendale.environmentmanager.EnvironmentManagerBridge", "mContext"},
        {"com.evtetec.starts.GameServicesWrapper", "mAuthToken"},
        {"com.evtetec.maker.MakerVideoPlayer", "mPausedMusic"},
    };

    private AppTestSupport() {}

    /** What the game was told in messages starting with prefix, in order, with the prefix cut off. */
    public static List<String> unityMessages(String prefix) {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps entries in logging order; e.g. prefix "Game Services Manager." and
        // message "Game Services Manager.GameServicesSignInFailedCallback(onSignInFailed)" yield
        // "GameServicesSignInFailedCallback(onSignInFailed)".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
        }
        return messages;
    }

    public static void resetStatics() {
        try {
            for (String[] entry : STATICS) {
                Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Only boolean and int fields get a primitive default (false, 0); any other field
                // is set to null, so each listed field must be one of those two types or a
                // reference type.
                field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null);
            }
            // After the fields, both billing libraries' StandIn classes are cleared through their
            // own reset methods.
            com.android.vending.billing.StandIn.reset();
            com.amazon.inapp.purchasing.StandIn.reset();
        } catch (ReflectiveOperationException e) {
            // A missing class or field becomes an AssertionError, so the run stops in tearDown
            // instead of going on with stale statics.
            throw new AssertionError(e);
        }
    }
}

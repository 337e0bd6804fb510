/*
 * Starts the game activity under Robolectric as the manifest declares it, then checks that it
 * survives a rotation and a second start. The same object stays the static instance, the billing
 * and notification handlers exist, and the default channel carries the app's notification name.
 * The purchase receiver must also be registered for the billing action. tearDown clears static
 * fields after each test so one test's activity cannot leak into the next.
 */
package com.evtetec.starts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() {
        AppTestSupport.resetStatics();
    }

    @Test
    public void gameActivityStartsFromManifestWithChannelAndPurchaseReceiverAndKeepsThemWhenTurnedOrStartedAgain() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof StaRTSApplication);
        // setup() runs create, start, post-create, resume and visible, so everything wired in
        // those callbacks is in place before any assert.
        ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();
        PluginActivity activity = controller.get();

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange keeps the same activity object only when the manifest says the
        // activity handles orientation changes; otherwise the controller recreates it and the
        // assertSame below fails.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertSame(activity, PluginActivity.getInstance());
        assertNotNull(activity.iapHandler);
        assertNotNull(activity.notificationHandler);

        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("starts_goo_default");
        assertEquals(activity.getString(R.string.notif_name), channel.getName().toString());

        boolean registered = false;
        // A receiver counts only when it is the exact iapReceiver object and its filter has the
        // billing action; |= keeps a match found earlier in the list.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver == activity.iapReceiver
                    && wrapper.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED");
        }
        assertTrue(registered);

        // Destroying and then building a fresh activity checks that getInstance follows the newest
        // activity and that the new one has its own billing handler.
        controller.pause().stop().destroy();
        PluginActivity again = Robolectric.buildActivity(PluginActivity.class).setup().get();
        assertSame(again, PluginActivity.getInstance());
        assertNotNull(again.iapHandler);
    }
}

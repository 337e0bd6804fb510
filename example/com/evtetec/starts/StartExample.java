/*
 * Runs the whole app start once under Robolectric and prints the result; nothing is asserted, so
 * the test passes unless a lifecycle call throws. installPlayStore has to run before the activity
 * is built, so that a billing setup made during startup finds a service to bind. After create,
 * start and resume, the loops read back what startup left behind: notification channels, broadcast
 * receivers and the log entries under UnityPlayer.LOG_TAG.
 */
package com.evtetec.starts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.StandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays the Android device. It installs the Play billing stand-in as the
 * device's store, starts StaRTSApplication (from the manifest) and PluginActivity through create,
 * start and resume, and prints what the activity set up and every message sent to the game.
 * Run it with: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** Makes the Play billing stand-in the device's store: the service IabHelper binds to. */
    public static void installPlayStore(Application app) {
        // Action and package are the same ones IabHelper.startSetup puts on its intent, so the
        // lookup it makes matches this entry.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Without this resolve entry, queryIntentServices returns an empty list and startSetup
        // reports billing unavailable without binding.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Robolectric answers a bindService for this intent by connecting the given component with
        // the binder StandIn.store returns, which IabHelper then wraps through
        // IInAppBillingService.Stub.asInterface.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), StandIn.store(app));
    }

    @Test
    public void start() {
        // This is the Application Robolectric built from the manifest, so its class name shows
        // which subclass ran.
        Application app = RuntimeEnvironment.getApplication();
        installPlayStore(app);
        System.out.println("Application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");

        // The controller runs each lifecycle step in order, and get() returns the activity after
        // onResume.
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).create().start().resume().get();
        System.out.println("Activity: " + activity.getClass().getName() + " resumed");

        // Only channels the app created during startup are listed; nothing prints if it created
        // none.
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel: " + channel.getId() + " \"" + channel.getName() + "\" sound " + channel.getSound());
        }
        // One line is printed per action in each receiver's filter, so a receiver registered for
        // two actions prints twice.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            for (int i = 0; i < wrapper.intentFilter.countActions(); i++) {
                System.out.println("Registered receiver: " + wrapper.broadcastReceiver.getClass().getName()
                        + " for " + wrapper.intentFilter.getAction(i));
            }
        }
        // ShadowLog keeps every entry of the test in order, so the messages print in the order
        // they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
    }
}

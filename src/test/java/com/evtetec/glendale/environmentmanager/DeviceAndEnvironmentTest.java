/*
 * Checks PluginActivity's device queries and EnvironmentManagerBridge against Robolectric's
 * simulated system services. Each test builds a fully set up activity, changes a shadow or a
 * setting, and asserts what the Java side reports or sends to Unity. The bridge is reached only
 * through static methods, and setContext keeps its context statically, so tearDown resets static
 * state after every test to keep one test's context and messages out of the next.
 */
package com.evtetec.glendale.environmentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;

import com.norlazo.starts_goo.R;

import com.evtetec.starts.AppTestSupport;
import com.evtetec.starts.PluginActivity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndEnvironmentTest {
    private PluginActivity activity;

    @Before
    public void setUp() {
        // setup() runs the whole start sequence through resume and visible, so the activity's
        // startup side effects have happened before every test.
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppTestSupport.resetStatics();
    }

    /** The device's process memory report, which Robolectric's ActivityManager leaves out. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        /**
         * Only this method is replaced; everything else still comes from ShadowActivityManager.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // dalvikPss is given in kilobytes; the test expects getMemoryUsage to turn it into
            // bytes.
            info.dalvikPss = 2200000;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        // GetDeviceId is expected to return the Secure ANDROID_ID written here.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Granted so that the IMEI query can reach TelephonyManager; before a device id is set it
        // still answers NO_IMEI.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 9");

        // 2200000 kB × 1024 = 2252800000 bytes; the L suffix matters, because as an int the
        // product would overflow past 2147483647.
        assertEquals(2200000L * 1024, activity.getMemoryUsage());
        assertEquals("a1b2c3", activity.GetDeviceId());
        assertEquals("NO_IMEI", activity.GetIMEI());
        shadowOf(telephony).setDeviceId("490154203237518");
        assertEquals("490154203237518", activity.GetIMEI());
        assertEquals("Acme", PluginActivity.GetManufacturer());
        assertEquals("Phone 9", PluginActivity.GetModel());

        // Auto-rotation reads as on before any write, then 0 in ACCELEROMETER_ROTATION must read
        // as off.
        assertTrue(activity.IsAutoRotationEnabled());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(activity.IsAutoRotationEnabled());

        // The screen reads as on by default; the PowerManager shadow then turns it off.
        assertTrue(activity.IsScreenOn());
        shadowOf(activity.getSystemService(PowerManager.class)).setIsScreenOn(false);
        assertFalse(activity.IsScreenOn());
    }

    @Test
    public void advertisingIdComesOnlyFromABackgroundThread() throws Exception {
        // On the test's main thread the answer is no_advertising; the background thread must get a
        // different value, and the same value on both calls.
        assertEquals("no_advertising", activity.GetAdvertisingId());
        String[] ids = new String[2];
        Thread thread = new Thread(() -> {
            ids[0] = activity.GetAdvertisingId();
            ids[1] = activity.GetAdvertisingId();
        });
        thread.start();
        // Waits at most 5000 ms for both calls to finish.
        thread.join(5000);
        assertNotEquals("no_advertising", ids[0]);
        assertEquals(ids[0], ids[1]);
    }

    @Test
    public void contextGettersGiveDefaultsBeforeSetContext() {
        // Before setContext every getter falls back: empty strings for identity, false for every
        // flag.
        assertEquals("", EnvironmentManagerBridge.getBundleIdentifier());
        assertEquals("", EnvironmentManagerBridge.getBundleVersion());
        assertFalse(EnvironmentManagerBridge.getIsMusicPlaying());
        assertFalse(EnvironmentManagerBridge.getAreHeadphonesConnected());
        assertFalse(EnvironmentManagerBridge.getIsRestrictedProfile());
        assertFalse(EnvironmentManagerBridge.isTablet());
        // Without a context, no focus request reaches AudioManager and showAlert builds no dialog.
        EnvironmentManagerBridge.gainAudioFocus();
        assertNull(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        EnvironmentManagerBridge.showAlert("t", "m", "yes", "no");
        // Idling runs whatever showAlert posted to the main thread, so a null dialog means none
        // was ever shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The xlarge qualifier gives the screen the size class that isTablet must report as a tablet.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void environmentQueriesAnswerAfterSetContext() {
        EnvironmentManagerBridge.setContext(activity);
        // Locale.FRANCE drives two answers: the locale fr_FR and the currency code EUR.
        Locale.setDefault(Locale.FRANCE);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setIsMusicActive(true);
        audio.setWiredHeadsetOn(true);
        shadowOf(activity.getSystemService(UserManager.class)).setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        // The data partition has 1000 blocks, 600 free and 512 available; the expected free space
        // is built from the 512 available blocks, not the 600 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 512);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 0, 0); // the full system partition
        // getIsKindleFire is expected to recognise this manufacturer and model pair.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTHWI");

        assertEquals("fr_FR", EnvironmentManagerBridge.getLocale());
        assertEquals("EUR", EnvironmentManagerBridge.getCurrencyCode());
        // The identifier and version come from the package name and versionName in the test
        // manifest.
        assertEquals("com.norlazo.starts_goo", EnvironmentManagerBridge.getBundleIdentifier());
        assertEquals("1.0", EnvironmentManagerBridge.getBundleVersion());
        assertEquals(Build.VERSION.SDK_INT, EnvironmentManagerBridge.getAPILevel());
        assertEquals(512 * ShadowStatFs.BLOCK_SIZE / 1024 / 1024, EnvironmentManagerBridge.getDiskSpaceFreeMegabytes());
        assertTrue(EnvironmentManagerBridge.getIsKindleFire());
        assertTrue(EnvironmentManagerBridge.getIsMusicPlaying());
        assertTrue(EnvironmentManagerBridge.getAreHeadphonesConnected());
        assertTrue(EnvironmentManagerBridge.getIsRestrictedProfile());
        assertTrue(EnvironmentManagerBridge.isTablet());
        // With a context set, gainAudioFocus must request AUDIOFOCUS_GAIN.
        EnvironmentManagerBridge.gainAudioFocus();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void nativeAlertAnswersTheGameWithTheTappedButton() {
        EnvironmentManagerBridge.setContext(activity);
        // The looper is idled after each step, so work that showAlert and the clicks post to the
        // main thread has run before the checks.
        EnvironmentManagerBridge.showAlert("Quit?", "Leave the base", "Yes", "No");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Leave the base", shadowOf(dialog).getMessage().toString());
        // The dialog's context wraps a ContextThemeWrapper, whose theme must be
        // R.style.DialogTheme.
        Context themed = ((ContextWrapper) dialog.getContext()).getBaseContext();
        assertEquals(R.style.DialogTheme, ((ContextThemeWrapper) themed).getThemeResId());
        // Tapping the negative button must send OnNativeAlertDismissed(no) to the Environment
        // Manager object.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OnNativeAlertDismissed(no)"), AppTestSupport.unityMessages("Environment Manager."));

        // An empty negative label hides that button; the positive tap then adds (yes) after the
        // earlier (no), because messages build up over the test.
        EnvironmentManagerBridge.showAlert("Saved", "Your base is saved", "OK", "");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OnNativeAlertDismissed(no)", "OnNativeAlertDismissed(yes)"),
                AppTestSupport.unityMessages("Environment Manager."));
    }
}

/*
 * Drives notifications end to end under Robolectric. NotificationHandler schedules local
 * notifications as alarms, the tests fire the earliest alarm by sending its PendingIntent, and
 * pushes arrive through the push library's StandIn.deliverPush. Posted notifications are read from
 * the shadow notification manager, where one group summary under id 256 lists local and push
 * messages together, newest first. A fresh PluginActivity is built before each test and statics
 * are reset after. The helpers idle the main looper and sleep briefly so each message gets a later
 * time than the one before.
 */
package com.evtetec.starts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.evtetec.UrbanAirship.UrbanAirshipWrapper;
import com.evtetec.starts.notifications.NotificationHandler;
import com.urbanairship.push.StandIn;

import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String name = app.getString(R.string.app_name);
    private PluginActivity activity;
    private NotificationHandler handler;
    /**
     * Trigger time one minute ahead, bumped by 1 ms per schedule so alarms fire in scheduling
     * order; e.g. A, B, C get t, t+1, t+2 and A goes off first.
     */
    private long at = System.currentTimeMillis() + 60000;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        handler = activity.notificationHandler;
    }

    @After
    public void tearDown() {
        AppTestSupport.resetStatics();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager tray() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void schedule(String message, String puid, String objectId) {
        // Message "A" gets notification id "idA"; puid and objectId are the pair
        // ClearPendingLocalNotification matches on.
        handler.ScheduleLocalNotification("id" + message, message, "sfx_ui_notification", String.valueOf(at++), puid, objectId);
    }

    /** Idles the main looper, then lets the clock move so the next message gets a later date. */
    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    /** The alarm service's part: the earliest alarm goes off. */
    private void fireNext() throws Exception {
        // getNextScheduledAlarm removes the earliest alarm from the shadow list, unlike
        // peekNextScheduledAlarm, so successive calls fire successive alarms.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
    }

    private void local(String message) throws Exception {
        schedule(message, "p", "o");
        fireNext();
    }

    private void push(String alert) throws Exception {
        StandIn.deliverPush(app, alert);
        idle();
    }

    private TreeSet<String> scheduledMessages() {
        TreeSet<String> messages = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            messages.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
        return messages;
    }

    /** The group summary's title and its lines, e.g. "StaRTS (2) [b, a]". */
    private String summary() {
        // The title shows a count only when more than one line is listed; with a single line it is
        // the bare app name.
        Notification summary = tray().getNotification(256);
        return summary.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + Arrays.toString(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void scheduledLocalNotificationIsPostedWithSummaryAndReportedToGame() throws Exception {
        handler.ScheduleLocalNotification("7", "Build done", "sfx_ui_notification", String.valueOf(at), "p", "o");
        // The trigger time passed as a string becomes the alarm's trigger time unchanged.
        assertEquals(at, alarms().peekNextScheduledAlarm().triggerAtTime);
        fireNext();

        // The first local notification is posted under id 0, apart from the summary at 256.
        Notification posted = tray().getNotification(0);
        assertEquals("starts_goo_default", posted.getChannelId());
        assertEquals("Build done", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(name + " [Build done]", summary());
        JSONObject received = new JSONObject(handler.GetReceivedLocalNotifications())
                .getJSONArray("receivedLocalNotifs").getJSONObject(0);
        // The handler keeps received notifications as JSON for the game, with the given id "7" and
        // message.
        assertEquals("7 Build done", received.getString("notifId") + " " + received.getString("message"));
    }

    @Test
    public void pushShowsGameNotificationThenSummaryAndOpeningStartsGame() throws Exception {
        UrbanAirshipWrapper.setActivity(activity);
        UrbanAirshipWrapper.initPushStatusBuilder(activity);
        UrbanAirshipWrapper.enablePush();
        UrbanAirshipWrapper.onStart();
        assertTrue(UrbanAirshipWrapper.isPushEnabled());
        assertNotEquals("", UrbanAirshipWrapper.getAPID());

        StandIn.deliverPush(app, "Raid incoming");
        shadowOf(Looper.getMainLooper()).runOneTask(); // only the transport: the push is posted
        Notification shown = tray().getAllNotifications().get(0);
        assertEquals(Notification.VISIBILITY_SECRET, shown.visibility); // UrbanAirshipPushStatusBuilder's
        assertEquals("starts_goo_default", shown.getChannelId()); // without one, Android 8+ drops it
        assertEquals("Raid incoming", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shown.contentIntent.send(); // the player opens it
        idle();
        assertEquals(name + " [Raid incoming]", summary());
        assertEquals("starts_goo_default", tray().getNotification(256).getChannelId());
        // Opening the push both rebuilds the summary and starts PluginActivity.
        assertEquals(PluginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        UrbanAirshipWrapper.onStop();
        assertEquals("activity stopped: " + activity, ShadowLog.getLogsForTag("UAnalytics").get(1).msg);
        UrbanAirshipWrapper.shutDown();
        // shutDown undoes what the checks after onStart saw: push is disabled and the APID is
        // empty.
        assertFalse(UrbanAirshipWrapper.isPushEnabled());
        assertEquals("", UrbanAirshipWrapper.getAPID());
    }

    @Test
    public void summaryListsLocalAndPushNewestFirstWithCountAndEachClearEmptiesItsStore() throws Exception {
        UrbanAirshipWrapper.initPushStatusBuilder(activity);
        UrbanAirshipWrapper.enablePush();
        local("L1");
        push("P1");
        assertEquals(name + " (2) [P1, L1]", summary());
        push(null); // a silent push adds no line
        assertEquals(name + " (2) [P1, L1]", summary());
        local("L2");
        assertEquals(name + " (3) [L2, P1, L1]", summary());

        handler.ClearReceivedLocalNotifications();
        // Clearing received local notifications empties the whole tray, pushes and summary
        // included, but keeps the push store, so P1 still appears after the next push.
        assertTrue(tray().getAllNotifications().isEmpty());
        push("P2");
        assertEquals(name + " (2) [P2, P1]", summary());
        handler.ClearReceivedPushNotifications();
        local("L3");
        // With the push store cleared, only the new local message remains, so the summary has one
        // line and no count.
        assertEquals(name + " [L3]", summary());
    }

    @Test
    public void clearPendingCancelsOnlyTheMatchingAlarmAndClearAllCancelsEverything() throws Exception {
        UrbanAirshipWrapper.initPushStatusBuilder(activity);
        UrbanAirshipWrapper.enablePush();
        schedule("A", "p", "a");
        schedule("B", "p", "b");
        schedule("C", "q", "a");
        // Only the alarm matching both puid p and objectId b is cancelled; A shares the puid and C
        // the objectId, and both stay.
        handler.ClearPendingLocalNotification("p", "b");
        assertEquals("[A, C]", scheduledMessages().toString());

        fireNext();
        push("P1");
        handler.ClearAllNotifications();
        assertTrue(scheduledMessages().isEmpty());
        assertTrue(tray().getAllNotifications().isEmpty());
        // ClearAllNotifications cancels the alarms, empties the tray and the local store; P2 alone
        // in the summary below shows the push store was emptied too.
        assertEquals("{\"receivedLocalNotifs\":[]}", handler.GetReceivedLocalNotifications());
        push("P2");
        assertEquals(name + " [P2]", summary());
    }

    @Test
    public void alarmStillPendingFromBeforeARestartKeepsItsSlot() {
        schedule("A", "p", "a");
        AppTestSupport.resetStatics(); // the process restarts; the alarm and its record stay
        handler = Robolectric.buildActivity(PluginActivity.class).setup().get().notificationHandler;
        schedule("B", "p", "b");
        // Scheduling B after the restart does not replace A, so slot numbering skips alarms still
        // pending, and clearing p/a afterwards still finds A.
        assertEquals("[A, B]", scheduledMessages().toString());
        handler.ClearPendingLocalNotification("p", "a");
        assertEquals("[B]", scheduledMessages().toString());
    }

    @Test
    public void the257thAlarmReusesSlotZero() {
        // 257 schedules into 256 slots: m256 wraps to slot 0 and replaces m0's alarm, so the count
        // stays 256.
        for (int i = 0; i <= 256; i++)
            schedule("m" + i, "p" + i, "o");
        assertEquals(256, alarms().getScheduledAlarms().size());
        assertTrue(scheduledMessages().contains("m256") && !scheduledMessages().contains("m0"));
        // Clearing by m256's own puid cancels slot 0, leaving 255 alarms.
        handler.ClearPendingLocalNotification("p256", "o");
        assertEquals(255, alarms().getScheduledAlarms().size());
        assertFalse(scheduledMessages().contains("m256"));
    }

    @Test
    public void pushWhileDisabledShowsNothing() throws Exception {
        UrbanAirshipWrapper.initPushStatusBuilder(activity);
        UrbanAirshipWrapper.enablePush();
        UrbanAirshipWrapper.disablePush();
        assertFalse(UrbanAirshipWrapper.isPushEnabled());
        // A push delivered after enable then disable posts nothing, not even a summary.
        push("P");
        assertTrue(tray().getAllNotifications().isEmpty());
    }
}

/*
 * Runs when a scheduled local-notification alarm fires: it posts a tray notification with the
 * alarm's message, records that message as received, and then posts or refreshes a group summary
 * that lists every received message. It reads the extras notifId, message, soundName and intentID,
 * which NotificationHandler sets when scheduling. It shares SharedPreferences stores with that
 * handler by name: it removes the alarm's intent_N entry from the pending store and writes
 * intent_N into the received store. The summary is built after the save, so it already includes
 * the new message.
 */
package com.evtetec.starts.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.evtetec.starts.PluginActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String PENDING_NOTIFS = "notifications";
    private static final String RECEIVED_LOCAL_NOTIFS = "receivedNotifications";
    private static final String RECEIVED_PUSH_NOTIFS = "receivedPushNotifications";
    /**
     * Fixed tray id for the summary, so each new alarm updates one summary rather than adding
     * another.
     */
    private static final int SUMMARY_INTENT_ID = 256;
    private static final String DATA_PREFIX_PENDING_INTENT = "intent_";

    public static final String ANDROID_LOCAL_NOTIF_SOUND = "sfx_ui_notification";
    /**
     * On Android 8.0 and later both builders post to this channel id, and a notification shows
     * only if that channel exists.
     */
    public static final String ANDROID_LOCAL_CHANNEL_ID = "starts_goo_default";
    /**
     * Shared group key that lets the system bundle the single notifications under the summary.
     */
    private static final String ANDROID_NOTIF_GROUP = "starts_goo";

    /**
     * Assigned at the start of each onReceive; every helper reads it, so none may run before that
     * assignment.
     */
    private Context receiverContext;

    /**
     * Static, so the count carries across receiver instances within one process.
     */
    private static int notificationId = 0;
    private LocalNotificationComparator localNotifComparer = new LocalNotificationComparator();

    @Override
    public void onReceive(Context context, Intent intent) {
        receiverContext = context;

        // An intentID extra that is missing reads as 0 through getInt's default.
        String notifId = intent.getExtras().getString("notifId");
        String notificationText = intent.getExtras().getString("message");
        String soundName = intent.getExtras().getString("soundName");
        int intentId = intent.getExtras().getInt("intentID");

        createNotification(notificationText, soundName, intentId);

        saveReceivedLocalNotification(intentId, notifId, notificationText);

        // create the summary notification
        createSummaryNotification();
    }

    private void createSummaryNotification() {
        int notifIcon = receiverContext.getResources().getIdentifier("notif_icon", "drawable", receiverContext.getPackageName());

        NotificationManagerCompat notifManager = NotificationManagerCompat.from(receiverContext);

        // setup launch activity intent
        Intent intent = new Intent(receiverContext, PluginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means the summary and every single notification
        // share one PendingIntent that opens PluginActivity; SINGLE_TOP reuses the activity if it
        // is already on top instead of stacking another.
        PendingIntent pendingIntent = PendingIntent.getActivity(receiverContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        // get last received notifications (locally scheduled and push)
        ArrayList<String> lastReceivedNotifs = getRecentlyReceivedNotifications();

        // set title and add item count if more than one notification waiting
        String summaryNotifTitle;
        int appNameResId = receiverContext.getApplicationInfo().labelRes;
        summaryNotifTitle = receiverContext.getResources().getString(appNameResId);
        // The count appears only from two messages on, e.g. "label (3)" for three stored messages;
        // a single message shows the bare app label.
        if (lastReceivedNotifs.size() > 1)
            summaryNotifTitle += " (" + lastReceivedNotifs.size() + ")";

        NotificationCompat.Builder builder;
        // The collapsed summary shows entry 0 of the sorted list, the newest message, and the
        // inbox style lists every message in the same newest-first order.
        Notification summaryNotification;
        // create a separate instance of NotificationCompat.Builder for newer android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 (API 26) and later need a channel id; older versions use the constructor
            // without one.
            builder = new NotificationCompat.Builder(receiverContext, ANDROID_LOCAL_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(receiverContext);
        }

        // Build the notification
        summaryNotification = builder.setSmallIcon(notifIcon)
                .setAutoCancel(true)
                .setGroup(ANDROID_NOTIF_GROUP)
                .setStyle(getSummaryInboxStyle(summaryNotifTitle, lastReceivedNotifs))
                .setGroupSummary(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(summaryNotifTitle)
                .setContentText(lastReceivedNotifs.get(0))
                .build();

        // set the default vibrate behavior for the summary notification
        summaryNotification.defaults |= Notification.DEFAULT_VIBRATE;

        // Reposting under the same fixed id replaces the previous summary, so its title count and
        // lines match the stores at this moment.
        notifManager.notify(SUMMARY_INTENT_ID, summaryNotification);
    }

    private NotificationCompat.Style getSummaryInboxStyle(String title, ArrayList<String> lastReceivedNotifs) {

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        int notifCount = lastReceivedNotifs.size();
        for (int i = 0; i < notifCount; i++)
            inboxStyle.addLine(lastReceivedNotifs.get(i));

        inboxStyle.setBigContentTitle(title);

        return inboxStyle;
    }

    private void createNotification(String message, String soundResName, int intentID) {
        // Single notifications use GROUP_ALERT_SUMMARY, so within the group only the summary
        // sounds and vibrates, even though this notification sets its own sound and vibration;
        // setNumber shows the running notificationId.
        NotificationCompat.Builder builder;

        // The icon and the sound are looked up by resource name at runtime; getIdentifier returns
        // 0 when no resource has that name.
        int notifIcon = receiverContext.getResources().getIdentifier("notif_icon", "drawable", receiverContext.getPackageName());
        int appNameResId = receiverContext.getApplicationInfo().labelRes;
        String contentText = receiverContext.getString(appNameResId);

        // setup launch activity intent
        Intent intent = new Intent(receiverContext, PluginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(receiverContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        NotificationManagerCompat notifManager = NotificationManagerCompat.from(receiverContext);

        // parse sound resource
        int soundID = receiverContext.getResources().getIdentifier(soundResName, "raw", receiverContext.getPackageName());
        Uri notifAlertSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + receiverContext.getPackageName() + "/" + soundID);

        // create a separate instance of NotificationCompat.Builder for newer android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(receiverContext, ANDROID_LOCAL_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(receiverContext);
        }

        // Build the notification
        Notification notif = builder.setContentTitle(contentText)
                .setContentText(message)
                .setSmallIcon(notifIcon)
                .setAutoCancel(true)
                .setGroup(ANDROID_NOTIF_GROUP)
                .setNumber(notificationId)
                .setContentIntent(pendingIntent)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .build();

        // set the default vibrate behavior for the notification
        notif.defaults |= Notification.DEFAULT_VIBRATE;

        // set notif sound
        notif.sound = notifAlertSound;

        // post the notification, then increment notification id for the next one
        notifManager.notify(notificationId, notif);

        // Incremented after posting, so each tray entry gets a distinct id until the process
        // restarts. The summary's id is passed over, so the summary never replaces an entry.
        notificationId++;
        if (notificationId == SUMMARY_INTENT_ID) notificationId++;

        // Removing intent_N from the pending store marks the slot free for NotificationHandler's
        // scheduler, and its lookup by puid and objectId no longer finds this alarm.
        deleteIntentData(intentID);
    }

    private void saveReceivedLocalNotification(int intentId, String notifID, String message) {
        SharedPreferences preferences = receiverContext.getSharedPreferences(RECEIVED_LOCAL_NOTIFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();

        try {
            Date date = new Date();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notifId", notifID);
            // Receive time in milliseconds, the value the comparator sorts on.
            jsonObject.put("date", date.getTime());
            jsonObject.put("message", message);
            // Keyed by the alarm's slot, so a later alarm in the same slot overwrites this record.
            prefEditor.putString(DATA_PREFIX_PENDING_INTENT + intentId, jsonObject.toString());
            prefEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteIntentData(int intentID) {
        SharedPreferences notifPrefs = receiverContext.getSharedPreferences(PENDING_NOTIFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor notifPrefEditor = notifPrefs.edit();
        notifPrefEditor.remove(DATA_PREFIX_PENDING_INTENT + intentID);
        notifPrefEditor.commit();
    }

    /**
     * Merges the local and push stores, sorts them newest first and keeps only the message texts;
     * an exception from getString ends the loop and returns the messages gathered so far.
     */
    private ArrayList<String> getRecentlyReceivedNotifications() {
        ArrayList<String> recentlyReceivedMsgs = new ArrayList<>();

        // get all locally scheduled notifications
        ArrayList<JSONObject> receivedNotifs = getNotificationJSONObjects(RECEIVED_LOCAL_NOTIFS);

        // get all received push notifications
        ArrayList<JSONObject> receivedPushNotifs = getNotificationJSONObjects(RECEIVED_PUSH_NOTIFS);

        // combine local and push notifications and sort by date
        receivedNotifs.addAll(receivedPushNotifs);
        // getAll returns entries in no set order, so this sort is what makes index 0 the newest.
        Collections.sort(receivedNotifs, localNotifComparer);

        // all received notifications are now sorted by date
        // add each message to the summary
        try {
            // An entry without a "message" is left out; the older entries still follow.
            int notifCount = receivedNotifs.size();
            for (int i = 0; i < notifCount; i++) {
                if (!receivedNotifs.get(i).has("message")) continue;
                recentlyReceivedMsgs.add(receivedNotifs.get(i).getString("message"));
            }
        } catch (Exception e) {}

        return recentlyReceivedMsgs;
    }

    /**
     * Parses every value in the named store as a JSON object; a value that is not an object or
     * fails to parse stops the loop, and the entries read so far are returned unsorted.
     */
    private ArrayList<JSONObject> getNotificationJSONObjects(String store) {
        SharedPreferences receivedNotifPreferences = receiverContext.getSharedPreferences(store, Context.MODE_PRIVATE);
        ArrayList<JSONObject> localNotifs = new ArrayList<JSONObject>();

        // go through all notifications in the given store and parse the json
        try {
            Map<String, ?> keys = receivedNotifPreferences.getAll();
            for(Map.Entry<String, ?> entry : keys.entrySet()){
                // parse the JSON string and add to the array
                JSONTokener tokener = new JSONTokener(entry.getValue().toString());
                JSONObject object = (JSONObject)tokener.nextValue();
                localNotifs.add(object);
            }
        } catch (Exception e) {}

        return localNotifs;
    }
}

package com.evtetec.starts.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evtetec.starts.PluginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Schedules local notification alarms and keeps each alarm's puid and objectId in the
 * "notifications" preferences under "intent_<id>". NotificationReceiver reads and deletes those
 * same keys, so the store name and prefix must stay in sync.
 */
public class NotificationHandler extends Handler {
    /**
     * Alarm request codes cycle from 0 to 255 inclusive, which gives 256 slots.
     */
    private static final int MAX_POTENTIAL_INTENTS = 255; // highest notification intent number
    private static final String DATA_PREFIX_PENDING_INTENT = "intent_";
    private static final String SAVED_NOTIFS = "notifications";
    private static final String RECEIVED_NOTIFS = "receivedNotifications";
    private static final String RECEIVED_PUSH_NOTIFS = "receivedPushNotifications";

    private PluginActivity activity;
    /**
     * Static, so the counter is shared by all handlers in the process; it restarts at 0 when the
     * process starts again, and scheduling passes over slots that are still pending.
     */
    private static int pendingIntentID = 0;
    private SharedPreferences pendingNotifPreferences, receivedNotifPreferences, receivedPushNotifPreferences;
    private SharedPreferences.Editor pendingNotifPrefEditor, receivedNotifPrefEditor, receivedPushNotifPrefEditor;
    private Intent cancelIntent;
    private AlarmManager alarmManager;
    private NotificationManager notifManager;

    public NotificationHandler(PluginActivity unityActivity) {
        super(Looper.getMainLooper());
        activity = unityActivity;
        pendingNotifPreferences = activity.getSharedPreferences(SAVED_NOTIFS, Context.MODE_PRIVATE);
        pendingNotifPrefEditor = pendingNotifPreferences.edit();

        receivedNotifPreferences = activity.getSharedPreferences(RECEIVED_NOTIFS, Context.MODE_PRIVATE);
        receivedNotifPrefEditor = receivedNotifPreferences.edit();
        receivedPushNotifPreferences = activity.getSharedPreferences(RECEIVED_PUSH_NOTIFS, Context.MODE_PRIVATE);
        receivedPushNotifPrefEditor = receivedPushNotifPreferences.edit();

        cancelIntent = new Intent(activity, NotificationReceiver.class);
        alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        notifManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void ScheduleLocalNotification(String notifId, String message, String soundName, String secondsUntilNotif, String puid, String objectId) {
        // Slots whose alarm is still pending, e.g. from before the process restarted, are passed
        // over; only when all 256 are pending is the current one reused.
        for (int i = 0; i <= MAX_POTENTIAL_INTENTS && !LoadString(DATA_PREFIX_PENDING_INTENT + pendingIntentID).isEmpty(); i++)
            pendingIntentID = pendingIntentID < MAX_POTENTIAL_INTENTS ? pendingIntentID + 1 : 0;

        // absolute wall-clock time in ms at which to deliver
        long notifTime = Long.parseLong(secondsUntilNotif);

        // setup alarm intent
        Intent intent = new Intent(activity, NotificationReceiver.class);
        intent.putExtra("notifId", notifId);
        intent.putExtra("message", message);
        intent.putExtra("soundName", soundName);
        // The receiver uses this id to delete the saved "intent_<id>" record and to key its
        // received record.
        intent.putExtra("intentID", pendingIntentID);

        // schedule local notification broadcast
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, pendingIntentID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, notifTime, pendingIntent);

        // Saved so ClearPendingLocalNotification can find this slot again by puid and objectId.
        SaveNotificationIntentData(pendingIntentID, puid, objectId);
        pendingIntentID++;
        // After 256 schedules the id wraps to slot 0; the 257th alarm reuses it only while all 256
        // are pending.
        if (pendingIntentID > MAX_POTENTIAL_INTENTS) pendingIntentID = 0;
    }

    public void ClearAllNotifications() {
        ClearReceivedLocalNotifications();
        CancelAllPendingIntents();
        ClearReceivedPushNotifications();
        // Every slot is cancelled by this point, so numbering can safely restart.
        pendingIntentID = 0;
    }

    public String GetReceivedLocalNotifications() {
        JSONObject notifsObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            Map<String, ?> keys = receivedNotifPreferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                // Each value must parse as a JSON object; a single failing entry makes the whole
                // method return "".
                JSONTokener tokener = new JSONTokener(entry.getValue().toString());
                JSONObject object = (JSONObject) tokener.nextValue();
                jsonArray.put(object);
            }

            notifsObject.put("receivedLocalNotifs", jsonArray);
        } catch (Exception e) {
            return "";
        }

        return notifsObject.toString();
    }

    public void ClearReceivedLocalNotifications() {
        // cancelAll removes every notification this app has posted, local and push alike.
        notifManager.cancelAll();
        receivedNotifPrefEditor.clear();
        receivedNotifPrefEditor.commit();
    }

    public void ClearReceivedPushNotifications() {
        notifManager.cancelAll();
        receivedPushNotifPrefEditor.clear();
        receivedPushNotifPrefEditor.commit();
    }

    /**
     * Look for a pending notification that matches the supplied puid and objectId and cancel it
     * @param puid      sub type
     * @param objectId  objectId of notification
     */
    public void ClearPendingLocalNotification(String puid, String objectId) {
        // look through stored values for matches
        for (int i = 0; i <= MAX_POTENTIAL_INTENTS; i++) {
            String jsonString = LoadString(DATA_PREFIX_PENDING_INTENT + i);
            if (jsonString.isEmpty()) continue;

            // parse the pendingIntent json data into JSONObject
            JSONObject pendingJsonObject;
            JSONTokener tokener = new JSONTokener(jsonString);
            try {
                pendingJsonObject = (JSONObject) tokener.nextValue();

                String savedPuid = pendingJsonObject.getString("key");
                String savedObjectID = pendingJsonObject.getString("objectId");
                // look for match to supplied puid and objectId
                if (savedPuid.equals(puid) && savedObjectID.equals(objectId)) {
                    // match found, cancel pending intent and remove saved json
                    DeleteString(DATA_PREFIX_PENDING_INTENT+i);
                    CancelPendingIntent(i);
                    return;
                }
            } catch (JSONException e) {
                // A malformed record is logged and skipped, and the scan continues.
                Log.e("intent parse fail: ", e.getMessage());
            }
        }
    }

    // go through each pendingIntent and cancel it
    private void CancelAllPendingIntents() {
        // Cancels every slot whether or not it was used; cancelling a slot with no alarm has no
        // effect.
        for (int i = 0; i <= MAX_POTENTIAL_INTENTS; i++)
            CancelPendingIntent(i);

        ClearNotificationSaves();
    }

    private void CancelPendingIntent(int intentID) {
        // cancelIntent targets the same receiver class with no extras, so it matches the alarm
        // that was scheduled with this request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, intentID, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    private void SaveNotificationIntentData(int intentID, String puid, String objectId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", puid);
            jsonObject.put("objectId", objectId);
            SaveString(DATA_PREFIX_PENDING_INTENT + intentID, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean SaveString(String key, String value){
        pendingNotifPrefEditor.putString(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        return pendingNotifPrefEditor.commit();
    }

    public Boolean DeleteString(String key){
        pendingNotifPrefEditor.remove(key);
        return pendingNotifPrefEditor.commit();
    }

    public String LoadString(String key){
        // Returns "" when no record exists for the key.
        return pendingNotifPreferences.getString(key, "");
    }

    public void ClearNotificationSaves() {
        pendingNotifPrefEditor.clear();
        pendingNotifPrefEditor.commit();
    }
}

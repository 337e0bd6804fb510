package com.evtetec.UrbanAirship;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.evtetec.UrbanAirship.notifications.PushNotificationComparator;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Custom intent receiver built from the basic intent receiver.
 * This receiver controls how notifications are handled when they are received by the app or simply opened up in the status bar
 * As well as ensuring that notifications display properly when they are grouped both in the app and in the status bar.
 * <br>
 */
public class UrbanAirshipIntentReceiver extends BaseIntentReceiver {

    /**
     * The number that will be incremented for each received notification. It is used as the suffix of the key each notification is archived under, so stored notifications do not overwrite one another
     */
    private static int notificationId = 0;

    /**
     * Unique id that is assigned to the summary notification.
     */
    private static final int SUMMARY_INTENT_ID = 256;

    /**
     * Shared preference file name that shall be used to archive our recently received notifications. These are simply archived as we receive them and are stored by
     * PREFIX + (intent_id/message_id). Each item is simply stored as the intent id is the way it is stored in our shared preferences.
     */
    private final static String RECEIVED_LOCAL_NOTIFS = "receivedNotifications";

    /**
     * Shared preference file name that shall be used to archive our recently received push related notifications. These are simply archived as we receive them and are stored by
     * PREFIX + (intent_id/message_id). Each item is simply stored as the intent id is the way it is stored in our shared preferences.
     * <br>
     *  NOTE: this is differentiated from the local notifications only for semantic and debugging purposes. This may even be better suited as a single list.
     */
    private final static String RECEIVED_PUSH_NOTIFS = "receivedPushNotifications";


    /**
     * Key prefix for the push archive. The counter is appended, so the first push is stored as
     * "intent_0" and the next as "intent_1".
     */
    private final static String DATA_PREFIX_PENDING_INTENT = "intent_";


    // Nothing to do (Channel Registration succeeded.)
    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
    }

    // Nothing to do (Channel Registration failed.)
    @Override
    protected void onChannelRegistrationFailed(Context context) {
    }

    /**
     * This receives a push message, constructs the notification and should be posted to the UI with the grouped summary
     * Our custom behaviors are simply in affect and then it's posted
     * @param context
     * @param pushMessage
     * @param notificationId
     */
    @Override
    protected void onPushReceived(Context context, PushMessage pushMessage, int notificationId) {
        // The library's notificationId parameter is not passed on. The static counter of the same
        // name is what keys the archive.
        CreateNotif(context,pushMessage);
    }

    /**
     * Handles a push received in the background the same way as when a push is received in the foreground.
     * @param context
     * @param pushMessage
     */
    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage pushMessage) {
        // Takes the same path as a foreground push, so background pushes are also archived and
        // shown in the summary.
        CreateNotif(context,pushMessage);
    }

    /**
     * Controls what happens after the notification is recieved. After this the summary notification creator should be called
     * @param context
     * @param pushMessage
     */
    protected void CreateNotif(Context context, PushMessage pushMessage) {
        String notifMessage = pushMessage.getAlert();
        // A push without alert text, such as a silent push, has no line for the summary.
        if (notifMessage == null) return;

        // The counter is static and restarts at 0 with each process, so keys that are already
        // archived are passed over instead of replaced.
        SharedPreferences archive = context.getSharedPreferences(RECEIVED_PUSH_NOTIFS, Context.MODE_PRIVATE);
        while (archive.contains(DATA_PREFIX_PENDING_INTENT + notificationId)) notificationId++;

        // Archive the given notification
        saveReceivedPushNotification(context,notificationId,notifMessage);

        notificationId++;
        // This must run after the save, because the summary reads the archive back and has to
        // include the message just received.
        createSummaryNotification(context);
    }

    /**
     * Called when a notification is opened. This simply launches the main activity of the game.
     * @param context
     * @param pushMessage
     * @param notificationId
     * @return
     */
    @Override
    protected boolean onNotificationOpened(Context context, PushMessage pushMessage, int notificationId) {
        // Resources special to the current application context
        Resources res = context.getResources();

        // Grab the identifier for the main_activity string resource
        int res_id = res.getIdentifier("main_activity","string",context.getPackageName());

        // Build an intent to start the game with
        String mainActivityPackage = context.getString(res_id);
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setClassName(context, mainActivityPackage);
        // NEW_TASK is required because the activity is started from a receiver context, not from
        // an activity.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Start the game
        context.startActivity(launch);

        return false;
    }

    /**
     * Called when a notification action button is opened (this doesn't require any attention for our game)
     * @param context
     * @param message
     * @param notificationId
     * @param buttonId
     * @param isForeground
     * @return
     */
    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground) {
        // Action buttons get no handling here.
        return false;
    }

    /**
     * Rebuilds the summary notification. Upon invoking this function, all current notifications are dismissed.
     * We then iterate over each of the recently received notifications and place them in the summary style.
     */
    private void createSummaryNotification(Context receiverContext) {
        // Resources special to the current application context
        Resources res = receiverContext.getResources();

        // Grab the identifier (hash) for the notification icon
        int icon = res.getIdentifier("notif_icon", "drawable", receiverContext.getPackageName());

        // Get the notif manager for notification compat
        NotificationManagerCompat notifManager = NotificationManagerCompat.from(receiverContext);

        // All notifications must be dismissed to ensure that our summary layout works
        notifManager.cancelAll();

        // Grab the identifier for the main_activity string resource
        int res_id = res.getIdentifier("main_activity", "string", receiverContext.getPackageName());

        // Build an intent to start the original game with
        String mainActivityPackage = receiverContext.getString(res_id);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClassName(receiverContext, mainActivityPackage);
        // The summary always goes out under SUMMARY_INTENT_ID, so each rebuild replaces the
        // previous summary instead of adding another.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Tapping the summary starts the application
        PendingIntent pendingHomeIntent = PendingIntent.getActivity(receiverContext, 0,
            launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Messages come back newest first, so messages.get(0) below is the latest alert. The list
        // holds an element only if at least one archived entry parses and has a message; pushes
        // without alert text are not archived, so the one just saved is there.
        ArrayList<String> messages =  getRecentlyReceivedNotifications(receiverContext);

        // The title of the notification is the app name (as well as the number of notifications)
        int labelInt = receiverContext.getApplicationInfo().labelRes;
        String title = receiverContext.getResources().getString(labelInt);
        // The count appears only for two or more messages, e.g. "Label (3)" for three and the
        // plain label for one.
        if (messages.size() > 1) {
            title += (" (" + messages.size() + ")");
        }


        // Build the summary notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(receiverContext, "starts_goo_default")
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setGroup("starts_goo")
                        .setStyle(getSummaryInboxStyle(receiverContext, title, messages))
                        .setGroupSummary(true)
                        .setContentIntent(pendingHomeIntent)
                        .setContentTitle(title)
                        .setContentText(messages.get(0));

        // Retrieve the generated notification to set the sound and default vibration
        Notification note = builder.build();
        // Vibration is OR-ed into defaults after build, which keeps whatever defaults the builder
        // already set.
        note.defaults |= Notification.DEFAULT_VIBRATE;

        // Set the sound for the notification
        int soundID = receiverContext.getResources().getIdentifier("sfx_ui_notification", "raw", receiverContext.getPackageName());
        note.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + receiverContext.getPackageName() + "/" + soundID);

        // Finally, notify the given activity of the summary
        notifManager.notify(SUMMARY_INTENT_ID, note);
    }


    /**
     * Summary making commodity. This function  builds the notification 'style', which is meant to occur within the one-given notification.
     * Each message becomes one line.
     * @return
     */
    private NotificationCompat.Style getSummaryInboxStyle(Context receiverContext, String title, ArrayList<String> messages) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Every archived message becomes a line; nothing here trims the list.
        int length = messages.size();
        for(int i = 0; i < length; i++){
            inboxStyle.addLine(messages.get(i));
        }


        // The expanded title repeats the collapsed title, count included.
        inboxStyle.setBigContentTitle(title);
        return inboxStyle;
    }



    /* +---------------------------------+
     * | Summary Notifications Functions |
     * +---------------------------------+
     */

    /**
     * Store a push notification in a seperate shared preferences file (so as to not overwrite the original received notifications)
     *
     * @param receiverContext
     * @param intentID
     * @param message
     */
    private void saveReceivedPushNotification(Context receiverContext, int intentID, String message) {
        SharedPreferences shared_settings = receiverContext.getSharedPreferences(RECEIVED_PUSH_NOTIFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_settings.edit();
        try  {
            // Milliseconds since the epoch; the comparator orders entries by this value.
            Date date = new Date();	// the current date

            JSONObject notifObj = new JSONObject();
            notifObj.put("date",date.getTime());
            notifObj.put("message",message);

            // Store this in shared prefs with the intent id at the end
            editor.putString(DATA_PREFIX_PENDING_INTENT + intentID,notifObj.toString());
            // commit() writes synchronously, so the entry is on disk before the summary rebuild
            // reads the file.
            editor.commit();
        } catch (JSONException e) {
            // If building the JSON fails, nothing is archived, but the summary is still rebuilt
            // from what is already stored.
            e.printStackTrace();
        }
    }

    /**
     * Retrieves all of the received notifications that have occured.
     * NOTE: this must merge both the recently received local notifications as well as the push notifications. This does the sorting from newest to oldest
     *
     * @param receiverContext the context (can be application) that we're using at the current moment (for getting the notifications)
     *
     * @return an arraylist of all the recent notifications (this will be an empty list if there are none)
     */
    private ArrayList<String> getRecentlyReceivedNotifications(Context receiverContext) {
        ArrayList<String> messages = new ArrayList<>();
        // Local entries must have the same {"date", "message"} shape as push entries to be sorted
        // and shown.
        ArrayList<JSONObject> notifs = getNotificationJSONObjects(receiverContext,RECEIVED_LOCAL_NOTIFS);

        // Add all of the push notifications - sort again
        notifs.addAll(getNotificationJSONObjects(receiverContext,RECEIVED_PUSH_NOTIFS));
        // Sorted newest first by "date". Entries without a readable date compare equal to
        // everything.
        Collections.sort(notifs, new PushNotificationComparator());

        try {
            // Iterate over each item and add it to the message list
            int length = notifs.size();
            for (int i = 0; i < length; i++) {
                // Grab this item and place it in the message list
                JSONObject item = notifs.get(i);
                // An entry without "message" is left out; the older entries still follow.
                if (!item.has("message")) continue;
                String message = item.getString("message");
                messages.add(message);
            }
        } catch (Exception e) {
            // no need to do anything other than the fact that we are able to iterate over what we could
        }

        // Empty when nothing could be read.
        return messages;
    }

    /**
     * Getting JSONObjects given a given shared preferences file. This iterates over the entire shared preferences file and then retrieves
     * @param sharedPrefKey the key file used for the shared preferences (internal shared preferences file)
     * @return the list of notification json objects
     */
    private ArrayList<JSONObject> getNotificationJSONObjects(Context receiverContext, String sharedPrefKey) {
        // Shared preferences
        SharedPreferences prefs = receiverContext.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);

        // Place to store the json objects
        ArrayList<JSONObject> notifs = new ArrayList<JSONObject>();

        try {
            // Grab all stored entries and add each of them to construct the notification list
            Map<String, ?> keys = prefs.getAll();
            // Every value is expected to be a JSON object string. The first value that fails to
            // parse, or is not an object, ends the loop, and getAll() has no fixed order, so which
            // entries make it in can vary.
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                // Parsing JSON
                JSONTokener jsonTokener = new JSONTokener(entry.getValue().toString());
                JSONObject notifObj = (JSONObject) jsonTokener.nextValue();
                notifs.add(notifObj);
            }

        } catch (Exception e) {
            // no need to do anything other than the fact that we are able to iterate over what we could
        }

        return notifs;
    }
}

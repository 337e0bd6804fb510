package com.evtetec.UrbanAirship.notifications;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Comparator for comparing JSONOBjects by date, newest first. This is specifically used for our application notifications and should be used sparingly
 * <br>
 */
public class PushNotificationComparator implements Comparator<JSONObject> {
    /**
     * Orders by "date" from newest to oldest, e.g. 2000 sorts before 1000.
     */
    @Override
    public int compare(JSONObject a, JSONObject b){
        int returnVal = 0; // By default, they are equal (return accounts for undefined values)
        // If either object lacks a readable "date", the pair counts as equal and keeps no defined
        // order.
        try{
            long x = a.getLong("date");
            long y = b.getLong("date");
            if(x < y){
                // b is newer, so it comes first
                returnVal = 1;
            }else if(x > y){
                returnVal = -1;
            }
        } catch (Exception e) {
            // If the json objects lack a valid date, treat them as equal
        }
        return returnVal;
    }
}

/*
 * Orders notification JSON objects newest first by their "date" long: for dates 100 and 200,
 * compare returns 1, which puts 200 ahead. A missing or unreadable date makes the pair compare as
 * equal.
 */
package com.evtetec.starts.notifications;

import java.util.Comparator;

import org.json.JSONObject;

public class LocalNotificationComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject left, JSONObject right) {
        long leftTime;
        long rightTime;
        try {
            leftTime = left.getLong("date");
            rightTime = right.getLong("date");
        } catch (Exception e) {
            return 0;
        }

        if (leftTime < rightTime)
            return 1;
        else if (leftTime > rightTime)
            return -1;
        else
            return 0;
    }
}

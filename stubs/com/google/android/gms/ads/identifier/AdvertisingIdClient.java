/*
 * Stand-in for Google Play services' advertising ID client, which no registry serves: the id is a
 * UUID made once per device and kept in SharedPreferences; like the real one it refuses the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

public final class AdvertisingIdClient {
    private static final String KEY_ID = "advertising_id";

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        // These preferences belong to the calling app, so each app gets its own id, unlike Play
        // services' one id for the whole device.
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads", Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}

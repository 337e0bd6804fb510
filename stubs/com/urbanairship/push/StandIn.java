// Hooks of the Urban Airship push stand-in that the project never calls; used by the start
// example and tests only.
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;

public final class StandIn {
    private StandIn() {
    }

    /** Delivers a push with this alert the way the transport would: to PushTransportReceiver. */
    public static void deliverPush(Context context, String alert) {
        context.sendBroadcast(new Intent(context, PushTransportReceiver.class).putExtra(PushMessage.EXTRA_ALERT, alert));
    }
}

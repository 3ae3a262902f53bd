/*
 * Broadcast receiver tied to one RTMPPublisher. onReceive reads the intent's action and compares
 * it with ACTION_USER_BACKGROUND; no work follows in either case.
 */
package com.braravel.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BackgroundReceiver extends BroadcastReceiver {

    final RTMPPublisher publisher;

    BackgroundReceiver(RTMPPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action == Intent.ACTION_USER_BACKGROUND) {

        }
    }


}

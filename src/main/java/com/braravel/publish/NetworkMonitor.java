/*
 * Keeps fixed references to a publisher and an Android Context; it defines no behaviour of its
 * own.
 */
package com.braravel.publish;

import android.content.Context;

/**
 * Holds the publisher and its context for network events.
 */
class NetworkMonitor {

    final RTMPPublisher publisher;
    final Context context;

    NetworkMonitor(RTMPPublisher publisher, Context context) {
        this.publisher = publisher;
        this.context = context;
    }
}

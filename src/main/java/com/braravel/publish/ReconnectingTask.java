/*
 * Calls the publisher listener's onReconnecting when run; the listener is read at that moment, so
 * one cleared earlier gets nothing.
 */
package com.braravel.publish;

/**
 * Posted when the publish thread starts sending packets. Does nothing without a listener.
 */
class ReconnectingTask implements Runnable {

    final RTMPPublisher publisher;

    ReconnectingTask(RTMPPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void run() {
        if (publisher.listener == null)
            return;
        publisher.listener.onReconnecting();
    }
}

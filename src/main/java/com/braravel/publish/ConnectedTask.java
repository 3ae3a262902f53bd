/*
 * Calls the publisher listener's onConnected when run; the listener is read at run time, so
 * clearing it before then skips the call.
 */
package com.braravel.publish;

/**
 * Posted once the connection and stream setup have succeeded. Does nothing without a listener.
 */
class ConnectedTask implements Runnable {

    final RTMPPublisher publisher;

    ConnectedTask(RTMPPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void run() {
        if (publisher.listener == null)
            return;
        publisher.listener.onConnected();
    }
}

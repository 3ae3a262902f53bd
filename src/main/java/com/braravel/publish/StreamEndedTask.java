/*
 * Calls the publisher listener's onStreamEnded when run; the listener field is read at that
 * moment, so one cleared earlier gets nothing.
 */
package com.braravel.publish;

/**
 * Posted whenever the publish thread ends, after an error too. Does nothing without a listener.
 */
class StreamEndedTask implements Runnable {

    final RTMPPublisher publisher;

    StreamEndedTask(RTMPPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void run() {
        if (publisher.listener == null)
            return;
        publisher.listener.onStreamEnded();
    }
}

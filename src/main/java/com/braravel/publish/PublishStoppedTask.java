/*
 * Calls the publisher listener's onPublishStopped when run, reading the listener then, so one set
 * or cleared after posting is what counts.
 */
package com.braravel.publish;

/**
 * Posted when the publish thread begins a session, before it connects. Does nothing without a listener.
 */
class PublishStoppedTask implements Runnable {

    final RTMPPublisher publisher;

    PublishStoppedTask(RTMPPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void run() {
        if (publisher.listener == null)
            return;
        publisher.listener.onPublishStopped();
    }
}

/*
 * Calls the publisher listener's onPublishStarted when run, reading the listener then, so one set
 * or cleared after posting is what counts.
 */
package com.braravel.publish;

/**
 * Posted when startPublish starts the publish thread. Does nothing without a listener.
 */
class PublishStartedTask implements Runnable {

    final RTMPPublisher publisher;

    PublishStartedTask(RTMPPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void run() {
        if (publisher.listener == null)
            return;
        publisher.listener.onPublishStarted();
    }
}

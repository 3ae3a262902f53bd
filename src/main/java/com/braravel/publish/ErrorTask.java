/*
 * Carries one exception to the publisher listener's onError; the listener is read when the task
 * runs, so clearing it first drops the error.
 */
package com.braravel.publish;

/**
 * Delivers an exception on the handler thread. Does nothing without a listener.
 */
class ErrorTask implements Runnable {

    final RTMPPublisher publisher;

    final Exception error;

    ErrorTask(RTMPPublisher publisher, Exception error) {
        this.publisher = publisher;
        this.error = error;
    }

    @Override
    public void run() {
        if (publisher.listener == null)
            return;
        publisher.listener.onError(error);
    }
}

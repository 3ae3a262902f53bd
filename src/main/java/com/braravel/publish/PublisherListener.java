/*
 * Callbacks for a publish session: start and stop, connection, stream end, reconnecting and
 * errors.
 */
package com.braravel.publish;

/**
 * Publisher events, called on the thread that constructed the publisher.
 */
public interface PublisherListener {

    void onPublishStarted();

    void onPublishStopped();

    void onConnected();

    void onStreamEnded();

    void onReconnecting();

    void onError(Exception error);
}

/*
 * Frames arrive as data[offset, offset + length); CameraCapture hands its buffer back to the
 * camera once onFrame returns.
 */
package com.braravel.publish;

/**
 * Receives a capture's frames; the capture starts it when streaming begins and stops it when
 * streaming ends.
 */
public interface StreamDelegate {

    void onFrame(StreamSource source, byte[] data, int offset, int length);

    void start();

    void stop();
}

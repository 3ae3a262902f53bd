/*
 * Lets a delegate ask the capture that sent a frame whether it is streaming.
 */
package com.braravel.publish;

/**
 * A capture that hands frames to its delegate while it is streaming.
 */
public interface StreamSource {

    boolean isStreaming();
}

/*
 * Thrown by RTMPClient when a native call fails or no handle is held.
 */
package com.braravel.comm;

/**
 * A failure of the RTMP connection. Unchecked, so that it passes through callers that declare only
 * InterruptedException or IOException.
 */
public class RtmpException extends RuntimeException {

	public RtmpException(String message) {
		super(message);
	}
}

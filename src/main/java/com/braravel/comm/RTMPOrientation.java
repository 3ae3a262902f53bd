/*
 * Capture orientations; ordinals 0 to 3 match VideoCodec.init's orientation codes.
 */
package com.braravel.comm;

/**
 * The ordinal is passed to native code, so the order must not change.
 */
public enum RTMPOrientation {
	Portrait, PortraitUpsideDown, LandscapeLeft, LandscapeRight
}

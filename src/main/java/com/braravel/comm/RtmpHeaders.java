/*
 * Shared byte constants for writing H.264 NAL units.
 */
package com.braravel.comm;

public class RtmpHeaders {

	/**
	 * Annex B start code placed before each NAL unit.
	 */
	public static final byte[] START_CODE = { 0, 0, 0, 1 };

}

/*
 * Video width, height, frame rate and bitrate; CameraCapture uses kbit/s.
 */
package com.braravel.comm;

public class VideoParam {

	public int width;
	public int height;
	public int framerate;
	public int bitrate;

}

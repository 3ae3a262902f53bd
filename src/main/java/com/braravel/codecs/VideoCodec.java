/*
 * JNI binding for an H.264 encoder: init sets it up, encode takes one camera frame at a time, and
 * close ends it. Encoded NAL units come back through the single static callback rather than as a
 * return value.
 */
package com.braravel.codecs;

/**
 * H.264 encoder (x264) in libbraravel for YV12 / NV21 camera frames. Each NAL unit an encode
 * produces goes to the static callback, start code included.
 */
public class VideoCodec {

	static {
		System.loadLibrary("braravel");
	}

	public interface VideoCodecCallback {
		void callback(byte[] data, int length);
	}

	/** Read by the native encode on every call. */
	private static volatile VideoCodecCallback callback;

	/** Native encoder, 0 when not open. */
	private long nativePtr;

	/**
	 * Replaces the callback for every instance at once; being volatile, it is seen by the next
	 * encode on any thread.
	 */
	public static void setCallback(VideoCodecCallback cb) {
		callback = cb;
	}

	/**
	 * format: 0 = YV12, 1 = NV21. orientation: 0 Portrait (rotate 90 clockwise),
	 * 1 PortraitUpsideDown (270), 2 LandscapeLeft (0), 3 LandscapeRight (180).
	 * bitrate in kbit/s (values above 100000 are taken as bit/s).
	 */
	public native void init(int inWidth, int inHeight, int outWidth, int outHeight, int fps, int bitrate, int keyint, int orientation, int format);

	/** Encodes one frame; out receives each NAL unit that fits, larger ones get their own array. */
	public native void encode(byte[] frame, int offset, int size, byte[] out);

	public native void close();
}

/*
 * JNI bindings for an MP3 encoder and decoder kept in native code and addressed by int handles. An
 * encoder goes encodeInit, encode per block of samples, then encodeExit; a decoder goes
 * decodeInit, decode per chunk, then decodeExit. A 0 from either init means no handle was made, so
 * it is not to be passed on to the other calls.
 */
package com.braravel.codecs;

/**
 * MP3 encoder (LAME) and decoder (hip) in libbraravel. Handles are small positive ints
 * (1..16); init returns 0 on failure, encode/decode return -1 for a bad handle or error.
 */
public class AudioCodec {

	static {
		System.loadLibrary("braravel");
	}

	/** CBR encoder; channels 1 encodes mono from the left array. Returns a handle or 0. */
	public static native int encodeInit(int inSampleRate, int channels, int outSampleRate, int kbps);

	/**
	 * Encodes samples from left/right and writes MP3 bytes to out. Returns the bytes written
	 * (0 while LAME fills a frame). Bytes that do not fit in out come with the next call.
	 */
	public static native int encode(int handle, short[] left, short[] right, int samples, byte[] out);

	/**
	 * Ends an encoder; takes a handle from encodeInit.
	 */
	public static native void encodeExit(int handle);

	/** MP3 decoder. Returns a handle or 0. */
	public static native int decodeInit();

	/**
	 * Decodes data[offset, offset+length) and writes PCM samples per channel to left/right
	 * (mono streams fill both). Returns the samples per channel written, never more than the
	 * arrays hold; the rest is kept for the next call.
	 */
	public static native int decode(int handle, byte[] data, int offset, int length, short[] left, short[] right);

	public static native void decodeExit(int handle);
}

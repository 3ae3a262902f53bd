/*
 * Writes AMF0 markers, strings and numbers, and raw ints, into a ByteBuffer, advancing its
 * position; readInt24 reads from the same buffer.
 */
package com.braravel.stream;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes AMF0 values into a buffer at its position. The buffer must have room: the metadata is a
 * few hundred bytes, pool buffers are 4 KB.
 */
public class AmfWriter {

	ByteBuffer buffer;

	public AmfWriter(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public void writeString(String value) {
		buffer.put((byte) 2);
		writeKey(value);
	}

	/**
	 * A string without its marker, as used for object keys.
	 */
	public void writeKey(String key) {
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		// The length prefix counts UTF-8 bytes, not characters: "é" has length 2.
		buffer.putShort((short) bytes.length);
		buffer.put(bytes);
	}

	public void writeNumber(double value) {
		buffer.put((byte) 0);
		// Big-endian as AMF0 requires, as long as the buffer keeps ByteBuffer's default order.
		buffer.putDouble(value);
	}

	public void writeMarker(byte marker) {
		buffer.put(marker);
	}

	public void writeInt(int value) {
		buffer.putInt(value);
	}

	/**
	 * Signed 24-bit big-endian, as the FLV composition time is.
	 */
	public int readInt24() {
		int value = ((buffer.get() & 0xff) << 16) | ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);
		// Sign-extends bit 23: bytes ff ff fe give 0xfffffe, which becomes -2.
		return (value << 8) >> 8;
	}

	public static byte[] intToBytes(int value) {
		// Big-endian: 0x01020304 gives {1, 2, 3, 4}.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

}

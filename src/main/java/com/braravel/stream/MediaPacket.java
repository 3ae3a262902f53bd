/*
 * Holds one media payload in a heap ByteBuffer that is filled between beginWrite and endWrite.
 * beginWrite clears the buffer, write appends to it and grows it by copying, and endWrite flips it
 * so that position to limit spans exactly the bytes written.
 */
package com.braravel.stream;

import java.nio.ByteBuffer;

/**
 * A pooled media payload: type, timestamp and the span [offset, offset + size) of its buffer.
 */
public class MediaPacket {

	public int type;
	public int timestamp;
	public int offset;
	public int size;

	public ByteBuffer buffer;

	public void allocate(int size) {
		this.buffer = ByteBuffer.allocate(size);
	}

	public ByteBuffer buffer() {
		return buffer;
	}

	public byte[] array() {
		return buffer.array();
	}

	public int arrayOffset() {
		return buffer.arrayOffset();
	}

	public void beginWrite() {
		buffer.clear();
	}

	/**
	 * Grows the buffer when the data does not fit, keeping what was written so far.
	 */
	public void write(byte[] data, int offset, int length) {
		if (buffer.remaining() < length) {
			// The new capacity is the larger of double the old one and exactly enough. For
			// example, capacity 16 with 1 byte written and 40 more needed gives max(32, 41) = 41.
			ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + length));
			// The flip comes before the copy so that only the bytes written so far move into the
			// grown buffer, at the same positions.
			buffer.flip();
			grown.put(buffer);
			buffer = grown;
		}
		buffer.put(data, offset, length);
	}

	public void endWrite() {
		buffer.flip();
	}

	public boolean isKeyFrame() {
		return false;
	}

}

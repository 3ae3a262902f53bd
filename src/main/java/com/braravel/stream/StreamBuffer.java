/*
 * Collects bytes from append calls into one array that grows as needed, for readers that take
 * array(), offset() and size(). reset keeps the array and its capacity and only forgets the
 * content.
 */
package com.braravel.stream;

import java.util.Arrays;

/**
 * Growable byte buffer. The data always starts at array()[offset()] and is size() bytes long.
 */
public class StreamBuffer {

	byte[] data;
	int size = 0;

	public StreamBuffer(int capacity) {
		data = new byte[capacity];
	}

	public void reset() {
		size = 0;
	}

	public void append(byte[] bytes) {
		ensureCapacity(size + bytes.length);
		System.arraycopy(bytes, 0, data, size, bytes.length);
		size += bytes.length;
	}

	/**
	 * Ends writing. The data already starts at offset 0, so nothing moves.
	 */
	public void flip() {
	}

	public int size() {
		return size;
	}

	/**
	 * Makes array() at least capacity bytes long, keeping its content.
	 */
	public void ensureCapacity(int capacity) {
		if (data.length < capacity) {
			// Grows to at least double the current length. A 10-byte array asked for 12 becomes
			// 20; asked for 30 it becomes 30.
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}

	public byte[] array() {
		return data;
	}

	public int offset() {
		return 0;
	}

}

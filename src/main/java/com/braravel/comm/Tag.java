/*
 * Base FLV tag: holds the tag header fields and the payload range, which subclasses narrow in
 * parse().
 */
package com.braravel.comm;

import com.braravel.stream.MediaPacket;

/**
 * One FLV tag. Its data is read into bytes() at offset(); after parse() the payload is
 * bytes()[offset(), offset() + dataLength).
 */
public class Tag extends MediaPacket {

	public int previousTagSize;
	public byte tagType;
	public int dataSize;
	public byte timestampExtended;
	public int streamId;

	public int dataOffset;
	public int dataLength;

	public byte[] bytes() {
		return buffer.array();
	}

	public int offset() {
		// arrayOffset covers a buffer that starts partway into its array, so offset() indexes
		// bytes() directly.
		return buffer.arrayOffset() + dataOffset;
	}

	/**
	 * A plain tag is all payload.
	 */
	public void parse() {
		dataOffset = 0;
		dataLength = dataSize;
	}

}

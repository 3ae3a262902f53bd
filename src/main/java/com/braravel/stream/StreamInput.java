/*
 * Reads bytes from an RTMPClient through a 4 KB buffer, with readInt24 and readInt32 building
 * big-endian values out of readByte. Every read refills the buffer as soon as it is drained, so
 * available tells whether more data is ready. A read when nothing is left throws EOFException.
 */
package com.braravel.stream;

import com.braravel.RTMPClient;

import java.io.EOFException;
import java.io.IOException;

/**
 * Buffered big-endian reads over an RTMP client. available is refilled as soon as it runs out, so
 * it is 0 only when the client has nothing more to give.
 */
public class StreamInput {

	RTMPClient client;
	byte[] buf = new byte[1024 * 4];
	int pos = 0;

	public int available = 0;

	public StreamInput(RTMPClient client) {
		this.client = client;
	}

	private void fill() {
		int n = client.read(buf, 0, buf.length);
		pos = 0;
		// A zero or negative result from client.read counts as no data, which require then turns
		// into EOFException.
		available = n > 0 ? n : 0;
	}

	private void require() throws IOException {
		if (available == 0) {
			fill();
			if (available == 0) {
				throw new EOFException("end of stream");
			}
		}
	}

	public byte readByte() throws IOException {
		require();
		byte b = buf[pos++];
		if (--available == 0) {
			fill();
		}
		return b;
	}

	public int readInt24() throws IOException {
		// Java evaluates operands left to right, so the first byte read is the most significant:
		// bytes 01 02 03 give 0x010203.
		return ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	}

	public int readInt32() throws IOException {
		return (readInt24() << 8) | (readByte() & 0xff);
	}

	/**
	 * Fills all of b[off, off + len).
	 */
	public void read(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			require();
			int n = Math.min(len, available);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			off += n;
			len -= n;
			available -= n;
			if (available == 0) {
				fill();
			}
		}
	}

}

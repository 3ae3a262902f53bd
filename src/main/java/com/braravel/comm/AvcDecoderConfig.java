/*
 * Reads an AVCDecoderConfigurationRecord from a buffer at its position and writes the same record
 * back to a stream. parse advances the buffer past the record and throws BufferUnderflowException
 * on truncated input.
 */
package com.braravel.comm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AVCDecoderConfigurationRecord: version, profile, compatibility, level, NAL length size, then
 * the SPS and PPS entries, each with a 16-bit length.
 */
public class AvcDecoderConfig {

	public byte version;
	public byte profile;
	public byte profileCompatibility;
	public byte level;
	public byte lengthSizeMinusOne;

	public SpsEntry[] spsEntries;
	public PpsEntry[] ppsEntries;

	public void parse(ByteBuffer buffer) {
		version = buffer.get();
		profile = buffer.get();
		profileCompatibility = buffer.get();
		level = buffer.get();
		// Only the low two bits count; the NAL length size is this plus one, e.g. 3 for 4-byte
		// lengths.
		lengthSizeMinusOne = (byte) (buffer.get() & 0x03);

		// The SPS count is the low five bits, the top three being reserved.
		spsEntries = new SpsEntry[buffer.get() & 0x1f];
		for (int i = 0; i < spsEntries.length; i++) {
			spsEntries[i] = new SpsEntry();
			spsEntries[i].data = readEntry(buffer);
		}

		ppsEntries = new PpsEntry[buffer.get() & 0xff];
		for (int i = 0; i < ppsEntries.length; i++) {
			ppsEntries[i] = new PpsEntry();
			ppsEntries[i].data = readEntry(buffer);
		}
	}

	private static byte[] readEntry(ByteBuffer buffer) {
		// The length is unsigned 16-bit, so up to 65535 bytes.
		byte[] data = new byte[buffer.getShort() & 0xffff];
		buffer.get(data);
		return data;
	}

	/**
	 * The same layout as parse reads, with the reserved bits set.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeByte(version);
		out.writeByte(profile);
		out.writeByte(profileCompatibility);
		out.writeByte(level);
		// 0xfc fills the six reserved bits, so lengthSizeMinusOne 3 is written as 0xff.
		out.writeByte(0xfc | lengthSizeMinusOne);

		// Three reserved bits sit over the count: one SPS is written as 0xe1.
		out.writeByte(0xe0 | spsEntries.length);
		for (SpsEntry entry : spsEntries) {
			out.writeShort(entry.data.length);
			out.write(entry.data);
		}

		out.writeByte(ppsEntries.length);
		for (PpsEntry entry : ppsEntries) {
			out.writeShort(entry.data.length);
			out.write(entry.data);
		}
	}

}

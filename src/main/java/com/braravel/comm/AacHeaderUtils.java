/*
 * Reads and builds the one-byte header of FLV audio tags: parse splits it into four fields, the
 * getters turn those into rate, channels and depth, and audioTagHeader packs them back into a
 * byte.
 */
package com.braravel.comm;

/**
 * FLV audio tag. The first byte holds format (4 bits), rate index (2 bits), sample size (1 bit)
 * and channel type (1 bit); the payload follows it.
 */
public class AacHeaderUtils extends Tag {

	static final int[] SAMPLE_RATES = { 5512, 11025, 22050, 44100 };

	public int soundFormat;
	int soundRate;
	int soundSize;
	int soundType;

	@Override
	public void parse() {
		// An absolute get, so the buffer position is left where it was.
		byte header = buffer.get(0);
		soundFormat = (header >> 4) & 0x0f;
		soundRate = (header >> 2) & 0x03;
		soundSize = (header >> 1) & 0x01;
		soundType = header & 0x01;
		dataOffset = 1;
		dataLength = dataSize - 1;
	}

	public int getSampleRate() {
		// soundRate is two bits, so the index always falls within the four-entry table.
		return SAMPLE_RATES[soundRate];
	}

	public int getChannels() {
		return soundType + 1;
	}

	public int getBitDepth() {
		return soundSize == 1 ? 16 : 8;
	}

	/**
	 * Rates from 44100 up map to index 3, from 22050 to 2, from 11025 to 1, lower ones to 0.
	 */
	public static byte audioTagHeader(int format, int sampleRate, int bitDepth, int channels) {
		int rate = 0;
		if (sampleRate >= 44100) {
			rate = 3;
		} else if (sampleRate >= 22050) {
			rate = 2;
		} else if (sampleRate >= 11025) {
			rate = 1;
		}
		// E.g. format 10, 44100 Hz, 16 bit, 2 channels gives 0xA0 | 0x0C | 0x02 | 0x01 = 0xAF.
		return (byte) ((format << 4) | (rate << 2) | ((bitDepth == 16 ? 1 : 0) << 1) | (channels == 2 ? 1 : 0));
	}

}

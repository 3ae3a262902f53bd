/*
 * Checks the native codecs end to end. The MP3 test encodes one second of a 440 Hz mono tone at
 * 44.1 kHz in chunks of 1152 samples. It then decodes the stream in 500-byte pieces and measures
 * the frequency by counting sign changes. The H.264 test encodes five 64x48 frames through
 * VideoCodec and checks, through its callback, that every output unit starts with a start code and
 * that SPS, PPS and IDR units all appear.
 */
package com.braravel.codecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {

	@Test
	public void mp3RoundTripKeepsA440HzTone() {
		int rate = 44100;
		short[] in = new short[1152];
		byte[] buf = new byte[2304];
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		int enc = AudioCodec.encodeInit(rate, 1, rate, 64);
		assertTrue(enc > 0);
		for (int p = 0; p < rate; p += in.length) {
			// The last chunk is shorter: 44100 = 38 × 1152 + 324, so the final call encodes 324
			// samples.
			int len = Math.min(in.length, rate - p);
			for (int i = 0; i < len; i++)
				in[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (p + i) / rate));
			int n = AudioCodec.encode(enc, in, in, len, buf);
			assertTrue(n >= 0 && n <= buf.length);
			mp3.write(buf, 0, n);
		}
		AudioCodec.encodeExit(enc);

		byte[] data = mp3.toByteArray();
		short[] left = new short[4096], right = new short[4096], pcm = new short[rate * 2];
		int total = 0;
		int dec = AudioCodec.decodeInit();
		assertTrue(dec > 0);
		for (int p = 0; p < data.length; p += 500) {
			int n = AudioCodec.decode(dec, data, p, Math.min(500, data.length - p), left, right);
			// Only the left channel is collected, so pcm holds one channel of decoded samples in
			// order.
			System.arraycopy(left, 0, pcm, total, n);
			total += n;
		}
		AudioCodec.decodeExit(dec);

		// skip the codec delay at the start
		int start = 2304, crossings = 0, peak = 0;
		assertTrue("decoded " + total, total > rate / 2);
		for (int i = start + 1; i < total; i++) {
			if ((pcm[i - 1] < 0) != (pcm[i] < 0))
				crossings++;
			peak = Math.max(peak, Math.abs(pcm[i]));
		}
		// A sine crosses zero twice per cycle, so about 880 crossings over about one second gives
		// 440 Hz. The assertion allows plus or minus 10 Hz.
		double hz = crossings / 2.0 * rate / (total - start - 1);
		assertEquals(440, hz, 10);
		assertTrue("peak " + peak, peak > 2000);
	}

	@Test
	public void h264NalsComeOneByOneWithStartCodes() {
		List<Integer> types = new ArrayList<>();
		int[] biggest = {0};
		VideoCodec.setCallback((data, length) -> {
			// A 3-byte start code has its 1 at index 2; otherwise the 4-byte form is assumed. The
			// NAL type is the low 5 bits of the byte after the start code: 7 is SPS, 8 is PPS and
			// 5 is IDR.
			int sc = data[2] == 1 ? 3 : 4;
			assertTrue(data[sc - 1] == 1 && data[0] == 0 && data[1] == 0 && length <= data.length);
			types.add(data[sc] & 0x1f);
			biggest[0] = Math.max(biggest[0], length);
		});
		VideoCodec codec = new VideoCodec();
		codec.init(64, 48, 48, 64, 15, 500, 30, 0, 1);
		byte[] frame = new byte[64 * 48 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int k = 0; k < 5; k++) {
			// Changing one byte per frame makes each frame differ from the one before it.
			frame[k * 100] = (byte) 250;
			codec.encode(frame, 0, frame.length, new byte[16]);
		}
		codec.close();
		codec.close();
		VideoCodec.setCallback(null);
		assertTrue(types.toString(), types.contains(7) && types.contains(8) && types.contains(5));
		// At least one unit is longer than the 16-byte array passed to encode, so the units are
		// not bounded by that array.
		assertTrue(biggest[0] > 16);
	}
}

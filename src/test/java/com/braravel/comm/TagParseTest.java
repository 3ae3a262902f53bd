/*
 * Tests FLV tag parsing and the packet queue without a server. Each tag test builds the bytes of a
 * tag body, copies them into a new tag through read, and checks what parse extracted. The cases
 * are the AVC decoder configuration with its SPS and PPS, the payload offset of a NAL-unit tag,
 * the MP3 audio header fields, and onMetaData properties written by AmfWriter both as an object
 * and as an ECMA array. The last test walks PacketQueue through a refused offer, FIFO order, pool
 * reuse by exact class and buffer growth in MediaPacket.write.
 */
package com.braravel.comm;

import static org.junit.Assert.*;

import com.braravel.stream.AmfWriter;
import com.braravel.stream.MediaPacket;
import com.braravel.stream.PacketQueue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class TagParseTest {

	/** Fills a tag the way RTMPPlayer.readTag does, then parses it. */
	static <T extends Tag> T read(T tag, byte[] data) {
		tag.dataSize = data.length;
		tag.allocate(tag.dataSize);
		System.arraycopy(data, 0, tag.bytes(), tag.offset(), data.length);
		tag.parse();
		return tag;
	}

	@Test
	public void avcSequenceHeaderGivesSpsAndPps() throws Exception {
		AvcDecoderConfig ac = new AvcDecoderConfig();
		ac.version = 1;
		ac.profile = 66;
		ac.lengthSizeMinusOne = 3;
		ac.spsEntries = new SpsEntry[] { new SpsEntry() };
		ac.ppsEntries = new PpsEntry[] { new PpsEntry() };
		ac.spsEntries[0].data = new byte[] { 0x67, 66, 0, 30, 1, 2 };
		ac.ppsEntries[0].data = new byte[] { 0x68, 9, 8 };
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		// The FLV video prefix 0x17 means a key frame with codec 7 (AVC). It is followed by packet
		// type 0, a sequence header, and a zero composition time.
		bb.write(new byte[] { 0x17, 0, 0, 0, 0 });
		ac.write(new DataOutputStream(bb));

		VideoTag tag = read(new VideoTag(), bb.toByteArray());
		assertEquals(3, tag.avcConfig.lengthSizeMinusOne);
		assertArrayEquals(ac.spsEntries[0].data, tag.avcConfig.spsEntries[0].data);
		assertArrayEquals(ac.ppsEntries[0].data, tag.avcConfig.ppsEntries[0].data);
	}

	@Test
	public void avcNaluPayloadStartsAfterFiveBytes() {
		// 0x27 is an inter frame with codec 7, and packet type 1 marks NAL units. After the 5-byte
		// prefix come a 4-byte length of 3 and the unit 0x41 7 7.
		byte[] data = { 0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 7, 7 };
		VideoTag tag = read(new VideoTag(), data);
		assertEquals(5, tag.dataOffset);
		assertEquals(data.length - 5, tag.dataLength);
		assertEquals(0x41, tag.bytes()[tag.offset() + 4]);
	}

	@Test
	public void mp3AudioHeader() {
		// 0x2E is 0010 1110: format 2 in the top nibble, rate index 3 (44.1 kHz), size bit 1
		// (16-bit) and type bit 0 (one channel).
		assertEquals((byte) 0x2E, AacHeaderUtils.audioTagHeader(2, 44100, 16, 1));
		// The body is 3 bytes, so after the header byte dataLength is 2 and the payload starts
		// with 10.
		AacHeaderUtils tag = read(new AacHeaderUtils(), new byte[] { 0x2E, 10, 11 });
		// format, rate, bits, channels, then the payload after the first byte
		assertArrayEquals(new int[] { 2, 44100, 16, 1, 2, 10 }, new int[] { tag.soundFormat, tag.getSampleRate(),
				tag.getBitDepth(), tag.getChannels(), tag.dataLength, tag.bytes()[tag.offset()] });
	}

	/** onMetaData as nginx-rtmp sends it: the name, then an object (3) or ECMA array (8). */
	static byte[] metaData(int marker) {
		ByteBuffer buf = ByteBuffer.allocate(256);
		AmfWriter amf = new AmfWriter(buf);
		amf.writeString("onMetaData");
		amf.writeMarker((byte) marker);
		// An ECMA array carries a 32-bit count before its entries, and 3 matches the three keys
		// written.
		if (marker == 8)
			amf.writeInt(3);
		amf.writeKey("videocodecid"); amf.writeString("avc1");
		amf.writeKey("width"); amf.writeNumber(640);
		amf.writeKey("height"); amf.writeNumber(480);
		// An empty key followed by marker 9 ends the object or array.
		amf.writeKey(""); amf.writeMarker((byte) 9);
		// Only the bytes up to position form the tag body; the rest of the 256-byte buffer is
		// dropped.
		return Arrays.copyOf(buf.array(), buf.position());
	}

	@Test
	public void onMetaDataAsObjectOrEcmaArray() {
		for (int marker : new int[] { 3, 8 }) {
			HashMap<String, Object> p = read(new ScriptTag(), metaData(marker)).getProperties();
			assertEquals(640.0, (Double) p.get("width"), 0);
			assertEquals(480.0, (Double) p.get("height"), 0);
			assertEquals("avc1", p.get("videocodecid"));
		}
	}

	@Test
	public void packetQueueDropsKeepsOrderAndReuses() {
		PacketQueue q = new PacketQueue(2, 16);
		// There are three packets for a capacity of 2. The third is refused by offer and recycled
		// into the pool, which is why the later obtain returns c.
		MediaPacket a = q.obtain(MediaPacket.class), b = q.obtain(MediaPacket.class);
		MediaPacket c = q.obtain(MediaPacket.class);
		assertTrue(q.offer(a) && q.offer(b));
		assertFalse(q.offer(c));
		assertSame(b, q.peekLast());
		assertSame(a, q.poll());
		assertSame(b, q.poll());
		assertNull(q.poll());
		assertSame(c, q.obtain(MediaPacket.class));
		q.recycle(a);
		// obtain matches the exact class, so the pooled MediaPacket a is not handed out for Tag; a
		// new Tag is created instead, and a stays pooled.
		assertNotSame(a, q.obtain(Tag.class));
		assertSame(a, q.obtain(MediaPacket.class));

		// a camera frame larger than the pool's 16-byte buffer
		byte[] frame = new byte[41];
		frame[0] = 1;
		frame[40] = 2;
		// Writes 1 byte and then 40 into a 16-byte buffer. The second write grows it to max(32,
		// 41) = 41, and the flip in endWrite leaves exactly 41 bytes readable.
		a.beginWrite();
		a.write(frame, 0, 1);
		a.write(frame, 1, 40);
		a.endWrite();
		assertEquals(41, a.buffer().remaining());
		assertArrayEquals(frame, Arrays.copyOfRange(a.array(), a.arrayOffset(), a.arrayOffset() + 41));
	}

}

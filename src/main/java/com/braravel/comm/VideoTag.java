/*
 * Parses an FLV video tag body from buffer. The first byte packs the frame type in its high nibble
 * and the codec id in its low nibble. For codec 7, it then reads a packet type and a 24-bit
 * composition time. Packet type 0 is parsed as a decoder configuration record; otherwise it
 * records where the payload starts and how long it is. For any other codec, the remaining bytes
 * are the payload.
 */
package com.braravel.comm;

import com.braravel.stream.AmfWriter;

import java.nio.ByteOrder;

public class VideoTag extends Tag {
	
	
	public byte frameHeader;
	
	public byte frameType;
	
	
	public byte codecId;
	
	public byte avcPacketType;
	
	public int compositionTime;
	
	
	public AvcDecoderConfig avcConfig;
	
	
	@Override
	public void parse(){
		int pos = 0;
		this.buffer.position(0);
		buffer.order(ByteOrder.BIG_ENDIAN);
		this.frameHeader = buffer.get();
		pos+=1;
		
		this.codecId = (byte) (this.frameHeader & 0x0f);
		// Example: a header byte of 0x17 gives frameType 1 and codecId 7, which is a key frame on
		// the codec-7 path.
		this.frameType = (byte) ((this.frameHeader >> 4) & 0x0f);
		
		if(codecId == 7 ){
			this.avcPacketType = buffer.get();
			pos+=1;
			this.compositionTime = new AmfWriter(this.buffer).readInt24();
			pos+=3;
			if(this.avcPacketType == 0)
			{
				// sequence header: decoder configuration record
				AvcDecoderConfig avcConfig = new AvcDecoderConfig();
				avcConfig.parse(buffer);
				this.avcConfig = avcConfig;
				this.dataOffset = 0;
			}else{
				this.dataOffset = pos;
				this.dataLength = this.dataSize - pos;
			}
		}else{
			// other codecs: the rest of the buffer is payload
			this.dataOffset = pos;
			this.dataLength = buffer.limit() - buffer.position();
		}
		
	}
	
	
	@Override
	public boolean isKeyFrame(){
		// Only frame type 1 counts as a key frame.
		return frameType == 1;
	}

}

/*
 * Plain holder for the FLV header's version, flags and header size.
 */
package com.braravel.comm;

/**
 * The FLV file header after its signature.
 */
public class TagHeader {

	public byte version;
	public byte flags;
	public boolean flagBit5;
	public boolean flagBit7;
	public int headerSize;

}

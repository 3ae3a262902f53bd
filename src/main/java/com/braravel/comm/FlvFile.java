/*
 * Holds the FLV signature bytes and a parsed file header.
 */
package com.braravel.comm;

public class FlvFile {

	public static final byte[] SIGNATURE = { 'F', 'L', 'V' };

	public TagHeader header;

}

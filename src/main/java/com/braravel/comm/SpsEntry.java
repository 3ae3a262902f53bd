/*
 * One sequence parameter set: the bytes after its 16-bit length.
 */
package com.braravel.comm;

public class SpsEntry {

	public byte[] data;

}

/*
 * One picture parameter set: the bytes after its 16-bit length.
 */
package com.braravel.comm;

public class PpsEntry {

	public byte[] data;

}

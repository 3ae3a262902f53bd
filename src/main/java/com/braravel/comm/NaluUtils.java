/*
 * Appends raw bytes to one file, opened in append mode on the first dump and held open until
 * closeDump. Write errors are logged and the bytes dropped; a new dumpFile takes effect only after
 * closeDump.
 */
package com.braravel.comm;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Debug dump of encoded NAL units, appended to dumpFile. Off while dumpFile is null; it defaults
 * to the system property braravel.nalu.dump.
 */
public class NaluUtils {

	public static String dumpFile = System.getProperty("braravel.nalu.dump");

	static FileOutputStream out;

	public static void dump(byte[] data, int offset, int length) {
		if (dumpFile == null) {
			return;
		}
		try {
			if (out == null) {
				out = new FileOutputStream(dumpFile, true);
			}
			out.write(data, offset, length);
		} catch (IOException e) {
			Tracert.e("NaluUtils", e.toString());
		}
	}

	public static void closeDump() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				Tracert.e("NaluUtils", e.toString());
			}
			// Cleared even after a failed close, so the next dump reopens the file.
			out = null;
		}
	}

}

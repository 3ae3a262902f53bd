/*
 * Parses an FLV script tag's AMF0 payload into a name and a property map. parse reads the whole
 * tag with relative gets from position 0, and readValue and readPairs call each other to descend
 * into nested objects and arrays, each of which becomes its own HashMap.
 */
package com.braravel.comm;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * FLV script tag: an AMF0 name such as "onMetaData" followed by an ECMA array or object of
 * properties. Numbers come out as Double, strings as String, booleans as Boolean.
 */
public class ScriptTag extends Tag {

	public String name;
	HashMap<String, Object> properties = new HashMap<String, Object>();

	/**
	 * An unknown marker or truncated data ends parsing; what was read so far is kept.
	 */
	@Override
	public void parse() {
		super.parse();
		buffer.position(0);
		try {
			// A first value that is not a string fails the cast and ends parsing with name unset.
			name = (String) readValue(buffer.get());
			byte marker = buffer.get();
			if (marker == 8) {
				// The ECMA array count is skipped; the end marker alone ends the pairs.
				buffer.getInt();
				readPairs(properties);
			} else if (marker == 3) {
				readPairs(properties);
			}
		} catch (RuntimeException e) {
			Tracert.w("ScriptTag", "metadata parse stopped: " + e);
		}
	}

	public HashMap<String, Object> getProperties() {
		return properties;
	}

	private String readUtf(int length) {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Key/value pairs up to the empty key and end marker 9.
	 */
	private HashMap<String, Object> readPairs(HashMap<String, Object> map) {
		while (true) {
			String key = readUtf(buffer.getShort() & 0xffff);
			byte marker = buffer.get();
			// An empty key with any other marker is stored as an ordinary entry.
			if (key.isEmpty() && marker == 9) {
				return map;
			}
			map.put(key, readValue(marker));
		}
	}

	private Object readValue(byte marker) {
		switch (marker) {
		case 0:
			return buffer.getDouble();
		case 1:
			// Any nonzero byte reads as true.
			return buffer.get() != 0;
		case 2:
			return readUtf(buffer.getShort() & 0xffff);
		case 3:
			return readPairs(new HashMap<String, Object>());
		case 5:
		case 6:
			// AMF0 null and undefined both become a null map value.
			return null;
		case 8:
			buffer.getInt();
			return readPairs(new HashMap<String, Object>());
		default:
			throw new IllegalStateException("unknown AMF0 marker " + marker);
		}
	}

}

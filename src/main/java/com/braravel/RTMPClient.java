/*
 * Wraps one native librtmp session held as a long handle. A session goes prepare, setupURL, any
 * link settings, connect, connectStream, then read or sendPacket, then close and release. Each
 * method reads the handle field when it is called, so after release every call takes its no-handle
 * path. Only prepare, close and release are synchronized, on this object.
 */
package com.braravel;

import com.braravel.comm.RtmpException;

/**
 * One librtmp connection (native RTMP*). Methods follow librtmp's names. Every method is safe when
 * no connection is held: connect, setup and send throw RtmpException, the others do nothing.
 * close() may be called from another thread to end a blocked read; release() frees everything.
 */
public class RTMPClient {

	static {
		// Loads libbraravel with the class, before any native method below can run.
		System.loadLibrary("braravel");
	}

	/** The native RTMP*, or 0. */
	private long handle;
	/** The malloc'd URL copy librtmp points into, or 0; freed by release(). */
	private long urlCopy;

	/** RTMP_GetTime(): a millisecond clock. */
	public static native int RTMPGetTime();

	private static native long nAlloc();
	private static native long nCopyString(String s);
	private static native boolean nSetupURL(long h, long url);
	private static native void nSetLinkFlag(long h, int flag);
	private static native void nSetLinkTimeout(long h, int s);
	private static native void nSetBufferMS(long h, int ms);
	private static native void nEnableWrite(long h);
	private static native boolean nConnect(long h);
	private static native boolean nConnectStream(long h);
	private static native int nRead(long h, byte[] buf, int offset, int size);
	private static native boolean nSendPacket(long h, int type, byte[] data, int offset, int size, int timestamp);
	private static native boolean nIsConnected(long h);
	private static native void nShutdown(long h);
	private static native void nFree(long h, long url);

	public long handle() {
		return handle;
	}

	/** RTMP_Alloc + RTMP_Init, unless a handle is already held. */
	public synchronized void prepare() {
		// A second prepare keeps the existing handle rather than allocating another.
		if (handle == 0)
			handle = nAlloc();
		// Checked after allocating: nAlloc returning 0 means no handle was made.
		if (handle == 0)
			throw new RtmpException("RTMP_Alloc failed");
	}

	public void setupURL(String url) {
		long h = check("setupURL");
		long old = urlCopy;
		// librtmp keeps pointers into the URL string, so it gets a native copy that outlives this
		// call.
		urlCopy = nCopyString(url);
		boolean ok = urlCopy != 0 && nSetupURL(h, urlCopy);
		// The previous copy is freed only after the new one is in place, and with a 0 handle
		// because the handle itself stays in use.
		if (old != 0)
			nFree(0, old);
		if (!ok)
			throw new RtmpException("RTMP_SetupURL failed: " + url);
	}

	/** ORs flag into Link.lFlags (2 = RTMP_LF_LIVE). */
	public void setLinkFlag(int flag) {
		if (handle != 0)
			nSetLinkFlag(handle, flag);
	}

	public void setLinkTimeoutS(int s) {
		if (handle != 0)
			nSetLinkTimeout(handle, s);
	}

	public void SetBufferMS(int ms) {
		if (handle != 0)
			nSetBufferMS(handle, ms);
	}

	public void enableWrite() {
		if (handle != 0)
			nEnableWrite(handle);
	}

	public void connect() {
		if (!nConnect(check("connect")))
			throw new RtmpException("RTMP_Connect failed");
	}

	public void connectStream() {
		if (!nConnectStream(check("connectStream")))
			throw new RtmpException("RTMP_ConnectStream failed");
	}

	/** RTMP_Read: the FLV header, then FLV tags. Returns 0 or less when nothing more comes. */
	public int read(byte[] buf, int offset, int size) {
		// Written as size > buf.length - offset so that a large size cannot overflow offset +
		// size; e.g. length 10, offset 8, size 3 throws.
		if (offset < 0 || size < 0 || size > buf.length - offset)
			throw new IndexOutOfBoundsException();
		// No handle reads as end of stream (-1); an empty request with a handle returns 0 without
		// entering native code.
		if (handle == 0 || size == 0)
			return handle == 0 ? -1 : 0;
		return nRead(handle, buf, offset, size);
	}

	/** Sends one RTMP message (8 audio, 9 video, 18 data) with an absolute timestamp. */
	public void sendPacket(int type, byte[] data, int offset, int size, int timestamp) {
		// Bad ranges fail here, before check(), so they throw the same way with or without a
		// handle.
		if (offset < 0 || size < 0 || size > data.length - offset)
			throw new IndexOutOfBoundsException();
		if (!nSendPacket(check("sendPacket"), type, data, offset, size, timestamp))
			throw new RtmpException("RTMP_SendPacket failed, type " + type);
	}

	public boolean connected() {
		// The handle is tested first so nIsConnected is never given 0.
		return handle != 0 && nIsConnected(handle);
	}

	/** Shuts the socket down so a read blocked on another thread returns. Frees nothing. */
	public synchronized void close() {
		if (handle != 0)
			nShutdown(handle);
	}

	/** RTMP_Close + RTMP_Free and frees the URL copy. Safe to call twice. */
	public synchronized void release() {
		// Both fields are zeroed afterwards so every other method sees no connection.
		nFree(handle, urlCopy);
		handle = 0;
		urlCopy = 0;
	}

	private long check(String what) {
		// Reads the field once so the value tested is the value returned, even if release runs on
		// another thread meanwhile.
		long h = handle;
		if (h == 0)
			throw new RtmpException(what + ": not prepared");
		return h;
	}
}

/*
 * JNI for com.braravel.RTMPClient: a thin layer over librtmp. The Java class keeps the RTMP* and
 * the URL copy as longs and checks them; these functions only call librtmp.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <librtmp/rtmp.h>

#define R(h) ((RTMP *) (intptr_t) (h))

JNIEXPORT jint JNICALL Java_com_braravel_RTMPClient_RTMPGetTime(JNIEnv *env, jclass cls)
{
	return (jint) RTMP_GetTime();
}

JNIEXPORT jlong JNICALL Java_com_braravel_RTMPClient_nAlloc(JNIEnv *env, jclass cls)
{
	RTMP *r = RTMP_Alloc();
	if (r)
		RTMP_Init(r);
	return (jlong) (intptr_t) r;
}

/* A malloc'd copy of the string; librtmp keeps pointers into it. */
JNIEXPORT jlong JNICALL Java_com_braravel_RTMPClient_nCopyString(JNIEnv *env, jclass cls, jstring s)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy;
	if (!chars)
		return 0;
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return (jlong) (intptr_t) copy;
}

JNIEXPORT jboolean JNICALL Java_com_braravel_RTMPClient_nSetupURL(JNIEnv *env, jclass cls, jlong h, jlong url)
{
	return RTMP_SetupURL(R(h), (char *) (intptr_t) url) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_braravel_RTMPClient_nSetLinkFlag(JNIEnv *env, jclass cls, jlong h, jint flag)
{
	R(h)->Link.lFlags |= flag;
}

JNIEXPORT void JNICALL Java_com_braravel_RTMPClient_nSetLinkTimeout(JNIEnv *env, jclass cls, jlong h, jint s)
{
	R(h)->Link.timeout = s;
}

JNIEXPORT void JNICALL Java_com_braravel_RTMPClient_nSetBufferMS(JNIEnv *env, jclass cls, jlong h, jint ms)
{
	RTMP_SetBufferMS(R(h), ms);
}

JNIEXPORT void JNICALL Java_com_braravel_RTMPClient_nEnableWrite(JNIEnv *env, jclass cls, jlong h)
{
	RTMP_EnableWrite(R(h));
}

JNIEXPORT jboolean JNICALL Java_com_braravel_RTMPClient_nConnect(JNIEnv *env, jclass cls, jlong h)
{
	return RTMP_Connect(R(h), NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_braravel_RTMPClient_nConnectStream(JNIEnv *env, jclass cls, jlong h)
{
	return RTMP_ConnectStream(R(h), 0) ? JNI_TRUE : JNI_FALSE;
}

/* Reads into a native buffer (no JNI pin while blocking), then copies into the array. */
JNIEXPORT jint JNICALL Java_com_braravel_RTMPClient_nRead(JNIEnv *env, jclass cls, jlong h,
		jbyteArray buf, jint offset, jint size)
{
	char *tmp = malloc(size > 0 ? size : 1);
	int n;
	if (!tmp)
		return -1;
	n = RTMP_Read(R(h), tmp, size);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buf, offset, n, (const jbyte *) tmp);
	free(tmp);
	return n;
}

/* One RTMP message of the given type on the connected stream, absolute timestamp. */
JNIEXPORT jboolean JNICALL Java_com_braravel_RTMPClient_nSendPacket(JNIEnv *env, jclass cls, jlong h,
		jint type, jbyteArray data, jint offset, jint size, jint timestamp)
{
	RTMP *r = R(h);
	RTMPPacket p;
	int ok;
	memset(&p, 0, sizeof(p));
	if (!RTMPPacket_Alloc(&p, size))
		return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, data, offset, size, (jbyte *) p.m_body);
	p.m_headerType = RTMP_PACKET_SIZE_LARGE;
	p.m_packetType = type;
	p.m_nChannel = type == RTMP_PACKET_TYPE_INFO ? 0x05 : 0x04;
	p.m_hasAbsTimestamp = 1;
	p.m_nTimeStamp = (uint32_t) timestamp;
	p.m_nInfoField2 = r->m_stream_id;
	p.m_nBodySize = size;
	ok = RTMP_SendPacket(r, &p, 0);
	RTMPPacket_Free(&p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_braravel_RTMPClient_nIsConnected(JNIEnv *env, jclass cls, jlong h)
{
	return RTMP_IsConnected(R(h)) ? JNI_TRUE : JNI_FALSE;
}

/* Only wakes a blocked read or connect on another thread; frees nothing. */
JNIEXPORT void JNICALL Java_com_braravel_RTMPClient_nShutdown(JNIEnv *env, jclass cls, jlong h)
{
	int fd = RTMP_Socket(R(h));
	if (fd >= 0)
		shutdown(fd, SHUT_RDWR);
}

JNIEXPORT void JNICALL Java_com_braravel_RTMPClient_nFree(JNIEnv *env, jclass cls, jlong h, jlong url)
{
	if (h) {
		RTMP_Close(R(h));
		RTMP_Free(R(h));
	}
	free((void *) (intptr_t) url);
}

/*
 * JNI for com.braravel.codecs.AudioCodec (LAME MP3 encode / hip decode) and
 * com.braravel.codecs.VideoCodec (camera frame -> I420, rotate, scale, x264).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <x264.h>
#include <lame/lame.h>

/* ------------------------------------------------------------------ audio */

#define AUDIO_SLOTS 16
#define ENC_BUF (1152 * 8 + 7200)   /* pending MP3 bytes */
#define DEC_BUF (1152 * 16)         /* pending PCM samples per channel */
#define DEC_TMP 4608                /* one decoded frame per channel, with room */

typedef struct {
	lame_global_flags *lame;  /* encoder, or NULL */
	hip_t hip;                /* decoder, or NULL */
	unsigned char *mp3;       /* encoder: MP3 bytes not yet handed out */
	int mp3Len;
	short *pcmL, *pcmR;       /* decoder: samples not yet handed out */
	int pcmLen;
} AudioSlot;

static AudioSlot audioSlots[AUDIO_SLOTS];
static pthread_mutex_t audioLock = PTHREAD_MUTEX_INITIALIZER;

/* Returns handle index+1 of a free slot marked in use by 'fill', or 0. */
static int audioAlloc(AudioSlot *fill)
{
	int i, h = 0;
	pthread_mutex_lock(&audioLock);
	for (i = 0; i < AUDIO_SLOTS; i++) {
		if (!audioSlots[i].lame && !audioSlots[i].hip) {
			audioSlots[i] = *fill;
			h = i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&audioLock);
	return h;
}

static AudioSlot *audioGet(int h)
{
	if (h < 1 || h > AUDIO_SLOTS)
		return NULL;
	return &audioSlots[h - 1];
}

static void audioFree(int h)
{
	AudioSlot *s = audioGet(h);
	if (!s)
		return;
	pthread_mutex_lock(&audioLock);
	if (s->lame)
		lame_close(s->lame);
	if (s->hip)
		hip_decode_exit(s->hip);
	free(s->mp3);
	free(s->pcmL);
	free(s->pcmR);
	memset(s, 0, sizeof(*s));
	pthread_mutex_unlock(&audioLock);
}

JNIEXPORT jint JNICALL Java_com_braravel_codecs_AudioCodec_encodeInit(JNIEnv *env, jclass cls,
		jint inRate, jint channels, jint outRate, jint kbps)
{
	AudioSlot s;
	int h;
	memset(&s, 0, sizeof(s));
	s.lame = lame_init();
	s.mp3 = malloc(ENC_BUF);
	if (!s.lame || !s.mp3)
		goto fail;
	lame_set_in_samplerate(s.lame, inRate);
	lame_set_num_channels(s.lame, channels == 1 ? 1 : 2);
	if (channels == 1)
		lame_set_mode(s.lame, MONO);
	lame_set_out_samplerate(s.lame, outRate);
	lame_set_VBR(s.lame, vbr_off);
	lame_set_brate(s.lame, kbps);
	lame_set_bWriteVbrTag(s.lame, 0);  /* a stream has no place for the Info tag frame */
	if (lame_init_params(s.lame) < 0)
		goto fail;
	h = audioAlloc(&s);
	if (h)
		return h;
fail:
	if (s.lame)
		lame_close(s.lame);
	free(s.mp3);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_braravel_codecs_AudioCodec_encode(JNIEnv *env, jclass cls,
		jint h, jshortArray left, jshortArray right, jint samples, jbyteArray out)
{
	AudioSlot *s = audioGet(h);
	int n, outLen;
	if (!s || !s->lame || !left || !out)
		return -1;
	if (!right)
		right = left;
	if (samples > (*env)->GetArrayLength(env, left))
		samples = (*env)->GetArrayLength(env, left);
	if (samples > (*env)->GetArrayLength(env, right))
		samples = (*env)->GetArrayLength(env, right);
	/* keep the worst case (1.25 * samples + 7200) inside the pending buffer */
	if (samples > (ENC_BUF - s->mp3Len - 7200) * 4 / 5)
		samples = (ENC_BUF - s->mp3Len - 7200) * 4 / 5;
	if (samples > 0) {
		jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
		jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
		n = lame_encode_buffer(s->lame, l, r, samples, s->mp3 + s->mp3Len, ENC_BUF - s->mp3Len);
		(*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
		(*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
		if (n < 0)
			return n;
		s->mp3Len += n;
	}
	/* hand out what fits; the rest comes with the next call */
	outLen = (*env)->GetArrayLength(env, out);
	n = s->mp3Len < outLen ? s->mp3Len : outLen;
	(*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)s->mp3);
	memmove(s->mp3, s->mp3 + n, s->mp3Len - n);
	s->mp3Len -= n;
	return n;
}

JNIEXPORT void JNICALL Java_com_braravel_codecs_AudioCodec_encodeExit(JNIEnv *env, jclass cls, jint h)
{
	AudioSlot *s = audioGet(h);
	if (s && s->lame)
		audioFree(h);
}

JNIEXPORT jint JNICALL Java_com_braravel_codecs_AudioCodec_decodeInit(JNIEnv *env, jclass cls)
{
	AudioSlot s;
	int h;
	memset(&s, 0, sizeof(s));
	s.hip = hip_decode_init();
	s.pcmL = malloc(DEC_BUF * sizeof(short));
	s.pcmR = malloc(DEC_BUF * sizeof(short));
	if (s.hip && s.pcmL && s.pcmR && (h = audioAlloc(&s)))
		return h;
	if (s.hip)
		hip_decode_exit(s.hip);
	free(s.pcmL);
	free(s.pcmR);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_braravel_codecs_AudioCodec_decode(JNIEnv *env, jclass cls,
		jint h, jbyteArray data, jint offset, jint length, jshortArray left, jshortArray right)
{
	AudioSlot *s = audioGet(h);
	short tl[DEC_TMP], tr[DEC_TMP];
	unsigned char dummy = 0;
	mp3data_struct md;
	int ret, i, n;
	if (!s || !s->hip || !left)
		return -1;
	if (data && length > 0) {
		jbyte *in;
		if (offset < 0 || offset > (*env)->GetArrayLength(env, data) - length)
			return -1;
		in = (*env)->GetByteArrayElements(env, data, NULL);
		memset(&md, 0, sizeof(md));
		ret = hip_decode1_headers(s->hip, (unsigned char *)in + offset, length, tl, tr, &md);
		(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
		/* one frame per call out of hip; keep going on its buffered input (one more try
		   after a first 0, e.g. for a skipped tag frame) */
		for (i = 0; i < 64; i++) {
			if (ret < 0 || (ret == 0 && i > 0))
				break;
			if (md.stereo == 1)
				memcpy(tr, tl, ret * sizeof(short));
			n = ret < DEC_BUF - s->pcmLen ? ret : DEC_BUF - s->pcmLen;  /* drop overflow */
			memcpy(s->pcmL + s->pcmLen, tl, n * sizeof(short));
			memcpy(s->pcmR + s->pcmLen, tr, n * sizeof(short));
			s->pcmLen += n;
			ret = hip_decode1_headers(s->hip, &dummy, 0, tl, tr, &md);
		}
	}
	/* hand out no more than both Java arrays hold */
	n = s->pcmLen;
	if (n > (*env)->GetArrayLength(env, left))
		n = (*env)->GetArrayLength(env, left);
	if (right && n > (*env)->GetArrayLength(env, right))
		n = (*env)->GetArrayLength(env, right);
	(*env)->SetShortArrayRegion(env, left, 0, n, s->pcmL);
	if (right)
		(*env)->SetShortArrayRegion(env, right, 0, n, s->pcmR);
	memmove(s->pcmL, s->pcmL + n, (s->pcmLen - n) * sizeof(short));
	memmove(s->pcmR, s->pcmR + n, (s->pcmLen - n) * sizeof(short));
	s->pcmLen -= n;
	return n;
}

JNIEXPORT void JNICALL Java_com_braravel_codecs_AudioCodec_decodeExit(JNIEnv *env, jclass cls, jint h)
{
	AudioSlot *s = audioGet(h);
	if (s && s->hip)
		audioFree(h);
}

/* ------------------------------------------------------------------ video */

typedef struct {
	x264_t *x264;
	x264_picture_t pic;
	int inW, inH, outW, outH, orientation, format;
	int64_t pts;
} VideoEnc;

static jfieldID ptrField(JNIEnv *env, jobject self)
{
	jclass c = (*env)->GetObjectClass(env, self);
	jfieldID f = (*env)->GetFieldID(env, c, "nativePtr", "J");
	(*env)->DeleteLocalRef(env, c);
	return f;
}

static VideoEnc *videoGet(JNIEnv *env, jobject self)
{
	jfieldID f = ptrField(env, self);
	return f ? (VideoEnc *)(intptr_t)(*env)->GetLongField(env, self, f) : NULL;
}

static void videoFree(JNIEnv *env, jobject self)
{
	jfieldID f = ptrField(env, self);
	VideoEnc *v;
	if (!f)
		return;
	v = (VideoEnc *)(intptr_t)(*env)->GetLongField(env, self, f);
	(*env)->SetLongField(env, self, f, 0);
	if (!v)
		return;
	if (v->x264)
		x264_encoder_close(v->x264);
	x264_picture_clean(&v->pic);
	free(v);
}

JNIEXPORT void JNICALL Java_com_braravel_codecs_VideoCodec_close(JNIEnv *env, jobject self)
{
	videoFree(env, self);
}

JNIEXPORT void JNICALL Java_com_braravel_codecs_VideoCodec_init(JNIEnv *env, jobject self,
		jint inW, jint inH, jint outW, jint outH, jint fps, jint bitrate, jint keyint,
		jint orientation, jint format)
{
	x264_param_t p;
	VideoEnc *v;
	jfieldID f;

	videoFree(env, self);
	f = ptrField(env, self);
	outW &= ~1;
	outH &= ~1;
	if (!f || inW < 2 || inH < 2 || outW < 2 || outH < 2)
		return;
	v = calloc(1, sizeof(*v));
	if (!v)
		return;
	v->inW = inW & ~1;
	v->inH = inH & ~1;
	v->outW = outW;
	v->outH = outH;
	v->orientation = orientation & 3;
	v->format = format;
	if (fps <= 0)
		fps = 15;
	if (bitrate > 100000)
		bitrate /= 1000;          /* given in bit/s */
	if (bitrate <= 0)
		bitrate = 500;

	x264_param_default_preset(&p, "ultrafast", "zerolatency");
	p.i_width = outW;
	p.i_height = outH;
	p.i_csp = X264_CSP_I420;
	p.i_fps_num = fps;
	p.i_fps_den = 1;
	p.i_timebase_num = 1;
	p.i_timebase_den = fps;
	p.i_keyint_max = keyint > 0 ? keyint : fps * 2;
	p.i_bframe = 0;
	p.i_threads = 1;              /* one slice per frame, no frame delay */
	p.b_sliced_threads = 0;
	p.i_slice_count = 1;
	p.rc.i_lookahead = 0;
	p.rc.i_rc_method = X264_RC_ABR;
	p.rc.i_bitrate = bitrate;
	p.b_repeat_headers = 1;
	p.b_annexb = 1;
	p.i_log_level = X264_LOG_ERROR;
	x264_param_apply_profile(&p, "baseline");

	if (x264_picture_alloc(&v->pic, X264_CSP_I420, outW, outH) < 0) {
		free(v);
		return;
	}
	v->x264 = x264_encoder_open(&p);
	if (!v->x264) {
		x264_picture_clean(&v->pic);
		free(v);
		return;
	}
	(*env)->SetLongField(env, self, f, (jlong)(intptr_t)v);
}

/*
 * Output pixel (x, y) of the rotated picture (size rw x rh) -> source pixel of a plane
 * of size w x h, rotating clockwise by 90 (o=0), 270 (o=1), 0 (o=2) or 180 (o=3) degrees.
 */
static void srcPos(int o, int x, int y, int w, int h, int *sx, int *sy)
{
	switch (o) {
	case 0:  *sx = y;         *sy = h - 1 - x; break;
	case 1:  *sx = w - 1 - y; *sy = x;         break;
	case 3:  *sx = w - 1 - x; *sy = h - 1 - y; break;
	default: *sx = x;         *sy = y;         break;
	}
}

/* Fills v->pic from a YV12 (format 0) or NV21 frame, rotated and nearest-neighbour scaled. */
static void convert(VideoEnc *v, const uint8_t *src, int size)
{
	int w = v->inW, h = v->inH, o = v->orientation;
	int rot90 = (o == 0 || o == 1);
	int rw = rot90 ? h : w, rh = rot90 ? w : h;   /* rotated size */
	int ys = w, cs = w / 2;                        /* Y and chroma strides */
	const uint8_t *y = src, *u, *vv;
	int x, yy, sx, sy, step = 1;

	if (v->format == 0) {
		/* Android YV12: Y, then V, then U; strides aligned to 16 when the frame has them */
		int as = (w + 15) & ~15, acs = (as / 2 + 15) & ~15;
		if (size >= as * h + acs * h) {
			ys = as;
			cs = acs;
		}
		vv = src + ys * h;
		u = vv + cs * (h / 2);
	} else {
		/* NV21: Y, then interleaved V,U */
		vv = src + w * h;
		u = vv + 1;
		cs = w;
		step = 2;
	}

	for (yy = 0; yy < v->outH; yy++) {
		uint8_t *d = v->pic.img.plane[0] + yy * v->pic.img.i_stride[0];
		for (x = 0; x < v->outW; x++) {
			srcPos(o, x * rw / v->outW, yy * rh / v->outH, w, h, &sx, &sy);
			d[x] = y[sy * ys + sx];
		}
	}
	for (yy = 0; yy < v->outH / 2; yy++) {
		uint8_t *du = v->pic.img.plane[1] + yy * v->pic.img.i_stride[1];
		uint8_t *dv = v->pic.img.plane[2] + yy * v->pic.img.i_stride[2];
		for (x = 0; x < v->outW / 2; x++) {
			srcPos(o, x * (rw / 2) / (v->outW / 2), yy * (rh / 2) / (v->outH / 2),
					w / 2, h / 2, &sx, &sy);
			du[x] = u[sy * cs + sx * step];
			dv[x] = vv[sy * cs + sx * step];
		}
	}
}

/* Frame size in bytes the format needs at least. */
static int frameSize(VideoEnc *v)
{
	int w = v->inW, h = v->inH;
	return w * h + (v->format == 0 ? (w / 2) * (h / 2) * 2 : w * (h / 2));
}

static int deliver(JNIEnv *env, jobject cb, jmethodID m, jbyteArray out, const uint8_t *p, int len)
{
	jbyteArray arr = out;
	if (!out || len > (*env)->GetArrayLength(env, out)) {
		arr = (*env)->NewByteArray(env, len);
		if (!arr)
			return -1;
	}
	(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)p);
	(*env)->CallVoidMethod(env, cb, m, arr, len);
	if (arr != out)
		(*env)->DeleteLocalRef(env, arr);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_braravel_codecs_VideoCodec_encode(JNIEnv *env, jobject self,
		jbyteArray frame, jint offset, jint size, jbyteArray out)
{
	VideoEnc *v = videoGet(env, self);
	x264_nal_t *nals;
	x264_picture_t picOut;
	int nNal = 0, i;
	uint8_t *src;
	jclass cls;
	jfieldID cbField;
	jobject cb;
	jmethodID m;

	if (!v || !v->x264 || !frame)
		return;
	if (offset < 0 || size < frameSize(v) || offset > (*env)->GetArrayLength(env, frame) - size)
		return;
	src = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
	if (!src)
		return;
	convert(v, src + offset, size);
	(*env)->ReleasePrimitiveArrayCritical(env, frame, src, JNI_ABORT);

	v->pic.i_pts = v->pts++;
	v->pic.i_type = X264_TYPE_AUTO;
	if (x264_encoder_encode(v->x264, &nals, &nNal, &v->pic, &picOut) < 0 || nNal <= 0)
		return;

	cls = (*env)->GetObjectClass(env, self);
	cbField = (*env)->GetStaticFieldID(env, cls, "callback",
			"Lcom/braravel/codecs/VideoCodec$VideoCodecCallback;");
	if (!cbField)
		return;
	cb = (*env)->GetStaticObjectField(env, cls, cbField);
	(*env)->DeleteLocalRef(env, cls);
	if (!cb)
		return;
	cls = (*env)->GetObjectClass(env, cb);
	m = (*env)->GetMethodID(env, cls, "callback", "([BI)V");
	(*env)->DeleteLocalRef(env, cls);
	if (!m)
		return;
	/* nal payloads are contiguous but each one goes out alone, start code included */
	for (i = 0; i < nNal; i++)
		if (deliver(env, cb, m, out, nals[i].p_payload, nals[i].i_payload) < 0)
			break;
	(*env)->DeleteLocalRef(env, cb);
}

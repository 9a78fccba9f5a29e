/*
 * Stand-in for the native library sjmf, which is outside code that can't be had here.
 * It implements the natives that the Java code declares and hands the coding to libavcodec
 * (pictures converted with libswscale). Its licence call always refuses.
 */
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

/* ---- licence and trace ---- */

JNIEXPORT jint JNICALL Java_com_garmerel_util_License_get_1certificate(JNIEnv *env, jclass cls,
		jbyteArray buf, jint bufLen, jbyteArray error, jlong errorLength, jstring gui)
{
	static const char msg[] = "licence server refused: no certificate";
	if (error != NULL) {
		jsize n = (*env)->GetArrayLength(env, error);
		if (errorLength < n)
			n = (jsize) errorLength;
		if (n > (jsize) sizeof msg)
			n = sizeof msg;
		if (n > 0)
			(*env)->SetByteArrayRegion(env, error, 0, n, (const jbyte *) msg);
	}
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_util_Trace_set_1ffTraceLevel(JNIEnv *env, jclass cls, jint level)
{
	/* QUIET -1, ERROR 0, INFO 1, DEBUG 2, EXTRA_DEBUG 3 */
	static const int levels[] = { AV_LOG_ERROR, AV_LOG_INFO, AV_LOG_VERBOSE, AV_LOG_DEBUG };
	av_log_set_level(level < 0 ? AV_LOG_QUIET : levels[level > 3 ? 3 : level]);
	return JNI_TRUE;
}

/* ---- decoder ---- */

enum { PAY_NONE, PAY_H263, PAY_H263P, PAY_H264, PAY_MPEG, PAY_MP4V };

typedef struct {
	AVCodecContext *ctx;
	AVCodecParserContext *parser;
	enum AVCodecID id;
	int payload, strict;
	AVFrame *frame, *picture;
	AVPacket *packet;
	uint8_t *acc, *extradata;
	int accLen, accCap, extraLen;
	int rgb, bpp, masks[3];
	float bri, con, sat, gam;
} Decoder;

#define SLOTS 256
static Decoder *slots[SLOTS];

static Decoder *decoder(jint peer)
{
	return (peer > 0 && peer <= SLOTS) ? slots[peer - 1] : NULL;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint v)
{
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), v);
}

static void set_bool(JNIEnv *env, jobject obj, const char *name, int v)
{
	(*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Z"), v ? JNI_TRUE : JNI_FALSE);
}

static void append(Decoder *d, const uint8_t *p, int n)
{
	if (n <= 0)
		return;
	if (d->accLen + n + AV_INPUT_BUFFER_PADDING_SIZE > d->accCap) {
		d->accCap = (d->accLen + n + AV_INPUT_BUFFER_PADDING_SIZE) * 2;
		d->acc = realloc(d->acc, d->accCap);
	}
	memcpy(d->acc + d->accLen, p, n);
	d->accLen += n;
	memset(d->acc + d->accLen, 0, AV_INPUT_BUFFER_PADDING_SIZE);
}

static int open_context(Decoder *d)
{
	const AVCodec *codec = avcodec_find_decoder(d->id);
	if (codec == NULL)
		return 0;
	avcodec_free_context(&d->ctx);
	d->ctx = avcodec_alloc_context3(codec);
	d->ctx->strict_std_compliance = d->strict;
	d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (d->extraLen > 0) {
		d->ctx->extradata = av_mallocz(d->extraLen + AV_INPUT_BUFFER_PADDING_SIZE);
		memcpy(d->ctx->extradata, d->extradata, d->extraLen);
		d->ctx->extradata_size = d->extraLen;
	}
	return avcodec_open2(d->ctx, codec, NULL) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeDecoder_open_1decoder(JNIEnv *env, jobject obj,
		jstring codec, jboolean rgbOutput, jint bitsPerPixel, jint redMask, jint greenMask, jint blueMask,
		jboolean lowStdCompliance, jfloat brightness, jfloat contrast, jfloat saturation, jfloat gamma)
{
	const char *name = (*env)->GetStringUTFChars(env, codec, NULL);
	char enc[64];
	int i, slot = -1;
	snprintf(enc, sizeof enc, "%s", name);
	(*env)->ReleaseStringUTFChars(env, codec, name);
	for (i = 0; enc[i]; i++)
		enc[i] = (char) tolower((unsigned char) enc[i]);
	int rtp = strstr(enc, "/rtp") != NULL;

	Decoder *d = calloc(1, sizeof(Decoder));
	if (!strncmp(enc, "h263", 4)) {
		d->id = AV_CODEC_ID_H263;
		d->payload = rtp ? PAY_H263 : PAY_NONE;
	} else if (!strncmp(enc, "h26+", 4) || !strncmp(enc, "3gpp", 4)) {
		d->id = AV_CODEC_ID_H263;
		d->payload = rtp ? PAY_H263P : PAY_NONE;
	} else if (!strncmp(enc, "h264", 4)) {
		d->id = AV_CODEC_ID_H264;
		d->payload = rtp ? PAY_H264 : PAY_NONE;
	} else if (!strncmp(enc, "mpeg", 4) || !strcmp(enc, "mp1") || !strcmp(enc, "mp2")) {
		d->id = AV_CODEC_ID_MPEG2VIDEO;
		d->payload = rtp ? PAY_MPEG : PAY_NONE;
	} else if (!strncmp(enc, "mp41", 4) || !strncmp(enc, "mp4v", 4)) {
		d->id = AV_CODEC_ID_MPEG4;
		d->payload = rtp ? PAY_MP4V : PAY_NONE;
	} else {
		free(d);
		return JNI_FALSE;
	}
	d->strict = lowStdCompliance ? FF_COMPLIANCE_EXPERIMENTAL : FF_COMPLIANCE_NORMAL;
	if (!open_context(d)) {
		avcodec_free_context(&d->ctx);
		free(d);
		return JNI_FALSE;
	}
	/* MPEG-1/2 buffers from a file parser are not cut at frame boundaries; a parser joins them. */
	if (!rtp && d->id == AV_CODEC_ID_MPEG2VIDEO)
		d->parser = av_parser_init(d->id);
	d->frame = av_frame_alloc();
	d->picture = av_frame_alloc();
	d->packet = av_packet_alloc();
	d->rgb = rgbOutput;
	d->bpp = bitsPerPixel;
	d->masks[0] = redMask;
	d->masks[1] = greenMask;
	d->masks[2] = blueMask;
	d->bri = brightness;
	d->con = contrast;
	d->sat = saturation;
	d->gam = gamma;
	for (i = 0; i < SLOTS && slot < 0; i++)
		if (slots[i] == NULL)
			slot = i;
	if (slot < 0)
		return JNI_FALSE;
	slots[slot] = d;
	set_int(env, obj, "peer", slot + 1);
	set_int(env, obj, "outputWidth", 0);
	set_int(env, obj, "outputHeight", 0);
	set_bool(env, obj, "gotPicture", 0);
	set_bool(env, obj, "gotKeyFrame", 0);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeDecoder_close_1decoder(JNIEnv *env, jobject obj, jint peer)
{
	Decoder *d = decoder(peer);
	if (d == NULL)
		return JNI_FALSE;
	slots[peer - 1] = NULL;
	avcodec_free_context(&d->ctx);
	if (d->parser)
		av_parser_close(d->parser);
	av_frame_free(&d->frame);
	av_frame_free(&d->picture);
	av_packet_free(&d->packet);
	free(d->acc);
	free(d->extradata);
	free(d);
	set_int(env, obj, "peer", 0);
	return JNI_TRUE;
}

static int hexval(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeDecoder_set_1extradata(JNIEnv *env, jobject obj,
		jint peer, jbyteArray data, jint start, jint size)
{
	Decoder *d = decoder(peer);
	if (d == NULL || data == NULL || size <= 0)
		return JNI_FALSE;
	uint8_t *raw = malloc(size);
	(*env)->GetByteArrayRegion(env, data, start, size, (jbyte *) raw);
	free(d->extradata);
	d->extradata = raw;
	d->extraLen = size;
	/* "hex,<digits>" is the SDP config as text */
	if (size > 4 && !memcmp(raw, "hex,", 4)) {
		int i, n = 0;
		for (i = 4; i + 1 < size; i += 2) {
			int hi = hexval(raw[i]), lo = hexval(raw[i + 1]);
			if (hi < 0 || lo < 0)
				break;
			raw[n++] = (uint8_t) (hi << 4 | lo);
		}
		d->extraLen = n;
	}
	return open_context(d) ? JNI_TRUE : JNI_FALSE;
}

/* Removes the RTP payload header and adds the packet to the frame being assembled. */
static void depacketize(Decoder *d, const uint8_t *p, int n)
{
	static const uint8_t startcode[] = { 0, 0, 0, 1 };
	switch (d->payload) {
	case PAY_H263: {	/* RFC 2190: mode A, B or C header, sbit bits belong to the previous byte */
		if (n < 4)
			return;
		int hl = !(p[0] & 0x80) ? 4 : !(p[0] & 0x40) ? 8 : 12;
		int sbit = (p[0] >> 3) & 7;
		if (n <= hl)
			return;
		p += hl;
		n -= hl;
		if (sbit && d->accLen > 0) {
			d->acc[d->accLen - 1] |= p[0] & (0xff >> sbit);
			p++;
			n--;
		}
		append(d, p, n);
		break;
	}
	case PAY_H263P: {	/* RFC 4629: P bit restores two zero bytes, V and PLEN are skipped */
		if (n < 2)
			return;
		int pbit = p[0] & 0x04, vbit = p[0] & 0x02, plen = ((p[0] & 1) << 5) | (p[1] >> 3);
		int hl = 2 + (vbit ? 1 : 0) + plen;
		if (n < hl)
			return;
		if (pbit) {
			static const uint8_t zero[2] = { 0, 0 };
			append(d, zero, 2);
		}
		append(d, p + hl, n - hl);
		break;
	}
	case PAY_H264: {	/* RFC 6184: single NAL, STAP-A and FU-A */
		if (n < 1)
			return;
		int type = p[0] & 0x1f;
		if (type >= 1 && type <= 23) {
			append(d, startcode, 4);
			append(d, p, n);
		} else if (type == 24) {
			int i = 1;
			while (i + 2 <= n) {
				int len = p[i] << 8 | p[i + 1];
				i += 2;
				if (i + len > n)
					break;
				append(d, startcode, 4);
				append(d, p + i, len);
				i += len;
			}
		} else if (type == 28 && n > 2) {
			if (p[1] & 0x80) {
				uint8_t header = (p[0] & 0xe0) | (p[1] & 0x1f);
				append(d, startcode, 4);
				append(d, &header, 1);
			}
			append(d, p + 2, n - 2);
		}
		break;
	}
	case PAY_MPEG: {	/* RFC 2250: 4 bytes, 4 more when the MPEG-2 T bit is set */
		int hl = (n > 0 && (p[0] & 0x04)) ? 8 : 4;
		if (n > hl)
			append(d, p + hl, n - hl);
		break;
	}
	default:
		append(d, p, n);
	}
}

static void decode(Decoder *d, uint8_t *data, int size, int *got, int *key)
{
	d->packet->data = data;
	d->packet->size = size;
	if (avcodec_send_packet(d->ctx, size > 0 ? d->packet : NULL) < 0)
		return;
	while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
		av_frame_unref(d->picture);
		av_frame_move_ref(d->picture, d->frame);
		*got = 1;
		*key = d->picture->key_frame;
	}
	if (size == 0)
		avcodec_flush_buffers(d->ctx);
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeDecoder_convert_1pre(JNIEnv *env, jobject obj,
		jint peer, jobject input, jlong address, jint capacity, jint start, jint length, jint flags)
{
	Decoder *d = decoder(peer);
	int got = 0, key = 0, consumed = length;
	if (d == NULL)
		return JNI_FALSE;
	if (length > 0) {
		uint8_t *in = malloc(length);
		if (address != 0)
			memcpy(in, (uint8_t *) (intptr_t) address + start, length);
		else
			(*env)->GetByteArrayRegion(env, (jbyteArray) input, start, length, (jbyte *) in);
		if (d->payload != PAY_NONE || d->parser == NULL) {
			depacketize(d, in, length);
		} else {
			/* stops after the first picture; inputUsed tells the Java side where the next one starts */
			uint8_t *p = in;
			int n = length;
			while (n > 0 && !got) {
				uint8_t *out;
				int outLen, used = av_parser_parse2(d->parser, d->ctx, &out, &outLen, p, n,
						AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
				p += used;
				n -= used;
				if (outLen > 0) {
					d->accLen = 0;
					append(d, out, outLen);
					decode(d, d->acc, d->accLen, &got, &key);
				}
			}
			d->accLen = 0;
			consumed = length - n;
		}
		free(in);
	}
	set_int(env, obj, "inputUsed", consumed);
	if (length == 0 && flags != 0 && d->parser != NULL) {	/* end of media: the parser's last picture */
		uint8_t *out;
		int outLen;
		av_parser_parse2(d->parser, d->ctx, &out, &outLen, NULL, 0, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		append(d, out, outLen);
	}
	if (flags != 0 && d->accLen > 0) {
		decode(d, d->acc, d->accLen, &got, &key);
		d->accLen = 0;
	}
	if (flags != 0) {
		set_bool(env, obj, "gotPicture", got);
		set_bool(env, obj, "gotKeyFrame", key);
		if (got) {
			set_int(env, obj, "outputWidth", d->picture->width);
			set_int(env, obj, "outputHeight", d->picture->height);
		}
	}
	return (length > 0 || flags != 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeDecoder_set_1lowStdCompliance(JNIEnv *env, jobject obj, jint peer, jboolean on)
{
	Decoder *d = decoder(peer);
	if (d == NULL)
		return JNI_FALSE;
	d->strict = on ? FF_COMPLIANCE_EXPERIMENTAL : FF_COMPLIANCE_NORMAL;
	d->ctx->strict_std_compliance = d->strict;
	return JNI_TRUE;
}

#define SETTER(NAME, FIELD) \
JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeDecoder_set_1##NAME(JNIEnv *env, jobject obj, jint peer, jfloat v) \
{ \
	Decoder *d = decoder(peer); \
	if (d == NULL) \
		return JNI_FALSE; \
	d->FIELD = v; \
	return JNI_TRUE; \
}
SETTER(brightness, bri)
SETTER(contrast, con)
SETTER(saturation, sat)
SETTER(gamma, gam)

static uint8_t clip(float v)
{
	return v < 0 ? 0 : v > 255 ? 255 : (uint8_t) (v + 0.5f);
}

/* Brightness, contrast, saturation and gamma; 0.5 leaves a value as it is. */
static void adjust(Decoder *d, uint8_t *y, int ny, uint8_t *uv, int nuv)
{
	uint8_t lut[256];
	int i;
	if (d->bri == 0.5f && d->con == 0.5f && d->sat == 0.5f && d->gam == 0.5f)
		return;
	for (i = 0; i < 256; i++) {
		float v = 255.0f * powf(i / 255.0f, d->gam > 0 ? 0.5f / d->gam : 1.0f);
		lut[i] = clip((v - 128) * 2 * d->con + 128 + (d->bri - 0.5f) * 255);
	}
	for (i = 0; i < ny; i++)
		y[i] = lut[y[i]];
	for (i = 0; i < nuv; i++)
		uv[i] = clip((uv[i] - 128) * 2 * d->sat + 128);
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeDecoder_convert_1post(JNIEnv *env, jobject obj,
		jint peer, jobject output, jlong address, jint count)
{
	Decoder *d = decoder(peer);
	if (d == NULL || d->picture->width <= 0)
		return JNI_FALSE;
	int w = d->picture->width, h = d->picture->height, cw = w / 2, ch = h / 2;
	int ysize = w * h, csize = cw * ch, i, ok = 1;
	uint8_t *yuv = malloc(ysize + 2 * csize);
	uint8_t *planes[4] = { yuv, yuv + ysize, yuv + ysize + csize, NULL };
	int strides[4] = { w, cw, cw, 0 };
	struct SwsContext *sws = sws_getContext(w, h, d->picture->format, w, h, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
	sws_scale(sws, (const uint8_t * const *) d->picture->data, d->picture->linesize, 0, h, planes, strides);
	sws_freeContext(sws);
	adjust(d, yuv, ysize, yuv + ysize, 2 * csize);

	int bytes = d->rgb ? w * h * ((d->bpp + 7) / 8) : ysize + 2 * csize;
	uint8_t *dst;
	jsize capacity = bytes;
	int elem = 1;
	if (address != 0) {
		dst = (uint8_t *) (intptr_t) address;
	} else {
		jsize len = (*env)->GetArrayLength(env, (jarray) output);
		if ((*env)->IsInstanceOf(env, output, (*env)->FindClass(env, "[S")))
			elem = 2;
		else if ((*env)->IsInstanceOf(env, output, (*env)->FindClass(env, "[I")))
			elem = 4;
		capacity = len * elem;
		dst = (*env)->GetPrimitiveArrayCritical(env, (jarray) output, NULL);
	}
	if (capacity < bytes) {
		ok = 0;
	} else if (!d->rgb) {
		memcpy(dst, yuv, ysize + 2 * csize);
	} else {
		uint8_t *rgb = malloc(w * h * 3);
		uint8_t *rp[4] = { rgb, NULL, NULL, NULL };
		int rs[4] = { w * 3, 0, 0, 0 };
		sws = sws_getContext(w, h, AV_PIX_FMT_YUV420P, w, h, AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
		sws_scale(sws, (const uint8_t * const *) planes, strides, 0, h, rp, rs);
		sws_freeContext(sws);
		int pixel = (d->bpp + 7) / 8, shift[3], width[3], c;
		int masks[3] = { d->masks[0], d->masks[1], d->masks[2] };
		if (masks[0] <= 0 || masks[0] == masks[1]) {
			masks[0] = d->bpp == 15 ? 0x7c00 : d->bpp == 16 ? 0xf800 : 0xff0000;
			masks[1] = d->bpp == 15 ? 0x03e0 : d->bpp == 16 ? 0x07e0 : 0xff00;
			masks[2] = d->bpp <= 16 ? 0x1f : 0xff;
		}
		for (c = 0; c < 3; c++) {
			shift[c] = __builtin_ctz(masks[c]);
			width[c] = __builtin_popcount(masks[c]);
		}
		for (i = 0; i < w * h; i++) {
			uint32_t v = 0;
			for (c = 0; c < 3; c++)
				v |= (uint32_t) (rgb[i * 3 + c] >> (8 - width[c])) << shift[c];
			if (elem == 2)
				((uint16_t *) dst)[i] = (uint16_t) v;
			else if (elem == 4 || (address != 0 && pixel == 4))
				((uint32_t *) dst)[i] = v;
			else
				for (c = 0; c < pixel; c++)
					dst[i * pixel + c] = (uint8_t) (v >> (8 * c));
		}
		free(rgb);
	}
	if (address == 0)
		(*env)->ReleasePrimitiveArrayCritical(env, (jarray) output, dst, 0);
	free(yuv);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- encoder ---- */

typedef struct {
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *packet;
	struct SwsContext *sws;
	uint8_t *rgb24, *out;
	int rgb, bpp, masks[3], layout[6], outLen, lambda;
} Encoder;

static Encoder *encoders[SLOTS];

static Encoder *encoder(jint peer)
{
	return (peer > 0 && peer <= SLOTS) ? encoders[peer - 1] : NULL;
}

/* Quality 1 gives the finest quantiser (2), quality 0 the coarsest (31). */
static int qscale(float quality)
{
	int q = 2 + (int) ((1.0f - quality) * 29 + 0.5f);
	return q < 2 ? 2 : q > 31 ? 31 : q;
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeEncoder_open_1encoder(JNIEnv *env, jobject obj,
		jstring codec, jint width, jint height, jfloat frameRate, jboolean rgbInput, jint bitsPerPixel,
		jint redMask, jint greenMask, jint blueMask, jintArray layout, jint packetSize,
		jfloat minQuality, jfloat maxQuality, jfloat complexity, jboolean errorResilience, jboolean trellis,
		jboolean advancedPrediction, jboolean unrestrictedVector, jboolean advancedIntraCoding,
		jboolean deblockingFilter, jboolean alternateInterVLC, jboolean fourMotionVectors)
{
	const char *name = (*env)->GetStringUTFChars(env, codec, NULL);
	enum AVCodecID id = !strncasecmp(name, "h263", 4) ? AV_CODEC_ID_H263 : !strncasecmp(name, "h26+", 4) ? AV_CODEC_ID_H263P
		: (!strncasecmp(name, "mp41", 4) || !strncasecmp(name, "mp4v", 4)) ? AV_CODEC_ID_MPEG4 : AV_CODEC_ID_NONE;
	(*env)->ReleaseStringUTFChars(env, codec, name);
	const AVCodec *c = avcodec_find_encoder(id);
	int i, slot = -1;
	if (c == NULL || width <= 0 || height <= 0)
		return JNI_FALSE;
	for (i = 0; i < SLOTS && slot < 0; i++)
		if (encoders[i] == NULL)
			slot = i;
	if (slot < 0)
		return JNI_FALSE;

	Encoder *e = calloc(1, sizeof(Encoder));
	AVCodecContext *ctx = e->ctx = avcodec_alloc_context3(c);
	AVRational rate = av_d2q(frameRate > 0 ? frameRate : 15, 1000);
	ctx->width = width;
	ctx->height = height;
	ctx->pix_fmt = AV_PIX_FMT_YUV420P;
	ctx->time_base = (AVRational) { rate.den, rate.num };
	ctx->framerate = rate;
	ctx->max_b_frames = 0;
	ctx->qmin = qscale(maxQuality);
	ctx->qmax = qscale(minQuality < maxQuality ? minQuality : maxQuality);
	ctx->flags |= AV_CODEC_FLAG_QSCALE;
	ctx->global_quality = e->lambda = ctx->qmin * FF_QP2LAMBDA;
	ctx->mb_decision = complexity < 0.34f ? 0 : complexity < 0.67f ? 1 : 2;
	av_opt_set_int(ctx, "trellis", trellis ? 1 : 0, AV_OPT_SEARCH_CHILDREN);
	/* resynchronisation points (GOB headers, video packets) about every packetSize bytes */
	if (packetSize > 0 || errorResilience)
		av_opt_set_int(ctx, "ps", packetSize > 0 ? packetSize : 1000, AV_OPT_SEARCH_CHILDREN);
	if (id == AV_CODEC_ID_H263P) {
		av_opt_set_int(ctx, "obmc", advancedPrediction, AV_OPT_SEARCH_CHILDREN);
		av_opt_set_int(ctx, "umv", unrestrictedVector, AV_OPT_SEARCH_CHILDREN);
		av_opt_set_int(ctx, "aiv", alternateInterVLC, AV_OPT_SEARCH_CHILDREN);
		if (advancedIntraCoding)
			ctx->flags |= AV_CODEC_FLAG_AC_PRED;
		if (deblockingFilter)
			ctx->flags |= AV_CODEC_FLAG_LOOP_FILTER;
	}
	if (id == AV_CODEC_ID_MPEG4) {
		/* the configuration (VOS, VO and VOL headers) comes out once and is put before each key frame */
		ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
		if (fourMotionVectors)
			ctx->flags |= AV_CODEC_FLAG_4MV;
	}
	if (avcodec_open2(ctx, c, NULL) < 0) {
		avcodec_free_context(&e->ctx);
		free(e);
		return JNI_FALSE;
	}
	e->frame = av_frame_alloc();
	e->frame->format = AV_PIX_FMT_YUV420P;
	e->frame->width = width;
	e->frame->height = height;
	av_frame_get_buffer(e->frame, 0);
	e->frame->pts = 0;
	e->packet = av_packet_alloc();
	e->rgb = rgbInput;
	e->bpp = bitsPerPixel;
	e->masks[0] = redMask;
	e->masks[1] = greenMask;
	e->masks[2] = blueMask;
	(*env)->GetIntArrayRegion(env, layout, 0, 6, e->layout);
	if (rgbInput) {
		e->rgb24 = malloc(width * height * 3);
		e->sws = sws_getContext(width, height, AV_PIX_FMT_RGB24, width, height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
	}
	encoders[slot] = e;
	set_int(env, obj, "peer", slot + 1);
	set_bool(env, obj, "gotKeyFrame", 0);
	jbyteArray extra = NULL;
	if (ctx->extradata_size > 0) {
		extra = (*env)->NewByteArray(env, ctx->extradata_size);
		(*env)->SetByteArrayRegion(env, extra, 0, ctx->extradata_size, (const jbyte *) ctx->extradata);
	}
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "extraData", "[B"), extra);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeEncoder_close_1encoder(JNIEnv *env, jobject obj, jint peer)
{
	Encoder *e = encoder(peer);
	if (e == NULL)
		return JNI_FALSE;
	encoders[peer - 1] = NULL;
	avcodec_free_context(&e->ctx);
	av_frame_free(&e->frame);
	av_packet_free(&e->packet);
	sws_freeContext(e->sws);
	free(e->rgb24);
	free(e->out);
	free(e);
	set_int(env, obj, "peer", 0);
	return JNI_TRUE;
}

/* Fills the encoder's YUV 4:2:0 frame from the input picture. */
static void read_picture(Encoder *e, const uint8_t *base, int elem)
{
	AVFrame *f = e->frame;
	int w = f->width, h = f->height, x, y, c;
	int line = e->layout[0], stride = e->layout[1];
	if (!e->rgb) {
		/* layout: stride Y, stride U and V, offsets of Y, U and V */
		int offs[3] = { e->layout[2], e->layout[3], e->layout[4] };
		if (line <= 0)
			line = w;
		if (stride <= 0)
			stride = w / 2;
		if (offs[1] <= 0) {
			offs[1] = offs[0] + line * h;
			offs[2] = offs[1] + stride * h / 2;
		}
		for (y = 0; y < h; y++)
			memcpy(f->data[0] + y * f->linesize[0], base + offs[0] + y * line, w);
		for (c = 1; c < 3; c++)
			for (y = 0; y < h / 2; y++)
				memcpy(f->data[c] + y * f->linesize[c], base + offs[c] + y * stride, w / 2);
		return;
	}
	/* layout: line stride and pixel stride in array elements, flipped */
	int pixel = elem > 1 ? 1 : stride > 0 ? stride : (e->bpp + 7) / 8, shift[3], width[3];
	int masks[3] = { e->masks[0], e->masks[1], e->masks[2] };
	if (masks[0] <= 0 || masks[0] == masks[1]) {
		masks[0] = e->bpp == 15 ? 0x7c00 : e->bpp == 16 ? 0xf800 : 0xff0000;
		masks[1] = e->bpp == 15 ? 0x03e0 : e->bpp == 16 ? 0x07e0 : 0xff00;
		masks[2] = e->bpp <= 16 ? 0x1f : 0xff;
	}
	if (line <= 0)
		line = w * pixel;
	for (c = 0; c < 3; c++) {
		shift[c] = __builtin_ctz(masks[c]);
		width[c] = __builtin_popcount(masks[c]);
	}
	for (y = 0; y < h; y++) {
		int row = (e->layout[5] ? h - 1 - y : y) * line;
		for (x = 0; x < w; x++) {
			uint32_t v = 0;
			int at = row + x * pixel;
			if (elem == 2)
				v = ((const uint16_t *) base)[at];
			else if (elem == 4)
				v = ((const uint32_t *) base)[at];
			else
				for (c = 0; c < pixel && c < 4; c++)
					v |= (uint32_t) base[at + c] << (8 * c);
			for (c = 0; c < 3; c++) {
				uint32_t comp = (v & (uint32_t) masks[c]) >> shift[c];
				e->rgb24[(y * w + x) * 3 + c] = (uint8_t) (width[c] >= 8 ? comp >> (width[c] - 8) : comp << (8 - width[c]));
			}
		}
	}
	const uint8_t *src[4] = { e->rgb24, NULL, NULL, NULL };
	int srcStride[4] = { w * 3, 0, 0, 0 };
	sws_scale(e->sws, src, srcStride, 0, h, f->data, f->linesize);
}

/* Encodes one picture; returns the size of the coded frame (0 when none came out) or -1. */
JNIEXPORT jint JNICALL Java_com_garmerel_media_codec_video_NativeEncoder_convert_1pre(JNIEnv *env, jobject obj,
		jint peer, jobject input, jlong address, jint start, jint length, jboolean keyFrame)
{
	Encoder *e = encoder(peer);
	int elem = 1, key = 0;
	if (e == NULL || (input == NULL && address == 0))
		return -1;
	uint8_t *base;
	if (address != 0) {
		base = (uint8_t *) (intptr_t) address;
	} else {
		if ((*env)->IsInstanceOf(env, input, (*env)->FindClass(env, "[S")))
			elem = 2;
		else if ((*env)->IsInstanceOf(env, input, (*env)->FindClass(env, "[I")))
			elem = 4;
		base = (*env)->GetPrimitiveArrayCritical(env, (jarray) input, NULL);
	}
	av_frame_make_writable(e->frame);
	read_picture(e, base + (jlong) start * elem, elem);
	if (address == 0)
		(*env)->ReleasePrimitiveArrayCritical(env, (jarray) input, base, JNI_ABORT);

	e->frame->pict_type = keyFrame ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE;
	e->frame->quality = e->lambda;
	if (avcodec_send_frame(e->ctx, e->frame) < 0)
		return -1;
	e->frame->pts++;
	e->outLen = 0;
	while (avcodec_receive_packet(e->ctx, e->packet) == 0) {
		int extra = (e->packet->flags & AV_PKT_FLAG_KEY) ? e->ctx->extradata_size : 0;
		e->out = realloc(e->out, e->outLen + extra + e->packet->size);
		memcpy(e->out + e->outLen, e->ctx->extradata, extra);
		memcpy(e->out + e->outLen + extra, e->packet->data, e->packet->size);
		e->outLen += extra + e->packet->size;
		key |= (e->packet->flags & AV_PKT_FLAG_KEY) != 0;
		av_packet_unref(e->packet);
	}
	set_bool(env, obj, "gotKeyFrame", key);
	return e->outLen;
}

/* Copies the coded frame into the output array. */
JNIEXPORT jboolean JNICALL Java_com_garmerel_media_codec_video_NativeEncoder_convert_1post(JNIEnv *env, jobject obj,
		jint peer, jbyteArray output)
{
	Encoder *e = encoder(peer);
	if (e == NULL || output == NULL || (*env)->GetArrayLength(env, output) < e->outLen)
		return JNI_FALSE;
	(*env)->SetByteArrayRegion(env, output, 0, e->outLen, (const jbyte *) e->out);
	return JNI_TRUE;
}

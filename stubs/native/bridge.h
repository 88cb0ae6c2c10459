/*
 * Shared part of the stand-in vendor runtime bridges (dlss_bridge.c, fsr_bridge.c): logging through
 * the Java class's nativeLog, the optimal render size from a scale factor, and the sizes a
 * feature or context was prepared for. Each library includes it once and keeps its own copy.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdarg.h>

#define H(x) ((unsigned long long) (x))
#define OK(b) ((b) ? "OK" : "FAILED")

static int prepared;
static jint sizes[4]; /* render w, h, output w, h */

static void nlog(JNIEnv *env, jclass cls, const char *fmt, ...)
{
	char buf[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "nativeLog", "(Ljava/lang/String;)V");
	if (m == NULL) {
		(*env)->ExceptionClear(env); /* logging must not break the bridge */
		return;
	}
	jstring s = (*env)->NewStringUTF(env, buf);
	if (s == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	(*env)->CallStaticVoidMethod(env, cls, m, s);
	(*env)->DeleteLocalRef(env, s);
}

/* Output / scale rounded, packed (w << 32) | h; 0 (no size) for an unknown code (scale 0). */
static jlong optimal_size(JNIEnv *env, jclass cls, jint outW, jint outH, jint quality, double scale)
{
	long w = 0, h = 0;
	if (scale > 0.0 && outW > 0 && outH > 0) {
		w = lround(outW / scale);
		h = lround(outH / scale);
	}
	if (w > 0 && h > 0)
		nlog(env, cls, "getOptimalRenderSize %dx%d quality=%d -> %ldx%ld", outW, outH, quality, w, h);
	else
		nlog(env, cls, "getOptimalRenderSize %dx%d quality=%d -> none", outW, outH, quality);
	return (w > 0 && h > 0) ? (((jlong) w << 32) | (jlong) (uint32_t) h) : 0;
}

static int remember_sizes(jint rw, jint rh, jint ow, jint oh)
{
	sizes[0] = rw; sizes[1] = rh; sizes[2] = ow; sizes[3] = oh;
	prepared = rw > 0 && rh > 0 && ow > 0 && oh > 0;
	return prepared;
}

static int prepared_for(jint rw, jint rh, jint ow, jint oh)
{
	return prepared && sizes[0] == rw && sizes[1] == rh && sizes[2] == ow && sizes[3] == oh;
}

static void forget_sizes(void)
{
	prepared = 0;
	sizes[0] = sizes[1] = sizes[2] = sizes[3] = 0;
}

/*
 * Stand-in for the NVIDIA NGX/DLSS runtime's JNI bridge (dlss_bridge), which can't be had here.
 * It implements the natives of org.calravo.upscaled.vulkan.NgxBridge with plain bookkeeping only:
 * it checks handles, computes render sizes from the published DLSS scale factors and remembers the
 * feature's sizes. It does no upscaling and never touches the Vulkan objects.
 */
#include "bridge.h"

/* Published DLSS scale (output / render) per NGX quality code; 0 for unknown codes. */
static double ngx_scale(jint code)
{
	switch (code) {
	case 0: return 2.0;  /* MaxPerformance */
	case 1: return 1.72; /* Balanced */
	case 2: return 1.5;  /* MaxQuality */
	case 3: return 3.0;  /* UltraPerformance */
	case 5: return 1.0;  /* DLAA */
	default: return 0.0;
	}
}

JNIEXPORT jboolean JNICALL Java_org_calravo_upscaled_vulkan_NgxBridge_initNative(
	JNIEnv *env, jclass cls, jlong instance, jlong physicalDevice, jlong device, jstring runtimeDir)
{
	int ok = instance != 0 && physicalDevice != 0 && device != 0;
	const char *dir = runtimeDir ? (*env)->GetStringUTFChars(env, runtimeDir, NULL) : NULL;
	nlog(env, cls, "init instance=0x%llx physicalDevice=0x%llx device=0x%llx runtimeDir=%s -> %s",
	     H(instance), H(physicalDevice), H(device), dir ? dir : "<null>", OK(ok));
	if (dir)
		(*env)->ReleaseStringUTFChars(env, runtimeDir, dir);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_org_calravo_upscaled_vulkan_NgxBridge_getOptimalRenderSize(
	JNIEnv *env, jclass cls, jint outW, jint outH, jint quality)
{
	return optimal_size(env, cls, outW, outH, quality, ngx_scale(quality));
}

JNIEXPORT jboolean JNICALL Java_org_calravo_upscaled_vulkan_NgxBridge_createFeature(
	JNIEnv *env, jclass cls, jlong cmd, jint rw, jint rh, jint ow, jint oh, jint quality)
{
	remember_sizes(rw, rh, ow, oh);
	nlog(env, cls, "createFeature cmd=0x%llx render=%dx%d output=%dx%d quality=%d -> %s",
	     H(cmd), rw, rh, ow, oh, quality, OK(prepared));
	return prepared ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_org_calravo_upscaled_vulkan_NgxBridge_evaluate(
	JNIEnv *env, jclass cls, jlong cmd,
	jlong color, jlong colorView, jlong depth, jlong depthView,
	jlong motion, jlong motionView, jlong mask, jlong maskView,
	jlong output, jlong outputView,
	jint rw, jint rh, jint ow, jint oh, jfloat jx, jfloat jy, jboolean reset)
{
	const jlong img[10] = { color, colorView, depth, depthView, motion, motionView,
	                        mask, maskView, output, outputView };
	int nulls = 0;
	for (int i = 0; i < 10; i++)
		nulls += img[i] == 0;
	int same = prepared_for(rw, rh, ow, oh);
	int ok = same && nulls == 0;
	nlog(env, cls, "evaluate cmd=0x%llx render=%dx%d output=%dx%d jitter=(%.3f,%.3f) reset=%d -> %s%s",
	     H(cmd), rw, rh, ow, oh, jx, jy, reset ? 1 : 0, OK(ok),
	     !same ? " (no feature with these sizes)" : nulls ? " (null image/view handle)" : "");
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_calravo_upscaled_vulkan_NgxBridge_shutdown(JNIEnv *env, jclass cls)
{
	forget_sizes();
	nlog(env, cls, "shutdown");
}

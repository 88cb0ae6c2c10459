/*
 * Stand-in for the AMD FidelityFX FSR 3 runtime's JNI bridge (fsr_bridge), which can't be had here.
 * It implements the natives of org.calravo.upscaled.vulkan.FsrBridge with plain bookkeeping only:
 * it checks handles, computes render sizes from the published FSR 3 scale factors and remembers the
 * context's sizes. It does no upscaling and never touches the Vulkan objects.
 */
#include "bridge.h"

/* Published FSR 3 scale (output / render) per quality code; 0 for unknown codes. */
static double fsr_scale(jint code)
{
	switch (code) {
	case 0: return 1.0; /* NativeAA */
	case 1: return 1.5; /* Quality */
	case 2: return 1.7; /* Balanced */
	case 3: return 2.0; /* Performance */
	case 4: return 3.0; /* UltraPerformance */
	default: return 0.0;
	}
}

JNIEXPORT jboolean JNICALL Java_org_calravo_upscaled_vulkan_FsrBridge_init(
	JNIEnv *env, jclass cls, jlong instance, jlong physicalDevice, jlong device)
{
	int ok = instance != 0 && physicalDevice != 0 && device != 0;
	nlog(env, cls, "init instance=0x%llx physicalDevice=0x%llx device=0x%llx -> %s",
	     H(instance), H(physicalDevice), H(device), OK(ok));
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_org_calravo_upscaled_vulkan_FsrBridge_getOptimalRenderSize(
	JNIEnv *env, jclass cls, jint outW, jint outH, jint quality)
{
	return optimal_size(env, cls, outW, outH, quality, fsr_scale(quality));
}

JNIEXPORT jboolean JNICALL Java_org_calravo_upscaled_vulkan_FsrBridge_prepare(
	JNIEnv *env, jclass cls, jint rw, jint rh, jint ow, jint oh)
{
	remember_sizes(rw, rh, ow, oh);
	nlog(env, cls, "prepare render=%dx%d output=%dx%d -> %s", rw, rh, ow, oh, OK(prepared));
	return prepared ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_org_calravo_upscaled_vulkan_FsrBridge_evaluate(
	JNIEnv *env, jclass cls, jlong cmd,
	jlong color, jlong depth, jlong motion, jlong output,
	jint rw, jint rh, jint ow, jint oh, jfloat jx, jfloat jy,
	jfloat frameTimeMs, jfloat cameraNear, jfloat cameraFar, jfloat fovRadians, jboolean reset)
{
	int nulls = (color == 0) + (depth == 0) + (motion == 0) + (output == 0);
	int same = prepared_for(rw, rh, ow, oh);
	int ok = same && nulls == 0;
	nlog(env, cls, "evaluate cmd=0x%llx render=%dx%d output=%dx%d jitter=(%.3f,%.3f) frameTime=%.3fms"
	     " near=%.3f far=%.3f fov=%.3f reset=%d -> %s%s",
	     H(cmd), rw, rh, ow, oh, jx, jy, frameTimeMs, cameraNear, cameraFar, fovRadians,
	     reset ? 1 : 0, OK(ok),
	     !same ? " (no context with these sizes)" : nulls ? " (null image handle)" : "");
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_calravo_upscaled_vulkan_FsrBridge_shutdown(JNIEnv *env, jclass cls)
{
	forget_sizes();
	nlog(env, cls, "shutdown");
}

package org.calravo.upscaled.vulkan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.calravo.upscaled.Upscaled;
import org.calravo.upscaled.platform.Platform;

/**
 * JNI bridge to the native AMD FSR 3 library, the FSR 3 counterpart of {@link NgxBridge}.
 */
public final class FsrBridge {

	private FsrBridge() {
	}

	private static boolean loaded = false;

	/** Log sink called from the native bridge. */
	@SuppressWarnings("unused")
	private static void nativeLog(String message) {
		// Called from native code, so the name and the (String) signature must not change.
		Upscaled.LOGGER.info("[Upscaled/FSR3] {}", message);
	}

	/**
	 * Load {@code fsr_bridge.dll}. Extracts it and the FidelityFX license notice from the jar into
	 * the game dir, then loads the bridge from there. Falls back to {@code System.loadLibrary}
	 * when the library isn't bundled.
	 */
	public static synchronized boolean ensureLoaded() {
		if (loaded) {
			return true;
		}

		try {
			// This is the same directory NgxBridge extracts into.
			Path dir = Platform.get().getGameDir().resolve("upscaled").resolve("natives");
			Path library = extract("/natives/fsr_bridge.dll", dir.resolve("fsr_bridge.dll"));
			// The result is ignored, so a missing licence file does not block loading.
			extract("/natives/AMD_FIDELITYFX_LICENSE.txt", dir.resolve("AMD_FIDELITYFX_LICENSE.txt"));
			if (library != null) {
				System.load(library.toAbsolutePath().toString());
			} else {
				// Falls back to java.library.path. If the library is absent there,
				// UnsatisfiedLinkError is thrown and caught below.
				System.loadLibrary("fsr_bridge");
			}
			// Set only after a successful load. A failure leaves it false, so the next call
			// retries the whole extraction.
			loaded = true;
		} catch (UnsatisfiedLinkError | IOException e) {
			// Only link and I/O failures are caught. Any other exception propagates to the caller.
			Upscaled.LOGGER.warn("[Upscaled] Native fsr_bridge library not found ({}); FSR 3 acceleration stays disabled.", e.getMessage());
		}

		return loaded;
	}

	/**
	 * Copy {@code resource} from the jar to {@code target} and return the target, or null
	 * if the resource isn't bundled. Tolerates a locked target: if replacing it fails but
	 * it already exists, the existing copy is reused instead of aborting the load.
	 */
	private static Path extract(String resource, Path target) throws IOException {
		try (InputStream in = FsrBridge.class.getResourceAsStream(resource)) {
			if (in == null) {
				return null;
			}

			Files.createDirectories(target.getParent());
			try {
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// With no earlier copy to fall back on, the failure aborts the load.
				if (!Files.exists(target)) {
					throw e;
				}
				Upscaled.LOGGER.warn("[Upscaled] Could not refresh {} ({}); reusing it.", target.getFileName(), e.getMessage());
			}
			return target;
		}
	}

	/** Initialize the bridge on the given raw Vulkan handles. */
	public static native boolean init(long vkInstance, long vkPhysicalDevice, long vkDevice);

	/** Recommended render size for the given output resolution and FSR quality value. */
	public static native long getOptimalRenderSize(int outputWidth, int outputHeight, int qualityValue);

	/** Prepare the upscale context for the given render/output dimensions. */
	public static native boolean prepare(int renderWidth, int renderHeight, int outputWidth, int outputHeight);

	/**
	 * Execute the FSR upscale on {@code commandBuffer} (a {@code VkCommandBuffer} handle).
	 *
	 * @return true when the evaluate succeeded.
	 */
	public static native boolean evaluate(long commandBuffer,
										  long colorImage, long depthImage, long motionVectorImage, long outputImage,
										  int renderWidth, int renderHeight, int outputWidth, int outputHeight,
										  float jitterX, float jitterY,
										  float frameTimeMillis,
										  float cameraNear, float cameraFar, float verticalFovRadians,
										  boolean resetHistory);

	/** Release the upscale context. */
	public static native void shutdown();

	/** Shuts the native side down; a no-op if the library was never loaded. */
	public static synchronized void shutdownIfLoaded() {
		if (loaded) {
			// The native shutdown is only linked once the library has loaded. Calling it otherwise
			// would throw UnsatisfiedLinkError.
			shutdown();
			// A later ensureLoaded copies over a DLL the JVM still holds open. The reuse fallback
			// in extract covers that copy failing.
			loaded = false;
		}
	}
}

package org.calravo.upscaled.vulkan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.calravo.upscaled.Upscaled;
import org.calravo.upscaled.platform.Platform;

/**
 * JNI bridge to the native NVIDIA NGX runtime.
 *
 * <p>Load sequence:</p>
 * <ol>
 *   <li>{@link #ensureLoaded()} extracts the bridge and the DLSS runtime ({@code nvngx_dlss.dll})
 *       out of the jar and loads {@code dlss_bridge.dll}.</li>
 *   <li>{@link #init(long, long, long)} brings up NGX on the existing Vulkan objects.</li>
 *   <li>{@link #createFeature(long, int, int, int, int, int)} creates the DLSS feature at the
 *       render/output resolutions.</li>
 *   <li>{@link #evaluate} runs the upscale on a command buffer each frame.</li>
 * </ol>
 */
public final class NgxBridge {

	private NgxBridge() {
	}

	private static boolean loaded = false;

	/** Extracted-runtime directory to hand NGX in {@link #init}, or null to use the build-time path. */
	private static String ngxRuntimeDir;

	/** Log sink called from the native bridge. */
	@SuppressWarnings("unused")
	private static void nativeLog(String message) {
		// Called from native code, so the name and the (String) signature must not change.
		Upscaled.LOGGER.info("[Upscaled/NGX] {}", message);
	}

	/**
	 * Load {@code dlss_bridge.dll}. Extracts the bridge, the bundled DLSS runtime and the NVIDIA
	 * licence from the jar into the game dir, loads the bridge from there, and records the dir NGX
	 * should read the runtime from. Falls back to {@code System.loadLibrary} when the bridge isn't
	 * bundled.
	 */
	public static synchronized boolean ensureLoaded() {
		if (loaded) {
			return true;
		}

		try {
			// This is the same directory FsrBridge extracts into.
			Path dir = Platform.get().getGameDir().resolve("upscaled").resolve("natives");
			Path bridge = extract("/natives/dlss_bridge.dll", dir.resolve("dlss_bridge.dll"));
			// Whether the runtime is bundled decides the directory handed to NGX below.
			Path runtime = extract("/natives/nvngx_dlss.dll", dir.resolve("nvngx_dlss.dll"));
			// The result is ignored, so a missing licence file does not block loading.
			extract("/natives/NVIDIA_DLSS_LICENSE.txt", dir.resolve("NVIDIA_DLSS_LICENSE.txt"));
			if (bridge != null) {
				System.load(bridge.toAbsolutePath().toString());
			} else {
				// Falls back to java.library.path. If the library is absent there,
				// UnsatisfiedLinkError is thrown and caught below.
				System.loadLibrary("dlss_bridge");
			}

			// Point NGX at the directory holding the extracted DLSS runtime; null leaves the build-time SDK path.
			ngxRuntimeDir = runtime != null ? dir.toAbsolutePath().toString() : null;
			if (ngxRuntimeDir == null) {
				Upscaled.LOGGER.warn("[Upscaled] No bundled DLSS runtime in the jar; relying on the build machine's SDK path (development builds only).");
			}
			// Set only after a successful load. A failure leaves it false, so the next call
			// retries.
			loaded = true;
		} catch (UnsatisfiedLinkError | IOException e) {
			// Only link and I/O failures are caught. Any other exception propagates to the caller.
			Upscaled.LOGGER.warn("[Upscaled] Native dlss_bridge library not found ({}); DLSS acceleration stays disabled.", e.getMessage());
		}

		return loaded;
	}

	/**
	 * Copy {@code resource} from the jar to {@code target} and return the target, or null if the
	 * resource isn't bundled. Tolerates a locked target: if replacing it fails but it already exists,
	 * the existing copy is reused rather than aborting the load.
	 */
	private static Path extract(String resource, Path target) throws IOException {
		try (InputStream in = NgxBridge.class.getResourceAsStream(resource)) {
			if (in == null) {
				return null;
			}

			Files.createDirectories(target.getParent());
			try {
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// With no earlier copy to reuse, the failure aborts the load.
				if (!Files.exists(target)) {
					throw e;
				}
				// The existing file may be older than the bundled one. Only the copy failing is
				// logged.
				Upscaled.LOGGER.warn("[Upscaled] Could not refresh {} ({}); reusing the existing file.", target.getFileName(), e.getMessage());
			}
			return target;
		}
	}

	/**
	 * Initialize the NGX runtime on the existing Vulkan objects (raw handles as longs), handing it the
	 * extracted runtime directory.
	 */
	public static boolean init(long vkInstance, long vkPhysicalDevice, long vkDevice) {
		// Call ensureLoaded first: the native method is unlinked before that, and ngxRuntimeDir is
		// still null. Upscalers enforces this order through short-circuit evaluation.
		return initNative(vkInstance, vkPhysicalDevice, vkDevice, ngxRuntimeDir);
	}

	private static native boolean initNative(long vkInstance, long vkPhysicalDevice, long vkDevice, String runtimeDir);

	/**
	 * Ask NGX for the optimal render resolution for {@code outputWidth x outputHeight} at the given
	 * quality value.
	 */
	public static native long getOptimalRenderSize(int outputWidth, int outputHeight, int qualityValue);

	/**
	 * Create the DLSS feature for the given render resolution, upscaling to the given output
	 * resolution at the given quality value, recorded on the supplied Vulkan command buffer.
	 */
	public static native boolean createFeature(long commandBuffer, int renderWidth, int renderHeight,
	                                           int outputWidth, int outputHeight, int qualityValue);

	/**
	 * Evaluate the DLSS upscale on the supplied Vulkan command buffer. Images are raw {@code VkImage}
	 * handles with matching view handles; {@code resetHistory} clears accumulated frame history.
	 */
	public static native boolean evaluate(long commandBuffer,
	                                      long colorImage, long colorImageView,
	                                      long depthImage, long depthImageView,
	                                      long motionVectorImage, long motionVectorImageView,
	                                      long temporalMaskImage, long temporalMaskImageView,
	                                      long outputImage, long outputImageView,
	                                      int renderWidth, int renderHeight,
	                                      int outputWidth, int outputHeight,
	                                      float jitterX, float jitterY,
	                                      boolean resetHistory);

	/** Release the DLSS feature and NGX runtime. */
	public static native void shutdown();

	/**
	 * Shuts the native side down; a no-op if the library was never loaded, so a failed load can't
	 * trigger an {@link UnsatisfiedLinkError} here.
	 */
	public static synchronized void shutdownIfLoaded() {
		if (loaded) {
			// The native shutdown is only linked once the library has loaded.
			shutdown();
			// The next ensureLoaded re-extracts the files and recomputes ngxRuntimeDir.
			loaded = false;
		}
	}
}

/*
 * Keeps one adapter per backend, plus static state: the active backend, whether it came up, the
 * request it was built for and the Vulkan handles. initialize must run first. refreshSelection
 * then reuses the stored handles when the request changes, and shutdown clears them.
 */
package org.calravo.upscaled.upscaler;

import java.util.Locale;

import org.calravo.upscaled.config.DlssConfig;
import org.calravo.upscaled.config.UpscalerBackend;

/**
 * Owns the active {@link Upscaler} for the native graphics path and mediates config-driven
 * switching between them.
 */
public final class Upscalers {

	private static final Upscaler DLSS = new DlssUpscaler();
	private static final Upscaler FSR3 = new Fsr3Upscaler();

	/**
	 * Starts as DLSS before any initialize and keeps its last value when every attempt fails, so
	 * check ready() before using it.
	 */
	private static Upscaler active = DLSS;
	private static boolean ready;

	private static UpscalerBackend initializedRequest;
	private static long instance;
	private static long physicalDevice;
	private static long device;

	private Upscalers() {
	}

	public static Upscaler active() {
		return active;
	}

	public static boolean ready() {
		return ready;
	}

	/**
	 * (Re)initialize the requested backend. DLSS is tried first unless FSR 3 is requested; FSR 3 is
	 * tried next unless DLSS is requested.
	 */
	public static boolean initialize(long vkInstance, long vkPhysicalDevice, long vkDevice) {
		instance = vkInstance;
		physicalDevice = vkPhysicalDevice;
		device = vkDevice;
		UpscalerBackend requested = requestedBackend();
		initializedRequest = requested;
		ready = false;
		// A request for FSR3 skips DLSS and tries FSR 3. A request for DLSS tries DLSS only. Any
		// other value tries DLSS, then FSR 3.
		if (requested != UpscalerBackend.FSR3 && tryInitialize(DLSS, vkInstance, vkPhysicalDevice, vkDevice)) {
			active = DLSS;
			ready = true;
		} else if (requested != UpscalerBackend.DLSS && tryInitialize(FSR3, vkInstance, vkPhysicalDevice, vkDevice)) {
			active = FSR3;
			ready = true;
		}
		return ready;
	}

	/**
	 * Reinitialize only when the requested backend changed.
	 */
	public static void refreshSelection() {
		if (device != 0L && initializedRequest != requestedBackend()) {
			// Both are shut down because an attempt whose library loaded but whose init failed
			// still leaves that library loaded.
			DLSS.shutdown();
			FSR3.shutdown();
			initialize(instance, physicalDevice, device);
		}
	}

	private static UpscalerBackend requestedBackend() {
		String override = System.getProperty("upscaled.backend");
		if (override != null) {
			try {
				// Case-insensitive, so -Dupscaled.backend=fsr3 selects FSR3, while an unknown name
				// falls through to the config.
				return UpscalerBackend.valueOf(override.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return DlssConfig.get().backend;
	}

	private static boolean tryInitialize(Upscaler backend, long instance, long physicalDevice, long device) {
		// Short-circuits, so init never runs on a backend whose library failed to load.
		return backend.ensureLoaded() && backend.init(instance, physicalDevice, device);
	}

	public static void shutdown() {
		ready = false;
		DLSS.shutdown();
		FSR3.shutdown();
		initializedRequest = null;
		// A zero device makes refreshSelection a no-op until initialize runs again.
		device = 0L;
		physicalDevice = 0L;
		instance = 0L;
	}
}

/*
 * Resolves one loader-specific implementation through ServiceLoader when the interface is first
 * initialized. It takes the first provider found and fails with IllegalStateException if there is
 * none.
 */
package org.calravo.upscaled.platform;

import java.nio.file.Path;
import java.util.ServiceLoader;

public interface Platform {
    Platform INSTANCE = ServiceLoader.load(Platform.class)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No Platform implementation on the classpath; a loader module (fabric/neoforge) must provide one."));

    static Platform get() {
        return INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();
}

/*
 * Holds the shared "upscaled" SLF4J logger, which the config code also uses, and logs a startup
 * line from init().
 */
package org.calravo.upscaled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Upscaled {

    public static final Logger LOGGER = LoggerFactory.getLogger("upscaled");

    private Upscaled() {}

    public static void init() {
        LOGGER.info("[Upscaled] client init");
    }
}

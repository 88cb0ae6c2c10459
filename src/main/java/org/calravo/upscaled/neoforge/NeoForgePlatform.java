package org.calravo.upscaled.neoforge;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.calravo.upscaled.platform.Platform;

/**
 * NeoForge's {@link Platform}, registered in the NeoForge jar's service file.
 */
public final class NeoForgePlatform implements Platform {
    @Override
    public Path getGameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}

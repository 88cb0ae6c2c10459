package org.calravo.upscaled.fabric;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.calravo.upscaled.platform.Platform;

/**
 * Fabric's {@link Platform}, registered in the Fabric jar's service file.
 */
public final class FabricPlatform implements Platform {

  @Override
  public Path getGameDir() {
    return FabricLoader.getInstance().getGameDir();
  }

  @Override
  public Path getConfigDir() {
    return FabricLoader.getInstance().getConfigDir();
  }
}

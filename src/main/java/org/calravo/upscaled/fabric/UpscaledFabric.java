/*
 * Fabric client entrypoint that passes client startup to the shared Upscaled.init routine.
 */
package org.calravo.upscaled.fabric;

import net.fabricmc.api.ClientModInitializer;

import org.calravo.upscaled.Upscaled;

public final class UpscaledFabric implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    Upscaled.init();
  }
}

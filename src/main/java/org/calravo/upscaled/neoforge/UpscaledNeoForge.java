/*
 * Client-only NeoForge entry point; constructing it runs the shared Upscaled.init setup.
 */
package org.calravo.upscaled.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

import org.calravo.upscaled.Upscaled;

@Mod(value = "upscaled", dist = Dist.CLIENT)
public final class UpscaledNeoForge {
    public UpscaledNeoForge() {
        Upscaled.init();
    }
}

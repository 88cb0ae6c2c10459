/*
 * Runs the fabric host for three frames under different backends, config files and host options,
 * and reads the log for the upscaler probe, the backend choice and native bridge loading. The host
 * flags --opengl and --no-dlss change what the host offers, noBridges empties the library path,
 * and the last test builds a jar with a bundled bridge and starts the host JVM directly with it.
 * Which backend was chosen is read from the init result lines: DLSS, FSR 3, or unavailable.
 */
package org.calravo.upscaled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 and 9: the upscaler probe, backend choice and the native bridges. */
class UpscalerTest {
    @TempDir
    Path gameDir;

    /**
     * Three frames give the probe and backend init time to run and log; the options go to
     * stubs/run.
     */
    private StandInHost.Output frames(String... options) throws Exception {
        return StandInHost.run("fabric", gameDir, List.of(options), "frames 3");
    }

    @Test
    void probeLogsVulkanHandlesAndTheInitResultOnce() throws Exception {
        var out = frames();
        // Logged once although three frames render; with no config the toggle is OFF and AUTO is
        // requested, yet the probe still runs.
        assertEquals(1, out.count("Native Vulkan backend acquired (upscaling toggle OFF, requested AUTO): VkInstance=0x"), out.text());
        assertTrue(out.has("queueFamilyIndex=0"));
        assertEquals(1, out.count("[Upscaled] DLSS init result: OK - upscaler is available"));
    }

    @Test
    void probeOnANonVulkanBackendLogsOnceThatUpscalingIsUnavailable() throws Exception {
        // On the OpenGL device the probe stops before any backend init, so no init result is
        // logged.
        var out = frames("--opengl");
        assertEquals(1, out.count("Active render backend is not Vulkan"), out.text());
        assertFalse(out.has("init result"));
    }

    @Test
    void autoFallsBackToFsr3WithoutTheDlssRuntime() throws Exception {
        // --no-dlss leaves the DLSS library out, so AUTO goes on to FSR 3.
        var out = frames("--no-dlss");
        assertTrue(out.has("Native dlss_bridge library not found"), out.text());
        assertTrue(out.has("[Upscaled] FSR 3 init result: OK"), out.text());
    }

    @Test
    void dlssOnlyDoesNotFallBack() throws Exception {
        // An explicit DLSS request: its absence is reported as unavailable and FSR3 is never
        // tried.
        StandInHost.writeConfig(gameDir, "{\"backend\": \"DLSS\"}");
        var out = frames("--no-dlss");
        assertTrue(out.has("[Upscaled] DLSS init result: unavailable"), out.text());
        assertFalse(out.has("[Upscaled/FSR3] init"));
    }

    @Test
    void backendPropertyOverridesTheConfigInAnyCaseAndUnknownIsIgnored() throws Exception {
        // The lower-case property value selects FSR3 over the default AUTO, so NGX is never
        // started.
        var fsr = frames("-Dupscaled.backend=fsr3");
        assertTrue(fsr.has("[Upscaled] FSR 3 init result: OK"), fsr.text());
        assertFalse(fsr.has("[Upscaled/NGX] init"));
        StandInHost.writeConfig(gameDir, "{\"backend\": \"FSR3\"}");
        // An unknown value is ignored and the config's FSR3 applies, where AUTO would have started
        // DLSS first.
        var unknown = frames("-Dupscaled.backend=turbo");
        assertTrue(unknown.has("[Upscaled] FSR 3 init result: OK"), unknown.text());
    }

    @Test
    void missingLibrariesLeaveBothBackendsUnavailableAndTheWorldNative() throws Exception {
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true}");
        // Upscaling on but no bridge can load, so both are reported missing and the world still
        // draws at full 1920x1080 into the main target.
        var out = StandInHost.run("fabric", gameDir, List.of(StandInHost.noBridges(gameDir)), "frames 3", "passes");
        assertTrue(out.has("Native dlss_bridge library not found") && out.has("Native fsr_bridge library not found"), out.text());
        assertTrue(out.has("init result: unavailable (see lines above) - world rendering stays vanilla"));
        assertTrue(out.has("pass 'World' pipeline=minecraft:pipeline/solid target=Main / Color 1920x1080"), out.text());
        // No backend started, so none is shut down, and the missing library is reported by the
        // mod's own message rather than as an UnsatisfiedLinkError.
        assertFalse(out.has("shutdown") || out.has("UnsatisfiedLinkError"), out.text());
    }

    @Test
    void bundledBridgeIsExtractedIntoTheGameDirAndLoaded() throws Exception {
        // Copies the built fabric jar entry by entry into a new jar, then adds a bridge library
        // and a licence file under natives/.
        Path jar = gameDir.resolve("bundled.jar");
        try (JarFile mod = new JarFile(StandInHost.ROOT.resolve("fabric/target/upscaled-fabric.jar").toFile());
             JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (var entry : java.util.Collections.list(mod.entries())) {
                // A new ZipEntry built from the name alone, so the source entry's sizes are not
                // carried over and the bytes are compressed afresh.
                out.putNextEntry(new ZipEntry(entry.getName()));
                mod.getInputStream(entry).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("natives/fsr_bridge.dll"));
            // Copies the bridge library built from the stubs into the current entry; the cast
            // picks Files.copy(Path, OutputStream).
            Files.copy(StandInHost.ROOT.resolve("stubs/native/build/libfsr_bridge.so"), (OutputStream) out);
            out.putNextEntry(new ZipEntry("natives/AMD_FIDELITYFX_LICENSE.txt"));
            out.write("licence".getBytes());
        }
        // Starts java directly rather than stubs/run so the modified jar can be passed as the mod;
        // with an empty library path the bridge can only come from the jar.
        String java = System.getProperty("java.home") + "/bin/java";
        // The classpath entries are relative and resolve against ROOT, where feed starts the
        // process; the slf4j property sends log lines to standard output.
        var out = StandInHost.feed(List.of(java, "--enable-native-access=ALL-UNNAMED", StandInHost.noBridges(gameDir),
                "-Dorg.slf4j.simpleLogger.logFile=System.out", "-cp", "stubs/target/upscaled-stubs.jar:stubs/target/lib/*",
                "host.Host", "fabric", jar.toString(), "--gameDir", gameDir.toString()), "frames 2");
        assertTrue(out.has("[Upscaled] FSR 3 init result: OK"), out.text());
        // The bridge and its licence are extracted into upscaled/natives under the game folder.
        assertTrue(Files.exists(gameDir.resolve("upscaled/natives/fsr_bridge.dll")));
        assertTrue(Files.exists(gameDir.resolve("upscaled/natives/AMD_FIDELITYFX_LICENSE.txt")));
    }
}

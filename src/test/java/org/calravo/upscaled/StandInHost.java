/*
 * Starts the host script stubs/run, or any given command, as a child process, types commands into
 * its standard input and returns everything it printed for tests to search. run and feed work in
 * one batch: all commands plus a final quit are written, input is closed, and the whole output is
 * read before the exit code is checked. Session instead keeps the process open and reads back
 * after each command, for tests that act between commands. writeConfig, config and noBridges
 * prepare or inspect the folder the host receives through --gameDir.
 */
package org.calravo.upscaled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a built jar in the stand-in host (stubs/run) on typed commands, as a user would. */
final class StandInHost {
    /**
     * The test JVM's working directory; stubs/run and the built jars are resolved from it, and
     * feed starts the host there.
     */
    static final Path ROOT = Path.of("").toAbsolutePath();

    /**
     * Combined output of one host run; lines filters by substring, so count counts matching lines,
     * and two matches on one line count once.
     */
    record Output(String text) {
        List<String> lines(String part) {
            return text.lines().filter(line -> line.contains(part)).toList();
        }

        boolean has(String part) {
            return text.contains(part);
        }

        int count(String part) {
            return lines(part).size();
        }
    }

    private StandInHost() {
    }

    /**
     * Creates config/ first, because a fresh temporary game folder has none, then replaces
     * upscaled.json with the text exactly as given, valid or not.
     */
    static void writeConfig(Path gameDir, String json) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/upscaled.json"), json);
    }

    /**
     * Throws if the file is absent; tests that expect no file check with Files.exists instead.
     */
    static String config(Path gameDir) throws IOException {
        return Files.readString(gameDir.resolve("config/upscaled.json"));
    }

    /** A library path holding neither bridge, so both must be reported missing. */
    static String noBridges(Path gameDir) throws IOException {
        // createDirectories returns the folder's path, which becomes the whole java.library.path
        // value passed to the host as an option.
        return "-Djava.library.path=" + Files.createDirectories(gameDir.resolve("empty"));
    }

    private static List<String> start(String loader, Path gameDir, List<String> options) {
        // stubs/run receives the loader name, then --gameDir with its folder, then any extra
        // options such as -D properties or --sodium.
        List<String> command = new ArrayList<>(List.of(ROOT.resolve("stubs/run").toString(), loader, "--gameDir", gameDir.toString()));
        command.addAll(options);
        return command;
    }

    /** Starts stubs/run and feeds it the commands; fails unless it exits 0 after quit. */
    static Output run(String loader, Path gameDir, List<String> options, String... commands) throws Exception {
        return feed(start(loader, gameDir, options), commands);
    }

    static Output feed(List<String> command, String... commands) throws Exception {
        // stderr is merged into stdout so log lines and command answers arrive in one stream, in
        // the order written.
        Process process = new ProcessBuilder(command).directory(ROOT.toFile()).redirectErrorStream(true).start();
        // All commands are written at once, one per line, with quit appended so the host ends by
        // itself.
        process.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin before reading means the host reaches end of input after quit and never
        // waits for more.
        process.getOutputStream().close();
        // Reads to end of stream before waiting, so a host with a full output pipe cannot block
        // while the test waits for it to exit.
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(90, TimeUnit.SECONDS));
        // A non-zero exit fails with the whole output as the message.
        assertEquals(0, process.exitValue(), text);
        return new Output(text);
    }

    /** A host kept open for commands that must interleave with something else (a key press). */
    static final class Session implements AutoCloseable {
        private final Process process;
        private final PrintWriter in;
        private final BufferedReader out;

        Session(String loader, Path gameDir) throws IOException {
            process = new ProcessBuilder(start(loader, gameDir, List.of())).redirectErrorStream(true).start();
            in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        /** Sends the command, then renders frames, and returns what came back up to the frames' answer. */
        Output send(String command, int frames) throws IOException {
            // An empty command still goes out as a blank line; the frames command after it is what
            // send waits for.
            in.println(command);
            in.println("frames " + frames);
            StringBuilder text = new StringBuilder();
            for (String line; (line = out.readLine()) != null; ) {
                // The host's answer to the frames command ends the read and is left out, while
                // every earlier line since the last send, log lines included, is returned.
                if (line.equals("rendered " + frames + " frames")) return new Output(text.toString());
                text.append(line).append('\n');
            }
            // End of stream before that answer means the host has already exited.
            throw new IllegalStateException("host ended: " + text);
        }

        @Override
        public void close() throws Exception {
            // Sends quit, drains the remaining output so the host is not blocked writing it, then
            // waits up to 30 seconds; the exit code is not checked here.
            in.println("quit");
            out.transferTo(java.io.Writer.nullWriter());
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        }
    }
}

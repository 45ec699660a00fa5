package art.arcane.pepsied;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.HostConsole;

/**
 * Starts the mod through the stand-in host, as the start command does, in a game directory of its
 * own, and plays typed lines, returning what they printed. Each test class runs in a JVM of its
 * own, so one session per class.
 */
public final class HostSession {
    public final Path gameDir;
    private final HostConsole host;
    private final String startOutput;

    public HostSession() throws IOException {
        gameDir = Files.createTempDirectory("retrace-test");
        System.setProperty("retrace.gameDir", gameDir.toString());
        // Created after the property is set: Minecraft.gameDirectory is read once, when the host
        // first touches Minecraft.
        host = new HostConsole();
        startOutput = capture(() -> {
            try {
                host.start();
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    public String startOutput() {
        return startOutput;
    }

    public String run(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                host.handle(line);
            }
        });
    }

    private static String capture(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}

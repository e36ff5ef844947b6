package dev.lorvilor;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Boots the host example in this JVM (one per test class: surefire forks each class) and runs
 * input lines through it, returning what they printed.
 */
public final class HostRun {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    public static Host host;

    private HostRun() {}

    /** Boots in a fresh target/run/NAME with the given optional mods (null: all of them). */
    public static Host boot(String name, String mods) {
        return boot(fresh(name), mods);
    }

    /** An empty game dir target/run/NAME, to put files in before boot(dir, mods). */
    public static Path fresh(String name) {
        Path dir = Path.of("target", "run", name);
        deleteTree(dir);
        return dir;
    }

    /** Boots in the given game dir as it is. */
    public static Host boot(Path dir, String mods) {
        System.setProperty("lorvilor.host.gamedir", dir.toString());
        if (mods != null) System.setProperty("lorvilor.host.mods", mods);
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                OUT.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                OUT.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        host = new Host();
        return host;
    }

    /** Runs the lines and returns what they printed. */
    public static String run(String... lines) {
        OUT.reset();
        for (String line : lines) host.run(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** What was printed since the last run (boot output, for one). */
    public static String printed() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** The entity id that the last "(id N)" of the output names (the host and /summon print them). */
    public static int id(String out) {
        Matcher m = Pattern.compile("\\(id (\\d+)\\)").matcher(out);
        int id = -1;
        while (m.find()) id = Integer.parseInt(m.group(1));
        if (id < 0) throw new AssertionError("no entity id in: " + out);
        return id;
    }

    public static Path file(String relative) {
        return Host.gameDir().resolve(relative);
    }

    public static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

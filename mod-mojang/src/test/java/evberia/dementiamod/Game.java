/*
 * Plays a script of text actions through a host class loaded in a fresh class loader, and keeps
 * the run's exit code, output, log and directory for tests to inspect. play optionally writes the
 * config and picks standin.intermediary.Main or standin.mojang.Main from the variant. It then
 * reflectively calls that class's static run with the loader, version, the mod's classes, the
 * script and the directory. System.err and the context class loader are swapped only for that
 * call.
 */
package evberia.dementiamod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: plays a script as ./run does, for a variant such as "neoforge 26.1", in a fresh
 * class loader so every game starts the mod anew.
 */
public final class Game {
    /**
     * What the host's run returned; the tests expect 0 for a normal run and 1 when no variant fits
     * the version.
     */
    public final int exit;
    /**
     * Everything the host printed to its output stream; after relies on each script action being
     * echoed here as "> " plus the action.
     */
    public final String out;
    public final String log;
    public final Path directory;

    private Game(int exit, String out, String log, Path directory) {
        this.exit = exit;
        this.out = out;
        this.log = log;
        this.directory = directory;
    }

    /**
     * Every chance at 0 except the named one at 1.
     */
    public static String only(String chance) {
        StringBuilder json = new StringBuilder("{");
        for (String key : List.of("minedBlockRestoreChance", "placedBlockUndoChance", "inventoryStackMoveChance", "containerItemReturnChance",
                "advancementForgetChance", "randomBlockSelfMineChance", "killedMobRespawnBehindChance")) {
            // For only("placedBlockUndoChance") this writes 1.0 for that key and 0.0 for the other
            // six; a name matching no key, such as "none", leaves all seven at 0.0.
            json.append('"').append(key).append("\": ").append(key.equals(chance) ? "1.0" : "0.0").append(", ");
        }
        return json.append("\"everyoneAffectedByDefault\": true}").toString();
    }

    /**
     * Every game starts from the same seed, so a run repeats exactly.
     */
    public static Game play(String variant, String config, String... script) throws Exception {
        return play(Files.createTempDirectory("game"), variant, config, script);
    }

    public static Game play(Path directory, String variant, String config, String... script) throws Exception {
        if (config != null) {
            Files.createDirectories(directory.resolve("config"));
            Files.writeString(directory.resolve("config/minecraftdementia.json"), config);
        }
        String[] loaderAndVersion = variant.split(" ");
        // "fabric 1.21.4" picks intermediary, while "neoforge 1.21.1" and "fabric 26.1" pick
        // mojang.
        String flavour = variant.startsWith("fabric 1.21.") ? "intermediary" : "mojang";
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Path.of(entry).toUri().toURL());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // With the platform loader as parent, classes on the test class path are loaded again by
        // this loader for each game rather than reused from the application loader.
        try (URLClassLoader host = new URLClassLoader(classPath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Method run = host.loadClass("standin." + flavour + ".Main").getMethod("run",
                    String.class, String.class, Path.class, Reader.class, Path.class, PrintStream.class, PrintStream.class);
            PrintStream logStream = new PrintStream(log, true, StandardCharsets.UTF_8);
            // Restored in finally even when run throws, so later tests write to the real standard
            // error again.
            System.setErr(logStream);
            Thread.currentThread().setContextClassLoader(host);
            // The variant needs a space between loader and version or loaderAndVersion[1] throws;
            // "seed 1" becomes the script's first line, and target/classes is resolved against the
            // working directory.
            int exit = (int) run.invoke(null, loaderAndVersion[0], loaderAndVersion[1], Path.of("target/classes").toAbsolutePath(),
                    new StringReader("seed 1\n" + String.join("\n", script)), directory, new PrintStream(out, true, StandardCharsets.UTF_8), logStream);
            return new Game(exit, out.toString(StandardCharsets.UTF_8), log.toString(StandardCharsets.UTF_8), directory);
        } finally {
            System.setErr(err);
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    public String file(String path) throws IOException {
        return Files.readString(directory.resolve(path));
    }

    public boolean shows(String line) {
        return out.lines().anyMatch(line::equals);
    }

    /**
     * The output lines after the n-th (from 1) echo of the action, up to the next action.
     */
    public List<String> after(String action, int n) {
        List<String> lines = new ArrayList<>();
        int seen = 0;
        // For "> break Alex 0 64 3", "> show block 0 64 3", "block 0 64 3: air", "> tick",
        // after("show block 0 64 3", 1) collects the air line and stops at "> tick"; fewer than n
        // echoes give an empty list.
        for (String line : out.lines().toList()) {
            if (line.startsWith("> ")) {
                if (seen == n) {
                    break;
                }
                if (line.equals("> " + action)) {
                    seen++;
                }
            } else if (seen == n) {
                lines.add(line);
            }
        }
        return lines;
    }

    public List<String> after(String action) {
        return after(action, 1);
    }
}

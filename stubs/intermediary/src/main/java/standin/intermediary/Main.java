// Stand-in host: the start of the intermediary-named stand-in (./run for Fabric on Minecraft 1.21.x): LOADER VERSION
// MODJAR [SCRIPT], run in the current directory as the game directory.
package standin.intermediary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.host.Host;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: LOADER VERSION MODJAR [SCRIPT]");
            System.exit(2);
        }
        Reader script = args.length > 3
                ? Files.newBufferedReader(Path.of(args[3]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        System.exit(run(args[0], args[1], Path.of(args[2]), script, Path.of("").toAbsolutePath(), System.out, System.err));
    }

    /**
     * Returns the exit status. Only Fabric runs on intermediary names.
     */
    public static int run(String loaderName, String version, Path modLocation, Reader script, Path gameDirectory, PrintStream out, PrintStream err)
            throws Exception {
        if (!loaderName.equals("fabric")) {
            err.println("error: loader " + loaderName + " is not available on intermediary names");
            return 2;
        }
        Host host = new Host(new IntermediaryFlavour(), gameDirectory, out, err);
        Network.connect(host);
        try (URLClassLoader mods = new URLClassLoader(new URL[] {modLocation.toUri().toURL()}, Main.class.getClassLoader())) {
            return host.run(new FabricHost(host, version), mods, modLocation, new BufferedReader(script));
        }
    }
}

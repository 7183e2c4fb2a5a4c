// Stand-in host: the start. It loads the mod through the loader, starts the integrated server with a client present,
// then runs the action script line by line (STANDIN.md, "The start"), echoing each line and what it did.
package standin.host;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.world.BlockKind;
import standin.world.BlockVariant;
import standin.world.Body;
import standin.world.Client;
import standin.world.Dice;
import standin.world.Flavour;
import standin.world.Goal;
import standin.world.ItemKind;
import standin.world.Lang;
import standin.world.Menu;
import standin.world.Page;
import standin.world.Persona;
import standin.world.Registry;
import standin.world.Server;
import standin.world.Slots;
import standin.world.Stack;
import standin.world.Terrain;
import standin.world.Widget;

public final class Host {
    private static final int CONSOLE_PERMISSION = 4;

    private final Flavour flavour;
    private final Path gameDirectory;
    private final PrintStream out;
    private final PrintStream err;
    private final Map<String, Persona> personas = new HashMap<>();
    private Loader loader;
    private Terrain terrain;
    private Server server;
    private Client client;

    public Host(Flavour flavour, Path gameDirectory, PrintStream out, PrintStream err) {
        this.flavour = flavour;
        this.gameDirectory = gameDirectory;
        this.out = out;
        this.err = err;
        Registry.bootstrap(flavour);
    }

    public Server server() {
        return server;
    }

    public Client client() {
        return client;
    }

    public Path gameDirectory() {
        return gameDirectory;
    }

    /**
     * Returns the exit status: 1 when the mod could not be loaded, else 0.
     */
    public int run(Loader loader, ClassLoader mods, Path modLocation, BufferedReader script) throws IOException {
        this.loader = loader;
        try (InputStream lang = mods.getResourceAsStream("assets/minecraftdementia/lang/en_us.json")) {
            if (lang != null) {
                Lang.load(lang);
            }
        }
        client = flavour.client();
        try {
            loader.load(mods, modLocation);
        } catch (Exception exception) {
            Throwable shown = exception;
            while (shown.getMessage() == null && shown.getCause() != null) {
                shown = shown.getCause();
            }
            err.println("error: " + shown.getMessage());
            return 1;
        }
        terrain = flavour.terrain();
        startServer();
        String line;
        while ((line = script.readLine()) != null) {
            String action = line.contains("#") ? line.substring(0, line.indexOf('#')).trim() : line.trim();
            if (action.isEmpty()) {
                continue;
            }
            out.println("> " + action);
            try {
                perform(action);
            } catch (RuntimeException exception) {
                out.println("error: " + exception.getMessage());
            }
        }
        if (server != null) {
            stopServer();
        }
        return 0;
    }

    private void startServer() {
        server = flavour.server(terrain);
        loader.serverStarted(server);
    }

    private void stopServer() {
        for (Body player : server.online()) {
            player.persona().remember(new double[] {player.x(), player.y(), player.z(), player.yaw(), player.pitch()});
        }
        client.show(null);
        client.connect(null);
        Server stopped = server;
        server = null;
        loader.stopped(stopped);
    }

    private void perform(String action) throws IOException {
        String[] words = action.split("\\s+");
        String verb = words[0];
        if (server == null && !List.of("show", "restart").contains(verb)) {
            throw new IllegalStateException("the server is stopped");
        }
        switch (verb) {
            case "join" -> join(words[1]);
            case "op" -> {
                persona(words[1]).setPermission(CONSOLE_PERMISSION);
                out.println("Made " + words[1] + " a server operator");
            }
            case "command" -> command(words[1], rest(action, 2));
            case "tp" -> {
                Body player = online(words[1]);
                float yaw = words.length > 5 ? Float.parseFloat(words[5]) : player.yaw();
                float pitch = words.length > 6 ? Float.parseFloat(words[6]) : player.pitch();
                player.place(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), yaw, pitch);
                out.println(words[1] + " is at " + where(player) + " facing " + number(yaw) + " " + number(pitch));
            }
            case "give" -> {
                Stack stack = Registry.stack(words[3], Integer.parseInt(words[4]));
                persona(words[1]).inventory().put(Integer.parseInt(words[2]), stack);
                out.println("Gave " + words[1] + " " + stack + " in slot " + words[2]);
            }
            case "select" -> {
                int slot = Integer.parseInt(words[2]);
                if (slot < 0 || slot >= Persona.HOTBAR_SIZE) {
                    throw new IllegalArgumentException("not a hotbar slot: " + slot);
                }
                persona(words[1]).select(slot);
                out.println(words[1] + " holds slot " + slot);
            }
            case "setblock" -> {
                int[] pos = position(words, 1);
                terrain.set(pos[0], pos[1], pos[2], Registry.block(words[4]).variant());
                out.println("block " + cell(pos) + " set to " + words[4]);
            }
            case "break" -> breakBlock(online(words[1]), position(words, 2));
            case "place" -> place(online(words[1]), position(words, 2), words[5]);
            case "open" -> open(online(words[1]), position(words, 2));
            case "store" -> store(online(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            case "close" -> {
                Body player = online(words[1]);
                player.openMenu(null);
                if (player == client.player()) {
                    client.show(null);
                }
                out.println(words[1] + " closed the container");
            }
            case "screen" -> {
                if (client.player() == null) {
                    throw new IllegalStateException("the client is not connected");
                }
                client.show(words[1].equals("inventory") ? flavour.containerScreen("container.inventory", null) : null);
                out.println(words[1].equals("inventory") ? "inventory screen open" : "no screen open");
            }
            case "kill" -> kill(online(words[1]), words[2]);
            case "grant" -> {
                persona(words[1]).grant(Registry.goal(words[2]));
                out.println("Granted " + words[2] + " to " + words[1]);
            }
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "seed" -> {
                Dice.reseed(Long.parseLong(words[1]));
                out.println("random sources seeded with " + words[1]);
            }
            case "config" -> {
                client.show(loader.configScreen());
                out.println("opened " + client.page().heading());
            }
            case "click" -> {
                String text = rest(action, 1);
                for (Widget widget : page().widgets()) {
                    if (!widget.isSlider() && widget.label().startsWith(text)) {
                        out.println("pressed " + widget.label());
                        widget.press();
                        return;
                    }
                }
                throw new IllegalArgumentException("no button " + text);
            }
            case "slide" -> {
                List<Widget> sliders = new ArrayList<>();
                for (Widget widget : page().widgets()) {
                    if (widget.isSlider()) {
                        sliders.add(widget);
                    }
                }
                Widget slider = sliders.get(Integer.parseInt(words[1]) - 1);
                slider.slide(Double.parseDouble(words[2]));
                out.println("slider: " + slider.label());
            }
            case "show" -> show(words, rest(action, 2));
            case "restart" -> {
                if (server != null) {
                    stopServer();
                }
                startServer();
                out.println("server restarted");
            }
            case "stop" -> {
                stopServer();
                out.println("server stopped");
            }
            default -> throw new IllegalArgumentException("unknown action " + verb);
        }
    }

    private void join(String name) {
        if (server.online(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        Persona persona = persona(name);
        Body player = flavour.player(terrain, persona);
        double[] position = persona.position();
        player.place(position[0], position[1], position[2], (float) position[3], (float) position[4]);
        server.online().add(player);
        if (client.player() == null) {
            client.connect(player);
        }
        out.println(name + " joined the game");
        loader.joined(player);
    }

    private void command(String sender, String text) {
        Body player = sender.equals("console") ? null : online(sender);
        int permission = player == null ? CONSOLE_PERMISSION : player.persona().permission();
        try {
            server.commands().execute(text, flavour.source(server, player, permission, message -> out.println("feedback: " + message)));
        } catch (CommandSyntaxException exception) {
            out.println("error: " + exception.getMessage());
        }
    }

    private void breakBlock(Body player, int[] pos) {
        BlockVariant state = terrain.at(pos[0], pos[1], pos[2]);
        BlockKind block = state.kind();
        // Only air and a negative hardness stop a break here; unlike Minecraft, no tool is checked
        // and no break time passes, so any other block breaks at once and still yields its item,
        // even where Minecraft would drop nothing without the right tool.
        if (state.empty() || block.hardness() < 0) {
            out.println(block.id() + " at " + cell(pos) + " cannot be broken");
            return;
        }
        if (!loader.breaking(player, pos[0], pos[1], pos[2], state)) {
            out.println("breaking " + block.id() + " at " + cell(pos) + " was cancelled");
            return;
        }
        // Nothing here spills a chest's or barrel's contents, unlike Minecraft, which drops them
        // when the block breaks; the slots are only handed to the broken event.
        Slots blockEntity = terrain.blockEntity(pos[0], pos[1], pos[2]);
        BlockVariant air = Registry.block("air").variant();
        int[] other = otherPart(pos, state);
        if (other != null) {
            terrain.set(other[0], other[1], other[2], air);
        }
        terrain.set(pos[0], pos[1], pos[2], air);
        // The drop is picked up at once: it goes into the inventory as the game's pickup does.
        player.persona().inventory().receive(Registry.flavour().stack(block.item(), 1), 0, 36);
        out.println(player.persona().name() + " broke " + block.id() + " at " + cell(pos));
        loader.broken(player, pos[0], pos[1], pos[2], state, blockEntity);
    }

    /**
     * The position of the other half of a door or bed, or null.
     */
    private int[] otherPart(int[] pos, BlockVariant state) {
        if (state.kind().part() == null) {
            return null;
        }
        if (state.kind().part() == Registry.DOUBLE_BLOCK_HALF) {
            return new int[] {pos[0], pos[1] + (state.partValue().equals("lower") ? 1 : -1), pos[2]};
        }
        for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            BlockVariant neighbour = terrain.at(pos[0] + side[0], pos[1], pos[2] + side[1]);
            if (neighbour.kind() == state.kind() && !neighbour.partValue().equals(state.partValue())) {
                return new int[] {pos[0] + side[0], pos[1], pos[2] + side[1]};
            }
        }
        return null;
    }

    private void place(Body player, int[] clicked, String face) {
        int[] offset = face(face);
        int[] facing = {clicked[0] + offset[0], clicked[1] + offset[1], clicked[2] + offset[2]};
        if (!loader.using(player, clicked, facing)) {
            out.println("using the item on " + cell(clicked) + " was cancelled");
            return;
        }
        Stack held = player.persona().held();
        BlockKind block = held.kind().placedBlock();
        // Only an air cell is filled in place; unlike Minecraft, a replaceable block such as tall
        // grass is not replaced, so the block goes into the facing cell instead.
        int[] pos = terrain.at(clicked[0], clicked[1], clicked[2]).empty() ? clicked : facing;
        int[] second = null;
        if (block != null && block.part() == Registry.DOUBLE_BLOCK_HALF) {
            second = new int[] {pos[0], pos[1] + 1, pos[2]};
        } else if (block != null && block.part() == Registry.BED_PART) {
            double[] look = player.look();
            second = Math.abs(look[0]) > Math.abs(look[2])
                    ? new int[] {pos[0] + (int) Math.signum(look[0]), pos[1], pos[2]}
                    : new int[] {pos[0], pos[1], pos[2] + (int) Math.signum(look[2])};
        }
        // Both cells need only be loaded and air; unlike Minecraft, a door needs no sturdy block
        // below it, and a body standing in the cell does not stop the placement.
        if (block == null || !fits(pos) || second != null && !fits(second)) {
            out.println("nothing was placed at " + cell(pos));
            return;
        }
        terrain.set(pos[0], pos[1], pos[2], block.variant());
        if (second != null) {
            terrain.set(second[0], second[1], second[2], block.variant(block.part().values().get(1)));
        }
        // The held stack shrinks by one on every placement; no game mode is modelled, unlike
        // Minecraft, where creative mode keeps the stack.
        held.setAmount(held.amount() - 1);
        out.println(player.persona().name() + " placed " + block.id() + " at " + cell(pos));
    }

    private boolean fits(int[] pos) {
        return terrain.loaded(pos[0], pos[1], pos[2]) && terrain.at(pos[0], pos[1], pos[2]).empty();
    }

    private void open(Body player, int[] pos) {
        Slots container = terrain.blockEntity(pos[0], pos[1], pos[2]);
        if (container == null) {
            throw new IllegalArgumentException("no chest or barrel at " + cell(pos));
        }
        player.openMenu(flavour.chestMenu(container));
        String block = terrain.at(pos[0], pos[1], pos[2]).kind().id();
        if (player == client.player()) {
            client.show(flavour.containerScreen("container." + block, container));
        }
        out.println(player.persona().name() + " opened the " + block + " at " + cell(pos));
    }

    private void store(Body player, int slot, int count) {
        Menu menu = player.menu();
        if (menu == player.ownMenu()) {
            throw new IllegalStateException(player.persona().name() + " has no container open");
        }
        Stack stack = player.persona().inventory().at(slot);
        Stack moving = stack.duplicate(Math.min(count, stack.amount()));
        int wanted = moving.amount();
        menu.container().receive(moving, 0, menu.container().size());
        int stored = wanted - moving.amount();
        String item = stack.kind().id();
        stack.setAmount(stack.amount() - stored);
        out.println(player.persona().name() + " stored " + stored + " " + item);
    }

    private void kill(Body player, String type) {
        if (!List.of("zombie", "cow").contains(type)) {
            throw new IllegalArgumentException("unknown mob " + type);
        }
        double[] look = player.look();
        double length = Math.sqrt(look[0] * look[0] + look[2] * look[2]);
        double dx = length < 1.0E-4 ? 0.0 : look[0] / length;
        double dz = length < 1.0E-4 ? 1.0 : look[2] / length;
        // The mob dies on the spot without taking damage; unlike Minecraft, no health, loot or
        // experience comes of the kill, and only the two death events fire around its removal.
        Body mob = flavour.mob(type, terrain);
        mob.place(player.x() + dx * 2.0, player.y(), player.z() + dz * 2.0, player.yaw() + 180.0F, 0.0F);
        terrain.bodies().add(mob);
        if (!loader.dying(mob, player)) {
            out.println("the " + type + " at " + where(mob) + " did not die");
            return;
        }
        terrain.bodies().remove(mob);
        out.println(player.persona().name() + " killed the " + type + " at " + where(mob));
        loader.died(mob, player);
    }

    private void tick(int count) {
        // Within a tick, the start and end events of the server and then of the client fire back
        // to back; unlike Minecraft, no world, block or entity updates run between a start and its
        // end, only the queued server tasks before them.
        for (int tick = 0; tick < count && server != null; tick++) {
            server.runTasks();
            loader.serverTick(false);
            loader.serverTick(true);
            loader.clientTick(false);
            loader.clientTick(true);
        }
    }

    private void show(String[] words, String rest) throws IOException {
        switch (words[1]) {
            case "block" -> {
                int[] pos = position(words, 2);
                out.println("block " + cell(pos) + ": " + terrain.at(pos[0], pos[1], pos[2]).kind().id());
            }
            case "inventory" -> showSlots(persona(words[2]).inventory());
            case "container" -> {
                int[] pos = position(words, 2);
                Slots container = terrain.blockEntity(pos[0], pos[1], pos[2]);
                if (container == null) {
                    throw new IllegalArgumentException("no chest or barrel at " + cell(pos));
                }
                showSlots(container);
            }
            case "entities" -> {
                for (Body body : terrain.bodies()) {
                    out.println(body.type() + " at " + where(body));
                }
            }
            case "advancements" -> {
                Persona persona = persona(words[2]);
                for (Goal goal : Registry.goals()) {
                    out.println(goal.id() + (persona.done(goal) ? " done" : " not done"));
                }
            }
            case "screen" -> {
                Page page = client.page();
                if (page == null) {
                    out.println("no screen");
                    return;
                }
                out.println(page.heading());
                for (Widget widget : page.widgets()) {
                    out.println((widget.isSlider() ? "slider: " : "button: ") + widget.label());
                }
            }
            case "file" -> {
                Path file = gameDirectory.resolve(rest);
                if (!Files.exists(file)) {
                    throw new IllegalArgumentException("no file " + rest);
                }
                out.println(Files.readString(file, StandardCharsets.UTF_8));
            }
            default -> throw new IllegalArgumentException("cannot show " + words[1]);
        }
    }

    private void showSlots(Slots slots) {
        for (int slot = 0; slot < slots.size(); slot++) {
            if (!slots.at(slot).blank()) {
                out.println("slot " + slot + ": " + slots.at(slot));
            }
        }
    }

    private Page page() {
        if (client.page() == null) {
            throw new IllegalStateException("no screen is open");
        }
        return client.page();
    }

    private Persona persona(String name) {
        return personas.computeIfAbsent(name, ignored -> new Persona(name, flavour.inventory()));
    }

    private Body online(String name) {
        Body player = server.online(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static String rest(String action, int skippedWords) {
        String rest = action;
        for (int word = 0; word < skippedWords; word++) {
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1).trim();
        }
        return rest;
    }

    private static int[] position(String[] words, int first) {
        return new int[] {Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2])};
    }

    private static int[] face(String face) {
        return switch (face) {
            case "up" -> new int[] {0, 1, 0};
            case "down" -> new int[] {0, -1, 0};
            case "north" -> new int[] {0, 0, -1};
            case "south" -> new int[] {0, 0, 1};
            case "east" -> new int[] {1, 0, 0};
            case "west" -> new int[] {-1, 0, 0};
            default -> throw new IllegalArgumentException("unknown face " + face);
        };
    }

    private static String cell(int[] pos) {
        return pos[0] + " " + pos[1] + " " + pos[2];
    }

    private static String where(Body body) {
        return number(body.x()) + " " + number(body.y()) + " " + number(body.z());
    }

    /**
     * Two decimals at most, with trailing zeros dropped: 65.0 is "65", -2.5 is "-2.5".
     */
    private static String number(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text.equals("-0") ? "0" : text;
    }
}

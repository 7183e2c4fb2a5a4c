// Stand-in host: what the Minecraft stand-ins' command sources share: the server, the player or console, the
// operator level and where feedback goes; it also resolves player selectors.
package standin.world;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Source {
    private final Server server;
    private final Body player;
    private final int permission;
    private final Consumer<String> feedback;

    protected Source(Server server, Body player, int permission, Consumer<String> feedback) {
        this.server = server;
        this.player = player;
        this.permission = permission;
        this.feedback = feedback;
    }

    public final Server server() {
        return server;
    }

    public final Body player() {
        return player;
    }

    public final boolean permits(int level) {
        return permission >= level;
    }

    public final void tell(String message) {
        feedback.accept(message);
    }

    /**
     * "@a" is every player online, "@s" and "@p" the sending player, anything else a name.
     */
    public final List<Body> select(String selector) throws CommandSyntaxException {
        List<Body> selected = new ArrayList<>();
        switch (selector) {
            case "@a" -> selected.addAll(server.online());
            case "@s", "@p" -> {
                if (player != null) {
                    selected.add(player);
                }
            }
            default -> {
                Body named = server.online(selector);
                if (named != null) {
                    selected.add(named);
                }
            }
        }
        if (selected.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return selected;
    }
}

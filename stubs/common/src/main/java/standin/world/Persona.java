// Stand-in host: what the world keeps of a player between sessions: name, offline UUID, inventory with the selected
// hotbar slot, operator level, advancement progress and where they were.
package standin.world;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Persona {
    public static final int INVENTORY_SIZE = 41;
    public static final int HOTBAR_SIZE = 9;
    public static final int OFFHAND_SLOT = 40;

    private final String name;
    private final UUID uuid;
    private final Slots inventory;
    private final Map<Goal, Set<String>> progress = new HashMap<>();
    private int selected;
    private int permission;
    private double[] position = {0.5, 65.0, 0.5, 0.0, 0.0};

    public Persona(String name, Slots inventory) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = inventory;
    }

    public String name() {
        return name;
    }

    public UUID uuid() {
        return uuid;
    }

    public Slots inventory() {
        return inventory;
    }

    public int selected() {
        return selected;
    }

    public void select(int slot) {
        selected = slot;
    }

    public Stack held() {
        return inventory.at(selected);
    }

    public int permission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public double[] position() {
        return position;
    }

    public void remember(double[] position) {
        this.position = position;
    }

    /**
     * The completed criteria of an advancement, in the order they were completed; live.
     */
    public Set<String> completed(Goal goal) {
        return progress.computeIfAbsent(goal, ignored -> new LinkedHashSet<>());
    }

    public void grant(Goal goal) {
        completed(goal).addAll(goal.criteria().keySet());
    }

    public void revoke(Goal goal, String criterion) {
        completed(goal).remove(criterion);
    }

    /**
     * Done once every criterion is completed.
     */
    public boolean done(Goal goal) {
        return completed(goal).containsAll(goal.criteria().keySet());
    }
}

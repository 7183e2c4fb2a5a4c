// Stand-in host: what the Minecraft stand-ins' menus share: the container they show, or null for the player's own
// inventory menu.
package standin.world;

public class Menu {
    private final Slots container;

    protected Menu(Slots container) {
        this.container = container;
    }

    public final Slots container() {
        return container;
    }
}

// Stand-in host: what the Minecraft stand-ins' clients share: the client's player while connected and the one
// current screen, opened at 320x240.
package standin.world;

public abstract class Client {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;

    private Body player;
    private Page page;

    public final Body player() {
        return player;
    }

    public final void connect(Body player) {
        this.player = player;
        connected(player);
    }

    public final Page page() {
        return page;
    }

    /**
     * Sets the current screen (null for none) and initialises it at the window size.
     */
    public final void show(Page shown) {
        page = shown;
        shown(shown);
        if (shown != null) {
            shown.open(WIDTH, HEIGHT);
        }
    }

    /**
     * Lets a flavour keep its own player and connection fields in step; null is a disconnect.
     */
    protected abstract void connected(Body player);

    /**
     * Lets a flavour keep its own screen field in step.
     */
    protected abstract void shown(Page page);
}

// Stand-in host: what the Minecraft stand-ins' entities share: type, level, position and look, size, random source,
// and for players their persona and open menu.
package standin.world;

import java.util.UUID;

public class Body {
    private final String type;
    private final Persona persona;
    private final UUID uuid;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final Dice dice = new Dice();
    private Terrain terrain;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private Menu ownMenu;
    private Menu menu;

    protected Body(String type, Terrain terrain, Persona persona) {
        this.type = type;
        this.terrain = terrain;
        this.persona = persona;
        this.uuid = persona != null ? persona.uuid() : UUID.randomUUID();
        switch (type) {
            case "player" -> {
                width = 0.6F;
                height = 1.8F;
                eyeHeight = 1.62F;
            }
            case "item" -> {
                width = 0.25F;
                height = 0.25F;
                eyeHeight = 0.2F;
            }
            case "cow" -> {
                width = 0.9F;
                height = 1.4F;
                eyeHeight = 1.3F;
            }
            // Any type other than player, item and cow gets a zombie's size and eye height here,
            // unlike Minecraft, where each entity type has its own dimensions.
            default -> {
                width = 0.6F;
                height = 1.95F;
                eyeHeight = 1.74F;
            }
        }
    }

    public final String type() {
        return type;
    }

    public final Persona persona() {
        return persona;
    }

    public final UUID uuid() {
        return uuid;
    }

    public final Terrain terrain() {
        return terrain;
    }

    public final Dice dice() {
        return dice;
    }

    public final double x() {
        return x;
    }

    public final double y() {
        return y;
    }

    public final double z() {
        return z;
    }

    public final float yaw() {
        return yaw;
    }

    public final float pitch() {
        return pitch;
    }

    public final double eyeY() {
        return y + eyeHeight;
    }

    public final void place(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * The unit view vector: yaw 0 looks along +Z, yaw 90 along -X, pitch 90 straight down.
     */
    public final double[] look() {
        double pitchRadians = Math.toRadians(pitch);
        double yawRadians = Math.toRadians(-yaw);
        double horizontal = Math.cos(pitchRadians);
        return new double[] {Math.sin(yawRadians) * horizontal, -Math.sin(pitchRadians), Math.cos(yawRadians) * horizontal};
    }

    /**
     * minX, minY, minZ, maxX, maxY, maxZ.
     */
    public final double[] box() {
        double half = width / 2.0;
        return new double[] {x - half, y, z - half, x + half, y + height, z + half};
    }

    public final int[] cell() {
        return new int[] {(int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)};
    }

    public final Menu menu() {
        return menu;
    }

    public final Menu ownMenu() {
        return ownMenu;
    }

    protected final void setOwnMenu(Menu ownMenu) {
        this.ownMenu = ownMenu;
        openMenu(null);
    }

    /**
     * Opens a container menu, or the player's own inventory menu for null.
     */
    public final void openMenu(Menu opened) {
        menu = opened == null ? ownMenu : opened;
        menuChanged(menu);
    }

    /**
     * Lets a flavour keep its own menu field in step.
     */
    protected void menuChanged(Menu current) {
    }
}

// Stand-in host: makes the objects of one naming scheme's Minecraft stand-in for the shared world model, so every
// object the mod sees is of the class it was compiled against.
package standin.world;

import java.util.function.Consumer;

public interface Flavour {
    ItemKind item(String id, int maxStack, BlockKind block);

    BlockKind block(String id, float hardness, boolean solid, String blockEntity, Part part);

    BlockVariant variant(BlockKind block, String part);

    Stack stack(ItemKind item, int count);

    Slots inventory();

    Slots blockEntity(BlockKind block);

    Menu chestMenu(Slots container);

    Terrain terrain();

    Server server(Terrain terrain);

    Body player(Terrain terrain, Persona persona);

    Body mob(String type, Terrain terrain);

    Source source(Server server, Body player, int permission, Consumer<String> feedback);

    Client client();

    /**
     * A container screen: the player's own inventory when container is null.
     */
    Page containerScreen(String title, Slots container);
}

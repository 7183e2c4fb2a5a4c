// Stand-in host: makes the intermediary-named stand-in's objects for the shared world model.
package standin.intermediary;

import java.util.function.Consumer;

import net.minecraft.class_1308;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3719;
import net.minecraft.class_465;
import net.minecraft.server.MinecraftServer;
import standin.world.BlockKind;
import standin.world.BlockVariant;
import standin.world.Body;
import standin.world.Client;
import standin.world.Flavour;
import standin.world.ItemKind;
import standin.world.Menu;
import standin.world.Page;
import standin.world.Part;
import standin.world.Persona;
import standin.world.Server;
import standin.world.Slots;
import standin.world.Source;
import standin.world.Stack;
import standin.world.Terrain;

final class IntermediaryFlavour implements Flavour {
    @Override
    public ItemKind item(String id, int maxStack, BlockKind block) {
        return block == null ? new class_1792(id, maxStack, null) : new class_1747(id, maxStack, (class_2248) block);
    }

    @Override
    public BlockKind block(String id, float hardness, boolean solid, String blockEntity, Part part) {
        return new class_2248(id, hardness, solid, blockEntity, part);
    }

    @Override
    public BlockVariant variant(BlockKind block, String part) {
        return new class_2680(block, part);
    }

    @Override
    public Stack stack(ItemKind item, int count) {
        return new class_1799(item, count);
    }

    @Override
    public Slots inventory() {
        return new class_1661();
    }

    @Override
    public Slots blockEntity(BlockKind block) {
        // Any block-entity id other than "chest" gives a barrel here, while Minecraft has its own
        // block entity type for each such block.
        return block.blockEntity().equals("chest") ? new class_2595() : new class_3719();
    }

    @Override
    public Menu chestMenu(Slots container) {
        return new class_1707(container);
    }

    @Override
    public Terrain terrain() {
        return new class_3218();
    }

    @Override
    public Server server(Terrain terrain) {
        return new MinecraftServer(terrain);
    }

    @Override
    public Body player(Terrain terrain, Persona persona) {
        return new class_3222(terrain, persona);
    }

    @Override
    public Body mob(String type, Terrain terrain) {
        return new class_1308(type, terrain);
    }

    @Override
    public Source source(Server server, Body player, int permission, Consumer<String> feedback) {
        return new class_2168((MinecraftServer) server, player, permission, feedback);
    }

    @Override
    public Client client() {
        return new class_310();
    }

    @Override
    public Page containerScreen(String title, Slots container) {
        // The container is not passed on, so the screen has only its title, whereas Minecraft's
        // HandledScreen is built over a screen handler that holds the slots.
        return new class_465(class_2561.method_43471(title));
    }
}

// Stand-in host: makes the Mojang-named stand-in's objects for the shared world model.
package standin.mojang;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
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

final class MojangFlavour implements Flavour {
    @Override
    public ItemKind item(String id, int maxStack, BlockKind block) {
        return block == null ? new Item(id, maxStack, null) : new BlockItem(id, maxStack, (Block) block);
    }

    @Override
    public BlockKind block(String id, float hardness, boolean solid, String blockEntity, Part part) {
        return new Block(id, hardness, solid, blockEntity, part);
    }

    @Override
    public BlockVariant variant(BlockKind block, String part) {
        return new BlockState(block, part);
    }

    @Override
    public Stack stack(ItemKind item, int count) {
        return new ItemStack(item, count);
    }

    @Override
    public Slots inventory() {
        return new Inventory();
    }

    @Override
    public Slots blockEntity(BlockKind block) {
        // In Minecraft each block creates its own block entity type, but here any name other than
        // chest gives a barrel.
        return block.blockEntity().equals("chest") ? new ChestBlockEntity() : new BarrelBlockEntity();
    }

    @Override
    public Menu chestMenu(Slots container) {
        return new ChestMenu(container);
    }

    @Override
    public Terrain terrain() {
        return new ServerLevel();
    }

    @Override
    public Server server(Terrain terrain) {
        return new MinecraftServer(terrain);
    }

    @Override
    public Body player(Terrain terrain, Persona persona) {
        return new ServerPlayer(terrain, persona);
    }

    @Override
    public Body mob(String type, Terrain terrain) {
        return new Mob(type, terrain);
    }

    @Override
    public Source source(Server server, Body player, int permission, Consumer<String> feedback) {
        return new CommandSourceStack((MinecraftServer) server, player, permission, feedback);
    }

    @Override
    public Client client() {
        return new Minecraft();
    }

    @Override
    public Page containerScreen(String title, Slots container) {
        return container == null ? new InventoryScreen() : new ContainerScreen(Component.translatable(title));
    }
}

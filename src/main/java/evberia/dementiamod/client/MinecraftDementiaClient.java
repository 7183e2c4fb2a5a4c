package evberia.dementiamod.client;

import evberia.dementiamod.InventoryScreenStatePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

@Mod(value = "minecraftdementia", dist = Dist.CLIENT)
public final class MinecraftDementiaClient {
    /**
     * Null means no state has been sent on this connection yet, so the next tick always sends one.
     */
    private Boolean inventoryScreenOpen;

    public MinecraftDementiaClient(ModContainer container) {
        NeoForge.EVENT_BUS.addListener(this::onClientTick);
        container.registerExtensionPoint(IConfigScreenFactory.class, (ignored, parent) -> new DementiaConfigScreen(parent));
    }

    private void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.getConnection() == null) {
            // Clearing here makes the first tick after a rejoin re-send the current state.
            inventoryScreenOpen = null;
            return;
        }

        // Any container screen counts, including the player inventory and chests.
        boolean open = client.screen instanceof AbstractContainerScreen<?>;
        // Only notify the server when the state changes
        if (inventoryScreenOpen != null && inventoryScreenOpen == open) {
            return;
        }

        inventoryScreenOpen = open;
        PacketDistributor.sendToServer(new InventoryScreenStatePayload(open));
    }
}

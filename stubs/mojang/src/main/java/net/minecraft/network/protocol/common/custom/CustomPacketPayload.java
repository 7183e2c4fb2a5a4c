// Stand-in for Minecraft's CustomPacketPayload (Mojang names): a mod's packet, known by its type's id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(String id) {
        public Type(Identifier id) {
            this(id.toString());
        }

        public Type(ResourceLocation id) {
            this(id.toString());
        }
    }
}

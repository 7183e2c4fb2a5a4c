// Stand-in for Minecraft's RegistryFriendlyByteBuf (Mojang names): a netty heap buffer packets are written to.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

public class RegistryFriendlyByteBuf extends UnpooledHeapByteBuf {
    public RegistryFriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 16, Integer.MAX_VALUE);
    }
}

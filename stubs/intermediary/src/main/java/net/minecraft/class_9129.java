// Stand-in for Minecraft's RegistryByteBuf (intermediary names): a netty heap buffer packets are written to.
package net.minecraft;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

public class class_9129 extends UnpooledHeapByteBuf {
    public class_9129() {
        super(UnpooledByteBufAllocator.DEFAULT, 16, Integer.MAX_VALUE);
    }
}

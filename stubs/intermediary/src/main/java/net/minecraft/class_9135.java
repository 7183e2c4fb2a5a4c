// Stand-in for Minecraft's PacketCodecs (intermediary names): a boolean as one byte.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public final class class_9135 {
    public static final class_9139<ByteBuf, Boolean> field_48547 = new class_9139<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    private class_9135() {
    }
}

// Stand-in for Fabric API's PayloadTypeRegistry: the codecs of the payloads a side may receive.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import standin.intermediary.Network;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>();

    private PayloadTypeRegistry() {
    }

    /**
     * Fabric API also offers playS2C and configuration registries; this stub offers only playC2S.
     */
    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> type, class_9139<? super B, T> codec) {
        @SuppressWarnings("unchecked")
        class_9139<? super class_9129, T> serverbound = (class_9139<? super class_9129, T>) codec;
        Network.register(type, serverbound);
    }
}

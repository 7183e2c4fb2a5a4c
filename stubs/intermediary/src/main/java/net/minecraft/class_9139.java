// Stand-in for Minecraft's PacketCodec (intermediary names): writes a value to a buffer and reads it back.
package net.minecraft;

import java.util.function.Function;

public interface class_9139<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /**
     * A codec of one field: the value is written as its field and rebuilt from it.
     */
    static <B, C, T1> class_9139<B, C> method_56434(class_9139<? super B, T1> codec, Function<C, T1> getter, Function<T1, C> factory) {
        return new class_9139<>() {
            @Override
            public C decode(B buffer) {
                return factory.apply(codec.decode(buffer));
            }

            @Override
            public void encode(B buffer, C value) {
                codec.encode(buffer, getter.apply(value));
            }
        };
    }
}

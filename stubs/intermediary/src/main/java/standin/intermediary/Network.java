// Stand-in host: the connection between the client and the integrated server. A payload is written with its
// registered codec, read back with it, and handled on the server at the start of the next tick.
package standin.intermediary;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import standin.host.Host;

public final class Network {
    private static final Map<class_2960, class_9139<? super class_9129, ?>> CODECS = new HashMap<>();
    private static final Map<class_2960, BiConsumer<class_8710, class_3222>> RECEIVERS = new HashMap<>();
    private static Host host;

    private Network() {
    }

    static void connect(Host startedHost) {
        host = startedHost;
    }

    public static <T extends class_8710> void register(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec) {
        CODECS.put(type.id(), codec);
    }

    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(class_8710.class_9154<T> type, BiConsumer<T, class_3222> receiver) {
        RECEIVERS.put(type.id(), (BiConsumer<class_8710, class_3222>) receiver);
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        // Client and server share these maps here, so canSend checks the local codec and receiver
        // registrations, where Fabric API checks the channels the server has announced.
        return host.client().player() != null && CODECS.containsKey(type.id()) && RECEIVERS.containsKey(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        if (!canSend(payload.method_56479())) {
            throw new IllegalStateException("Cannot send " + id + ": not connected, or the server has no receiver for it");
        }
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) CODECS.get(id);
        class_9129 buffer = new class_9129();
        codec.encode(buffer, payload);
        class_3222 sender = (class_3222) host.client().player();
        host.server().submit(() -> RECEIVERS.get(id).accept(codec.decode(buffer), sender));
    }
}

// Stand-in for Minecraft's ServerAdvancementLoader (intermediary names): every advancement the server knows.
package net.minecraft;

import java.util.Collection;

public class class_2989 {
    public Collection<class_8779> method_12893() {
        return class_8779.all();
    }
}

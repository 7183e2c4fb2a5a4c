// Stand-in for Minecraft's PermissionSet (intermediary names, 1.21.11): the permissions of a command source.
package net.minecraft;

import standin.world.Source;

public class class_12096 {
    private final Source source;

    class_12096(Source source) {
        this.source = source;
    }

    public boolean hasPermission(class_12087 permission) {
        return source.permits(permission.level());
    }
}

// Stand-in for Minecraft's PermissionSet (Mojang names, 26.x): the permissions of a command source.
package net.minecraft.server.permissions;

import standin.world.Source;

public class PermissionSet {
    private final Source source;

    public PermissionSet(Source source) {
        this.source = source;
    }

    public boolean hasPermission(Permission permission) {
        return source.permits(permission.level());
    }
}

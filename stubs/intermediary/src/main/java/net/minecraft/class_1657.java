// Stand-in for Minecraft's PlayerEntity (intermediary names): inventory and menus. Players of the stand-in are in
// survival.
package net.minecraft;

import standin.world.Menu;
import standin.world.Persona;
import standin.world.Terrain;

public abstract class class_1657 extends class_1309 {
    /**
     * The player's own inventory menu.
     */
    public final class_1703 field_7498 = new class_1703(null);
    /**
     * The open menu: field_7498 while nothing else is open.
     */
    public class_1703 field_7512;

    protected class_1657(Terrain world, Persona persona) {
        super("player", world, persona);
        setOwnMenu(field_7498);
    }

    @Override
    protected void menuChanged(Menu current) {
        field_7512 = (class_1703) current;
    }

    public class_1661 method_31548() {
        return (class_1661) persona().inventory();
    }

    public boolean method_7337() {
        return false;
    }

    /**
     * The 1.21.5 name of method_7337.
     */
    public boolean method_68878() {
        return method_7337();
    }

    /**
     * Throws the stack out in front of the player, where it lies as an item entity.
     */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        double[] look = look();
        class_1542 item = new class_1542(terrain(), stack);
        item.place(x() + look[0], eyeY() - 0.3, z() + look[2], 0.0F, 0.0F);
        terrain().bodies().add(item);
        return item;
    }
}

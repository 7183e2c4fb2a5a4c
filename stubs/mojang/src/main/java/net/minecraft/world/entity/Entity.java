// Stand-in for Minecraft's Entity (Mojang names): position, look, size and random source.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.world.Body;
import standin.world.Dice;
import standin.world.Persona;
import standin.world.Terrain;

public abstract class Entity extends Body {
    protected Entity(String type, Terrain level, Persona persona) {
        super(type, level, persona);
    }

    public UUID getUUID() {
        return uuid();
    }

    public Component getName() {
        // A literal persona name or raw type id, not Minecraft's translated or custom name.
        return Component.literal(persona() != null ? persona().name() : type());
    }

    public Dice getRandom() {
        return dice();
    }

    public Level level() {
        return (Level) terrain();
    }

    public EntityType<?> getType() {
        // Null for any type but zombie and cow, unlike Minecraft, where every entity has a type.
        return EntityType.byId(type());
    }

    public double getX() {
        return x();
    }

    public double getY() {
        return y();
    }

    public double getZ() {
        return z();
    }

    public float getYRot() {
        return yaw();
    }

    public Vec3 getLookAngle() {
        double[] look = look();
        return new Vec3(look[0], look[1], look[2]);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x(), eyeY(), z());
    }

    public AABB getBoundingBox() {
        double[] box = box();
        return new AABB(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    public BlockPos blockPosition() {
        int[] cell = cell();
        return new BlockPos(cell[0], cell[1], cell[2]);
    }

    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        place(x, y, z, yaw, pitch);
    }

    public void snapTo(double x, double y, double z, float yaw, float pitch) {
        place(x, y, z, yaw, pitch);
    }
}

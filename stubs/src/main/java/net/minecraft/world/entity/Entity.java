// Stand-in for the host game: something with a position and rotation in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    /** The rotation of the previous tick. */
    public float yRotO, xRotO;
    private boolean shiftKeyDown;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }

    /** The eyes of a standing player, 1.62 above the feet. */
    public Vec3 getEyePosition(float partialTick) { return new Vec3(x, y + 1.62, z); }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here, while the game uses it to interpolate the rotation.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    /** The horizontal direction the entity looks in. */
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    /** A 0.6 wide, 1.8 high box at the entity's feet. */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 point) { return distanceToSqr(point.x, point.y, point.z); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isSecondaryUseActive() { return shiftKeyDown; }

    public boolean isSpectator() { return false; }
    /**
     * Always false in this stub, while the game reads the entity's invisible flag.
     */
    public boolean isInvisible() { return false; }
    /** Nothing removes an entity here. */
    public boolean isRemoved() { return false; }
    /**
     * Always true in this stub, while the game reports a removed entity as not alive.
     */
    public boolean isAlive() { return true; }
}

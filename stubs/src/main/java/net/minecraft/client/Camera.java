// Stand-in for the host game: the camera, at the eyes of the entity it follows.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Entity entity;

    public Camera(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }

    public Vec3 getPosition() { return entity.getEyePosition(1F); }
}

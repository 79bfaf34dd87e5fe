// Stand-in for the host game: who a collision shape is asked for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() { }; }

    static CollisionContext of(Entity entity) { return new CollisionContext() { }; }
}

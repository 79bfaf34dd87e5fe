// Stand-in for the host game: the renderer for each entity; players get the player renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final PlayerRenderer players = new PlayerRenderer();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return entity instanceof AbstractClientPlayer ? (EntityRenderer<? super T>) (EntityRenderer<?>) players : null;
    }
}

// Stand-in for the host game: posted on the mod bus so mods name their renderers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Carries a renderer registration on the mod bus and passes each one at once to the dispatcher
 * given to the constructor.
 */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final BlockEntityRenderDispatcher blockEntities;

        public RegisterRenderers(BlockEntityRenderDispatcher blockEntities) { this.blockEntities = blockEntities; }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            blockEntities.register(type, provider);
        }
    }
}

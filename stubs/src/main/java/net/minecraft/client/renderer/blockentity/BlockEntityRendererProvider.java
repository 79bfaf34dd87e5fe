// Stand-in for the host game: makes a block entity renderer from the client's font and item renderer.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    final class Context {
        private final Minecraft minecraft;

        public Context(Minecraft minecraft) { this.minecraft = minecraft; }

        public Font getFont() { return minecraft.font; }

        public ItemRenderer getItemRenderer() { return minecraft.getItemRenderer(); }
    }
}

// Stand-in for the host game: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ITEM_FRAME_ADD_ITEM =
            SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.item_frame.add_item"));

    private SoundEvents() {}
}

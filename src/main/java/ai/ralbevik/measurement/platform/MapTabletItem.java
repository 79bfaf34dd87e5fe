/*
 * Drives the map tablet item. Block clicks go to an engineering desk or to device placement, and
 * using it in the air opens the tablet menu for non-spectators. While a living, non-spectator
 * player carries it on the server, each inventory tick makes sure the tablet has an id and passes
 * it to TabletSampler.
 */
package ai.ralbevik.measurement.platform;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class MapTabletItem extends Item {
    public MapTabletItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        if (context.getPlayer() == null) return InteractionResult.PASS;
        var desk = EngineeringDeskBlock.useDevice(context);
        if (desk != InteractionResult.PASS) return desk;
        return DevicePlacement.place(context);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Sneaking passes without opening the menu.
        if (player.isShiftKeyDown()) return InteractionResultHolder.pass(player.getItemInHand(hand));
        if (player instanceof ServerPlayer serverPlayer && !player.isSpectator()) {
            EngineeringMenu.openTablet(serverPlayer, hand);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // inventoryTick runs every tick for each carried stack, so the client side, dead players
        // and spectators are turned away before any sampling.
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof ServerPlayer player) ||
                !player.isAlive() || player.isSpectator()) {
            return;
        }
        try {
            // The id is ensured first because carry takes it as an argument; an
            // IllegalArgumentException from either call ends this tick's work.
            var id = TabletData.ensure(stack);
            TabletSampler.carry(serverLevel, player, stack, id);
        } catch (IllegalArgumentException unsupportedTablet) {
            // Invalid tablet data: skip sampling and leave the stack as it is.
        }
    }
}

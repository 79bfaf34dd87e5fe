/*
 * Handles the field radio item. A block click is offered first to an engineering desk and then to
 * device placement. Using it in the air opens the radio menu on the server, but only for a stack
 * of exactly one.
 */
package ai.ralbevik.measurement.platform;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class FieldRadioItem extends Item {
    public FieldRadioItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // A use with no player passes at once.
        if (context.getPlayer() == null) return InteractionResult.PASS;
        var desk = EngineeringDeskBlock.useDevice(context);
        if (desk != InteractionResult.PASS) return desk;
        return DevicePlacement.place(context);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);
        // Stacked radios are refused. The message goes to the action bar and is sent only from the
        // server, so it shows once.
        if (stack.getCount() != 1) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable(
                        "message.haibaras_traverse.radio_single"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            try {
                RadioMenu.open(serverPlayer, hand);
            } catch (IllegalArgumentException invalid) {
                player.displayClientMessage(Component.translatable(
                        "message.haibaras_traverse.radio_invalid_data"), false);
                return InteractionResultHolder.fail(stack);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}

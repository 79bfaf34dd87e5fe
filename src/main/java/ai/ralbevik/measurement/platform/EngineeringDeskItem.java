/*
 * Places the two-block engineering desk from its item and passes the item's custom data to the new
 * block entity. useOn first refuses items whose recovery compound is malformed, and limits
 * recovery placement before normal placement runs. placeBlock then sets both halves and rolls back
 * on failure. It calls restoreRecovery before neighbours are updated.
 */
package ai.ralbevik.measurement.platform;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class EngineeringDeskItem extends BlockItem {
    public EngineeringDeskItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        boolean present = tag.contains(EngineeringDeskBlockEntity.RECOVERY);
        // Malformed means the recovery entry is not a compound, or is a non-empty compound whose
        // key set is anything other than exactly TraverseDesk.
        boolean invalid = present && (!tag.contains(EngineeringDeskBlockEntity.RECOVERY, Tag.TAG_COMPOUND)
                || !tag.getCompound(EngineeringDeskBlockEntity.RECOVERY).isEmpty()
                && !tag.getCompound(EngineeringDeskBlockEntity.RECOVERY).getAllKeys().equals(Set.of("TraverseDesk")));
        boolean recovery = present && !tag.getCompound(EngineeringDeskBlockEntity.RECOVERY).isEmpty();
        // Recovery data is placed only from a single item held by a non-creative player; for
        // example, a stack of two carrying it gets a message and FAIL.
        if (!invalid && (!recovery || stack.getCount() == 1 && context.getPlayer() != null && !context.getPlayer().isCreative()))
            return super.useOn(context);
        if (context.getPlayer() != null && !context.getLevel().isClientSide)
            context.getPlayer().displayClientMessage(Component.translatable(
                    "message.haibaras_traverse.desk_recovery_placement"), true);
        return InteractionResult.FAIL;
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos left = context.getClickedPos();
        BlockPos right = EngineeringDeskBlock.otherPos(left, state);
        if (!level.hasChunkAt(left) || !level.hasChunkAt(right)) return false;
        BlockState oldLeft = level.getBlockState(left);
        BlockState oldRight = level.getBlockState(right);
        BlockState second = state.setValue(EngineeringDeskBlock.RIGHT, true);
        // Both spots must be loaded, replaceable and free of block entities, so placement never
        // overwrites stored contents.
        if (oldLeft.hasBlockEntity() || oldRight.hasBlockEntity()
                || !oldLeft.canBeReplaced(context) || !oldRight.canBeReplaced(context)) return false;
        boolean snapshot = level.captureBlockSnapshots && !level.isClientSide;
        // Without snapshot capture, neighbour updates are held back until both halves exist and
        // the recovery data is restored, and are then sent below.
        int flags = snapshot ? Block.UPDATE_ALL : Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS;
        if (!level.setBlock(left, state, flags)) return false;
        // If the second half fails, the first is restored so no lone half remains.
        if (!level.setBlock(right, second, flags)) {
            level.setBlock(left, oldLeft, Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
            return false;
        }
        // Without the expected block entity, both halves are reverted.
        if (!(level.getBlockEntity(left) instanceof EngineeringDeskBlockEntity desk)) {
            level.setBlock(left, oldLeft, Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
            level.setBlock(right, oldRight, Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
            return false;
        }
        desk.restoreRecovery(context.getItemInHand());
        if (!snapshot) {
            level.blockUpdated(left, state.getBlock());
            level.blockUpdated(right, state.getBlock());
            state.updateNeighbourShapes(level, left, Block.UPDATE_ALL);
            second.updateNeighbourShapes(level, right, Block.UPDATE_ALL);
        }
        return true;
    }
}

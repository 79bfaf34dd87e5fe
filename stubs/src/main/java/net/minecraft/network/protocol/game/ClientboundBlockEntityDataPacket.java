// Stand-in for the host game: a block entity's update data sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only holds its values: this stub has no wire encoding, unlike the game's packet, which has a
 * stream codec.
 */
public class ClientboundBlockEntityDataPacket {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    public ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /** Carries the block entity's getUpdateTag. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(),
                blockEntity.getUpdateTag(blockEntity.getLevel().registryAccess()));
    }

    public BlockPos getPos() { return pos; }
    public BlockEntityType<?> getType() { return type; }
    public CompoundTag getTag() { return tag; }
}

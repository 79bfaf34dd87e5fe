/*
 * Container menu for renaming one marker block, built on the server from the live block entity and
 * on the client from a buffer holding position, marker id, revision and current name. Only the
 * server copy keeps the block entity, so its validity and save checks apply only there. The client
 * copy always counts as valid and can never save. A save needs the id and revision the client
 * sends back to match those captured when the menu opened, and then hands the change to the block
 * entity's rename.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.MarkerNames;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class MarkerMenu extends AbstractContainerMenu {
    private final MarkerBlockEntity marker; public final BlockPos pos;
    public final UUID markerId; public final long revision; public final String initialName;

    /**
     * The buffer is read in a fixed order (position, UUID, revision, name), so whatever opens the
     * menu must write the fields in that same order; the name read is capped at
     * MarkerNames.MAX_LENGTH.
     */
    public MarkerMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        super(MeasurementMod.MARKER_MENU.get(), id); marker = null; pos = buffer.readBlockPos();
        markerId = buffer.readUUID(); revision = buffer.readLong(); initialName = buffer.readUtf(MarkerNames.MAX_LENGTH);
    }

    public MarkerMenu(int id, MarkerBlockEntity marker) {
        super(MeasurementMod.MARKER_MENU.get(), id); this.marker = marker; pos = marker.getBlockPos();
        markerId = marker.markerId(); revision = marker.revision(); initialName = marker.label();
    }

    @Override public boolean stillValid(Player player) {
        if (marker == null) return true;
        // 64 is the squared distance, so the player must be within 8 blocks of the block centre;
        // for pos (10, 64, 10) the centre is (10.5, 64.5, 10.5).
        return !marker.isRemoved() && marker.getLevel() == player.level() && player.level().hasChunkAt(pos)
            && player.level().getBlockEntity(pos) == marker
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
    public boolean save(Player player, UUID expectedId, long expectedRevision, String name) {
        // The checks short-circuit, so rename runs only after every permission, identity and
        // revision check has passed.
        return marker != null && stillValid(player) && !player.isSpectator() && player.mayBuild()
            && player.level().mayInteract(player, pos) && markerId.equals(expectedId) && revision == expectedRevision
            && marker.rename(expectedId, expectedRevision, name, player.getUUID());
    }
    /**
     * The menu has no slots, so shift-clicking never moves anything.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}

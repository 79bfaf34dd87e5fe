/*
 * Stores a named marker's state on its block: a stable id, a normalized label, an edit revision,
 * author, last editor and update time, all under one MeasurementMarker compound. Renames check id
 * and revision optimistically and push the new state to clients through the block-update packet.
 * Data written with a newer schema is kept verbatim and makes the marker read-only.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.MarkerNames;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class MarkerBlockEntity extends BlockEntity {
    /**
     * Random until loadAdditional finds a stored MarkerId, which then replaces it.
     */
    private UUID markerId = UUID.randomUUID();
    private String label = "";
    private long revision;
    private UUID author;
    private UUID lastEditor;
    private long updatedAt;
    /**
     * Non-null only when the loaded SchemaVersion was above 1.
     */
    private CompoundTag futureData;

    public MarkerBlockEntity(BlockPos pos, BlockState state) {
        super(MeasurementMod.MARKER_ENTITY.get(), pos, state);
    }

    /**
     * Only the first call sets the author, so later calls, or a rename that already set it, leave
     * it unchanged.
     */
    public void recordPlacement(UUID placer) {
        if (author == null) {
            author = placer;
            updatedAt = System.currentTimeMillis();
            setChanged();
        }
    }

    public UUID markerId() {
        return markerId;
    }

    public String label() {
        return label;
    }

    public long revision() {
        return revision;
    }

    public boolean editable() {
        return futureData == null;
    }

    /**
     * Fails with no change unless the caller's id and revision match the current ones. If two
     * editors both read revision 3, the first rename moves it to 4 and the second returns false.
     * normalize runs before any field changes, so if it throws, the marker is untouched.
     */
    public boolean rename(UUID expectedId, long expectedRevision, String newLabel, UUID editor) {
        if (!editable() || !markerId.equals(expectedId) || revision != expectedRevision) return false;
        label = MarkerNames.normalize(newLabel);
        revision++;
        if (author == null) author = editor;
        lastEditor = editor;
        updatedAt = System.currentTimeMillis();
        setChanged();
        if (level != null) {
            // This block update makes the server send getUpdatePacket to watching clients, so they
            // see the new label.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
        return true;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved data, including the author and editor ids.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (futureData != null) {
            // Newer-schema data is written back exactly as loaded, without this version's fields.
            tag.put("MeasurementMarker", futureData.copy());
            return;
        }
        var data = new CompoundTag();
        data.putInt("SchemaVersion", 1);
        data.putUUID("MarkerId", markerId);
        data.putString("Label", label);
        data.putLong("Revision", revision);
        if (author != null) data.putUUID("Author", author);
        if (lastEditor != null) data.putUUID("LastEditor", lastEditor);
        data.putLong("UpdatedAt", updatedAt);
        tag.put("MeasurementMarker", data);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        var data = tag.getCompound("MeasurementMarker");
        // A missing compound reads as empty with SchemaVersion 0, so it is treated as current data
        // with default values.
        futureData = data.getInt("SchemaVersion") > 1 ? data.copy() : null;
        if (data.hasUUID("MarkerId")) markerId = data.getUUID("MarkerId");
        // Negative stored revisions clamp to 0; for example, -5 loads as 0.
        revision = Math.max(0L, data.getLong("Revision"));
        author = data.hasUUID("Author") ? data.getUUID("Author") : null;
        lastEditor = data.hasUUID("LastEditor") ? data.getUUID("LastEditor") : null;
        updatedAt = data.getLong("UpdatedAt");
        try {
            // A label that normalize rejects loads as empty instead of failing the whole block
            // entity.
            label = MarkerNames.normalize(data.getString("Label"));
        } catch (IllegalArgumentException invalid) {
            label = "";
        }
    }
}

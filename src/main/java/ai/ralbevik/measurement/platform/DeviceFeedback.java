/*
 * Registers named sound events under the haibaras_traverse namespace and offers helpers that play
 * them and stamp a short-lived feedback record into an item's custom data. hand chains the two for
 * a player: it marks the stack for 25 ticks, pushes the inventory change to the client and plays
 * the sound at the player's position.
 */
package ai.ralbevik.measurement.platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DeviceFeedback {
    public static final int WHITE = 1;
    public static final int GREEN = 2;
    public static final int RED = 3;
    public static final int BUSY = 4;
    public static final String KEY = "TraverseFeedback";
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "haibaras_traverse");
    /**
     * Maps each registered name to its deferred holder. The static block below fills it once, so
     * only those eight names resolve.
     */
    private static final Map<String, Supplier<SoundEvent>> EVENTS = new HashMap<>();

    static {
        for (String name : List.of("dock_insert", "dock_remove", "select", "success", "error", "lamp", "shutter", "radio_save")) {
            EVENTS.put(name, SOUNDS.register(name,
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("haibaras_traverse", name))));
        }
    }

    /**
     * A name that was never registered gives a null map entry and a NullPointerException here.
     */
    public static SoundEvent sound(String name) { return EVENTS.get(name).get(); }

    public static void play(Level level, BlockPos pos, String name, SoundSource category) {
        // Only the server plays the sound; with a null player the level sends it to all nearby
        // players, the acting one included.
        if (!level.isClientSide) {
            level.playSound(null, pos, sound(name), category, 0.45F, 1.0F);
        }
    }

    public static void mark(ItemStack stack, Level level, int state, int duration) {
        // Empty stacks are skipped, since they carry no data to update.
        if (stack.isEmpty()) return;
        // Replaces any earlier feedback record as a whole. Until is an absolute game time: game
        // time 1000 with duration 25 stores 1025. Dimension stores the level's dimension id as a
        // string.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> {
            CompoundTag tag = new CompoundTag();
            tag.putInt("State", state);
            tag.putLong("Until", level.getGameTime() + duration);
            tag.putString("Dimension", level.dimension().location().toString());
            root.put(KEY, tag);
        });
    }

    public static void hand(ServerPlayer player, ItemStack stack, int state, String sound) {
        mark(stack, player.level(), state, 25);
        // Writing the component does not reach the client by itself; these two calls mark the
        // inventory dirty and send changed slots through the player's inventory menu.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        play(player.level(), player.blockPosition(), sound, SoundSource.PLAYERS);
    }
}

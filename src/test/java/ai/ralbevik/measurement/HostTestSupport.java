package ai.ralbevik.measurement;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * Starts the stand-in host with the mod loaded, as the single-player game does, and drives a
 * player's clicks through the host's interaction order.
 */
public final class HostTestSupport {
    private HostTestSupport() {
    }

    /** Loads the mod once per test run, then starts a server on the world folder (a new or a saved one). */
    public static MinecraftServer start(Path worldFolder) {
        if (ModLoader.getDist() == null) ModLoader.load(Dist.CLIENT);
        return new MinecraftServer(worldFolder);
    }

    /** Puts a new stack of the mod's item in the main hand and returns it. */
    public static ItemStack hold(Player player, String item, int count) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("haibaras_traverse", item)), count);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** A right click with the main hand on the middle of a block face. */
    public static InteractionResult useOn(ServerPlayer player, BlockPos pos, Direction face) {
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, pos, false));
    }

    /** A right click with the main hand in the air. */
    public static InteractionResult use(ServerPlayer player) {
        return player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** The lang key of the newest message the player was shown. */
    public static String lastMessage(Player player) {
        return ((TranslatableContents) player.messages.get(player.messages.size() - 1).text().getContents()).getKey();
    }
}

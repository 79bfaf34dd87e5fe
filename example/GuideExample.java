// Starts the stand-in host with the mod from the built classes, as the single-player game does,
// joins a player, gives them the guide, uses it, and prints what the screen that opens shows.
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

public class GuideExample {
    public static void main(String[] args) throws Exception {
        ModLoader.load(Dist.CLIENT);
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("world"));
        ServerPlayer player = server.joinPlayer("Dev");
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.connect(player.connection);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "guide"))));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        server.tickServer();
        minecraft.runTick();
        System.out.println("Screen: " + (minecraft.screen == null ? "none" : minecraft.screen.getClass().getSimpleName()));
        minecraft.lastFrame().strings().forEach(System.out::println);
    }
}

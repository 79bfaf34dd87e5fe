package ai.ralbevik.measurement;

import ai.ralbevik.measurement.client.DeviceEmission;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.platform.SurveyMenu;
import ai.ralbevik.measurement.platform.SurveyNetworking;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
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

    /** Places the stakes on the ground and clicks each with the pen, which stays in the main hand. */
    public static ItemStack outline(ServerPlayer player, ItemStack pen, List<BlockPos> stakes) {
        hold(player, "survey_stake", stakes.size());
        for (BlockPos stake : stakes) useOn(player, stake.below(), Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, pen);
        for (BlockPos stake : stakes) useOn(player, stake, Direction.UP);
        return pen;
    }

    /** Places the stakes, closes their outline with the pen and saves it from the survey form as a farm region. */
    public static void survey(ServerPlayer player, ItemStack pen, List<BlockPos> stakes, String name) {
        outline(player, pen, stakes);
        useOn(player, stakes.get(0), Direction.UP);
        use(player);
        SurveyMenu form = (SurveyMenu) player.containerMenu;
        player.connection.receive(new SurveyNetworking.Action(form.containerId, form.penId, form.revision, 0, name, "Farm",
                SurveyData.Policy.values()[0].name(), false, true));
    }

    /** Attaches the client to the player's connection: from then on the server's menus and payloads reach it. */
    public static Minecraft attachClient(ServerPlayer player) {
        Minecraft.getInstance().connect(player.connection);
        return Minecraft.getInstance();
    }

    /** One server tick, then one pass of the client loop: a client tick and a frame. */
    public static void tick(MinecraftServer server) {
        server.tickServer();
        Minecraft.getInstance().runTick();
    }

    /** The text the client's last frame drew, a line per string. */
    public static String shown() {
        return String.join("\n", Minecraft.getInstance().lastFrame().strings());
    }

    /** The open screen's visible widget with this label. */
    public static AbstractWidget widget(String label) {
        return widgets(label).stream().findFirst().orElseThrow(() -> new AssertionError("No widget " + label));
    }

    /** The open screen's visible widgets with this label, in screen order. */
    public static List<AbstractWidget> widgets(String label) {
        return Minecraft.getInstance().screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(w -> w.visible && w.getMessage().getString().equals(label)).toList();
    }

    /** A left click on the middle of the widget with this label. */
    public static void click(String label) {
        click(widget(label));
    }

    /** A left click on the middle of this widget. */
    public static void click(AbstractWidget target) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.mouseHandler.onMove(1L, target.getX() + target.getWidth() / 2.0, target.getY() + target.getHeight() / 2.0);
        minecraft.mouseHandler.onPress(1L, 0, 1, 0);
        minecraft.mouseHandler.onPress(1L, 0, 0, 0);
    }

    /** Types the text into the open screen's focused widget. */
    public static void type(String text) {
        for (char c : text.toCharArray()) Minecraft.getInstance().screen.charTyped(c, 0);
    }

    /** The lang key of the newest message the player was shown. */
    public static String lastMessage(Player player) {
        return ((TranslatableContents) player.messages.get(player.messages.size() - 1).text().getContents()).getKey();
    }

    /** Draws one quad of the item's art through DeviceEmission at (x, y, z); returns the red factor and the block and sky light drawn. */
    public static float[] drawArt(ItemStack stack, String art, float x, float y, float z, int light) {
        int[] vertices = new int[32];
        for (int v = 0; v < 32; v += 8) {
            vertices[v] = Float.floatToIntBits(x);
            vertices[v + 1] = Float.floatToIntBits(y);
            vertices[v + 2] = Float.floatToIntBits(z);
        }
        BakedQuad quad = new BakedQuad(vertices, -1, Direction.NORTH,
                new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath("haibaras_traverse", "art/" + art)), true);
        float[] drawn = new float[3];
        DeviceEmission.draw(new VertexConsumer() {
            @Override public void putBulkData(PoseStack.Pose pose, BakedQuad q, float red, float green, float blue, float alpha, int l, int overlay, boolean color) {
                drawn[0] = red; drawn[1] = LightTexture.block(l); drawn[2] = LightTexture.sky(l);
            }
        }, new PoseStack().last(), quad, 1F, 1F, 1F, 1F, light, OverlayTexture.NO_OVERLAY, true, stack);
        return drawn;
    }
}

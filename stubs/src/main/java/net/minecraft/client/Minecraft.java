// Stand-in for the host game: the client, with an 854x480 window at GUI scale 2 (a 427x240 GUI); each runTick runs the queued tasks, ticks the screen, posts ClientTickEvent.Post and draws a frame.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;
    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final Window window = new Window(854, 480, 2);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private final TextureManager textureManager = new TextureManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ItemColors itemColors = new ItemColors();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private GuiGraphics lastFrame = new GuiGraphics(this);
    private double lastFov;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** Joins the world of the connection's server player: the client level, the local player, then the link. */
    public void connect(Connection link) {
        setScreen(null);
        tasks.clear();
        connection = new ClientPacketListener(this, link);
        level = new ClientLevel(link.player().serverLevel());
        player = new LocalPlayer(this, level, connection);
        link.attach(connection);
    }

    public ClientPacketListener getConnection() { return connection; }

    /** The old screen is removed; the new one is initialised at the window's GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs on the client thread at the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One pass of the game loop: a client tick, then a frame. */
    public void runTick() {
        tick();
        render();
    }

    /** Runs the tasks queued before this tick (what they lead the server to send arrives at the next), then ticks the player and the screen. */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) tasks.poll().run();
        if (player != null) player.tick();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Draws a frame: the view at the field of view the handlers set (70 degrees configured), the world stage and first-person hands, the HUD unless hidden, then the screen. */
    public void render() {
        GuiGraphics graphics = new GuiGraphics(this);
        if (player != null && level != null) {
            lastFov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(70, true)).getFOV();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), DeltaTracker.ONE, new Camera(player)));
            if (options.getCameraType().isFirstPerson()) for (InteractionHand hand : InteractionHand.values())
                NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), MultiBufferSource.NONE, LightTexture.pack(15, 15), 0F, 0F, player.getItemInHand(hand)));
            if (!options.hideGui) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics));
        }
        if (screen != null) screen.render(graphics, (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), 1F);
        lastFrame = graphics;
    }

    /** What the last frame drew. */
    public GuiGraphics lastFrame() { return lastFrame; }

    /** The field of view of the last frame that drew the world. */
    public double lastFov() { return lastFov; }

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public TextureManager getTextureManager() { return textureManager; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public ItemColors getItemColors() { return itemColors; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    /** Every sprite of an atlas by its name. */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) { return TextureAtlasSprite::new; }
}

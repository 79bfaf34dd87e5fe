// Stand-in for the host game: posted on the game bus at each stage of drawing the world.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final DeltaTracker partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, DeltaTracker partialTick, Camera camera) {
        this.stage = stage; this.poseStack = poseStack; this.partialTick = partialTick; this.camera = camera;
    }

    public Stage getStage() { return stage; }

    public PoseStack getPoseStack() { return poseStack; }

    public DeltaTracker getPartialTick() { return partialTick; }

    public Camera getCamera() { return camera; }

    /**
     * Stage here holds only AFTER_PARTICLES; NeoForge's Stage is a class with many stages.
     */
    public enum Stage { AFTER_PARTICLES }
}

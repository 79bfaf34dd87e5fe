/*
 * Draws a dashed boundary over the terrain between the block positions stored on a survey pen held
 * in either hand. While the outline is open, it also draws a thin tether from the last point to
 * the player's hand. On the after-particles render stage, render reads the pen data and rebuilds
 * the shared static ribbon list when the level, pen id or revision changes, or after six ticks. It
 * then sends every ribbon and the tether to the GPU as one batch of position-colour quads. rebuild
 * traces each pair of neighbouring points with a height sampler that reads collision shapes and
 * fluids, and addDashes cuts the traced edges into dashes. clear must reset the cache whenever no
 * valid pen is shown.
 */
package ai.ralbevik.measurement.client;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.SurfacePath;
import ai.ralbevik.measurement.platform.PenData;
import ai.ralbevik.measurement.platform.SurveyPenItem;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "haibaras_traverse", value = Dist.CLIENT)
public final class SurveyBoundaryRenderer {
    /**
     * One dash piece, plus the horizontal unit direction of the whole point-to-point segment it
     * came from, which sets the ribbon's sideways width.
     */
    private record Ribbon(SurfacePath.Edge edge, double tangentX, double tangentZ) {}
    private record Tether(Vec3 from, Vec3 to) {}
    /**
     * Filled by rebuild and read by render on every frame, so it persists between frames until the
     * next rebuild or clear.
     */
    private static final List<Ribbon> ribbons = new ArrayList<>();
    private static Level cachedLevel;
    private static UUID cachedPen;
    private static long cachedRevision = Long.MIN_VALUE;
    private static long lastSampleTick = Long.MIN_VALUE;
    /**
     * Shared across all segments of one rebuild; each trace is given what is left and subtracts
     * the samples it used.
     */
    private static final int SAMPLE_BUDGET = 2048;
    /**
     * Once this many dashes exist, addDashes sets geometryTruncated and the trace and rebuild
     * loops stop early.
     */
    private static final int RIBBON_BUDGET = 8192;
    private static boolean geometryTruncated;
    /**
     * Lifts ribbons just above the sampled surface so they don't z-fight with it; for risers it is
     * also used as a horizontal push.
     */
    private static final double SURFACE_OFFSET = 0.002;
    private static final double LINE_HALF_WIDTH = 0.022;
    private static final double FADE_HEIGHT = 1.0;
    /**
     * Dash period is 0.35 + 0.20 = 0.55 blocks of 3D path length.
     */
    private static final double DASH_LENGTH = 0.35;
    private static final double DASH_GAP = 0.20;
    private static final double TETHER_HALF_WIDTH = 0.012;
    /**
     * Compared as a squared distance against the player for both the tether and terrain sampling.
     */
    private static final double PREVIEW_RANGE = 128.0;
    private SurveyBoundaryRenderer() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (PhotoClient.active) return;
        // The event fires for several stages per frame; drawing only here emits the batch once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) { clear(); return; }
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack pen = minecraft.player.getMainHandItem();
        // The main hand wins; the off hand is only checked when the main hand holds no pen, and
        // the chosen hand positions the tether.
        if (!(pen.getItem() instanceof SurveyPenItem)) { hand = InteractionHand.OFF_HAND; pen = minecraft.player.getOffhandItem(); }
        if (!(pen.getItem() instanceof SurveyPenItem)) { clear(); return; }
        CompoundTag data = PenData.read(pen);
        // Points recorded in another dimension are not drawn, and the cache is dropped.
        if (!data.hasUUID("PenId") || !data.getString("Dimension").equals(minecraft.level.dimension().location().toString())) { clear(); return; }
        final List<BlockPos> points;
        // Malformed point data is handled like an empty outline.
        try { points = PenData.points(data); } catch (IllegalArgumentException invalid) { clear(); return; }
        if (points.isEmpty()) { clear(); return; }
        boolean closed = data.getBoolean("Closed");
        UUID id = data.getUUID("PenId");
        long revision = data.getLong("Revision");
        long tick = minecraft.level.getGameTime();
        // Resample the terrain when the pen changes and at least every 6 ticks otherwise.
        if (cachedLevel != minecraft.level || !id.equals(cachedPen) || revision != cachedRevision || tick - lastSampleTick >= 6L) {
            cachedLevel = minecraft.level; cachedPen = id; cachedRevision = revision; lastSampleTick = tick; rebuild(minecraft, points, closed);
        }
        // Only an open outline gets a tether, anchored at its last point.
        Tether tether = closed ? null : tether(minecraft, event, points.get(points.size()-1), hand);
        // Returns without touching the cache, so the ribbons built on the last rebuild stay valid.
        if (ribbons.isEmpty() && tether == null) return;
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Translucent quads are depth-tested but write no depth, so dashes and fade curtains don't
        // hide one another. Culling is off because the quad winding depends on the dash direction.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // The emptiness check above guarantees at least one quad reaches buildOrThrow. The finally
        // block restores the render state even if drawing throws.
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (Ribbon ribbon : ribbons) draw(buffer, matrix, camera, ribbon);
            if (tether != null) drawTether(buffer, matrix, camera, tether);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Nulling cachedPen forces a rebuild the next time a valid pen appears, whatever its revision.
     */
    private static void clear() { ribbons.clear(); cachedLevel = null; cachedPen = null; cachedRevision = Long.MIN_VALUE; }

    private static void rebuild(Minecraft minecraft, List<BlockPos> points, boolean closed) {
        ribbons.clear(); geometryTruncated = false;
        int remaining = SAMPLE_BUDGET;
        boolean truncated = false;
        // A closed outline adds the wrap segment from the last point to the first. An open one
        // with a single point has no segments, so only the tether can show.
        int count = closed ? points.size() : Math.max(0, points.size()-1);
        for (int index = 0; index < count && remaining > 0 && !geometryTruncated; index++) {
            // The modulo turns index+1 into 0 for the closing segment.
            BlockPos a = points.get(index), b = points.get((index+1)%points.size());
            // Each point is taken at the horizontal centre of its block, at the block's own y.
            SurfacePath.Trace trace = trace(minecraft, new SurfacePath.Position(a.getX()+0.5,a.getY(),a.getZ()+0.5), new SurfacePath.Position(b.getX()+0.5,b.getY(),b.getZ()+0.5), remaining);
            remaining -= trace.samples(); truncated |= trace.truncated();
        }
        // The warning only fires during the first six ticks of each sixty-tick cycle, not on every
        // rebuild that hits a limit.
        if ((truncated || remaining <= 0 || geometryTruncated) && minecraft.level.getGameTime() % 60L < 6L) minecraft.player.displayClientMessage(Component.translatable("message.haibaras_traverse.preview_limit"), true);
    }

    private static SurfacePath.Trace trace(Minecraft minecraft, SurfacePath.Position a, SurfacePath.Position b, int budget) {
        SurfacePath.Trace trace = SurfacePath.trace(a,b,(x,z,nearY)->height(minecraft,x,z,nearY),budget);
        // The tangent belongs to the whole segment, not each traced edge, so all its dashes share
        // one width direction. Stacked points fall back to +x. Example: a=(0.5,_,0.5),
        // b=(3.5,_,4.5) gives length 5, tx 0.6, tz 0.8.
        double length = Math.hypot(b.x()-a.x(), b.z()-a.z()), tx = length == 0 ? 1 : (b.x()-a.x())/length, tz = length == 0 ? 0 : (b.z()-a.z())/length;
        // Accumulated 3D length, so the dash pattern carries on across edges instead of restarting
        // at each one.
        double distance = 0;
        for (SurfacePath.Edge edge : trace.edges()) {
            double dx = edge.to().x()-edge.from().x(), dy = edge.to().y()-edge.from().y(), dz = edge.to().z()-edge.from().z();
            double edgeLength = Math.sqrt(dx*dx+dy*dy+dz*dz);
            addDashes(edge, tx, tz, distance, edgeLength); distance += edgeLength;
            if (geometryTruncated) break;
        }
        return trace;
    }
    private static void addDashes(SurfacePath.Edge edge, double tx, double tz, double distance, double length) {
        if (length < 1.0E-8) return; double period = DASH_LENGTH + DASH_GAP;
        // start is aligned down to a multiple of the period, keeping dashes in phase along the
        // segment. Example: distance 1.0, length 0.5. Start is 0.55; that dash ends at 0.90, below
        // from, and is skipped. The dash at 1.10 is clipped to 1.10–1.45, and 1.65 ends the loop.
        for (double start = Math.floor(distance / period) * period; start < distance + length; start += period) {
            double from = Math.max(distance, start); double to = Math.min(distance + length, Math.min(distance + length, start + DASH_LENGTH));
            if (to - from < 1.0E-8) continue;
            if (ribbons.size() >= RIBBON_BUDGET) { geometryTruncated = true; return; }
            // Fractions are relative to this edge, so the piece follows its slope; the riser flag
            // is kept for drawing.
            ribbons.add(new Ribbon(new SurfacePath.Edge(interpolate(edge, (from-distance)/length), interpolate(edge,(to-distance)/length), edge.riser()), tx, tz));
        }
    }
    private static SurfacePath.Position interpolate(SurfacePath.Edge edge, double fraction) { SurfacePath.Position a = edge.from(), b = edge.to(); return new SurfacePath.Position(a.x()+(b.x()-a.x())*fraction, a.y()+(b.y()-a.y())*fraction, a.z()+(b.z()-a.z())*fraction); }

    private static Tether tether(Minecraft minecraft, RenderLevelStageEvent event, BlockPos stake, InteractionHand hand) {
        // No tether for spectators, in unloaded chunks, or when the last point's block is no
        // longer a survey stake.
        if (minecraft.player.isSpectator() || !minecraft.level.hasChunkAt(stake) || !minecraft.level.getBlockState(stake).is(MeasurementMod.SURVEY_STAKE.get())) return null;
        // Anchored just above the top face of the stake block.
        Vec3 from = new Vec3(stake.getX()+0.5, stake.getY()+1.0+SURFACE_OFFSET, stake.getZ()+0.5);
        if (minecraft.player.distanceToSqr(from.x, from.y, from.z) > PREVIEW_RANGE * PREVIEW_RANGE) return null;
        Vec3 to = handPosition(minecraft, event, hand);
        // A zero-length tether is dropped because its cross products in drawTether would vanish.
        return from.distanceToSqr(to) < 1.0E-8 ? null : new Tether(from, to);
    }

    private static Vec3 handPosition(Minecraft minecraft, RenderLevelStageEvent event, InteractionHand hand) {
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        LocalPlayer player = minecraft.player;
        // +1 puts the hand on the right; it flips when the main arm is left or the off hand holds
        // the pen.
        int side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        if (hand == InteractionHand.OFF_HAND) side = -side;
        Vec3 eye = player.getEyePosition(partial), look = player.getViewVector(partial);
        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson() && event.getCamera().getEntity() == player;
        // First person follows the head yaw, third person the body yaw, both interpolated by the
        // partial tick.
        float yawDegrees = Mth.rotLerp(partial, firstPerson ? player.yRotO : player.yBodyRotO, firstPerson ? player.getYRot() : player.yBodyRot);
        float yaw = yawDegrees * (float)(Math.PI / 180.0);
        // Horizontal right-hand vector for this yaw: yaw 0 faces +z and gives right = (-1,0,0).
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        if (firstPerson) {
            Vec3 up = right.cross(look).normalize(); float swing = player.swingingArm == hand ? player.getAttackAnim(partial) : 0;
            // Swing lift peaks at swing 0.25: sqrt gives 0.5, and sin(π/2)·0.10 raises the hand by
            // 0.10.
            double lift = Math.sin(Math.sqrt(swing) * Math.PI) * 0.10;
            return event.getCamera().getPosition().add(look.scale(0.48)).add(right.scale(side * 0.26)).add(up.scale(-0.25+lift));
        }
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // Third-person hand estimate: 0.60 below the eye, 0.35 to the side, 0.20 forward, then
        // 0.12 along the view.
        return eye.add(0, -0.60, 0).add(right.scale(side * 0.35)).add(forward.scale(0.20)).add(look.scale(0.12));
    }

    private static double height(Minecraft minecraft, double x, double z, double nearY) {
        int bx = (int)Math.floor(x), bz = (int)Math.floor(z); BlockPos column = new BlockPos(bx, (int)nearY, bz);
        // Unloaded columns or samples out of range yield NaN, the value this sampler returns
        // whenever no surface is found.
        if (!minecraft.level.hasChunkAt(column) || minecraft.player.distanceToSqr(x, nearY, z) > PREVIEW_RANGE * PREVIEW_RANGE) return Double.NaN;
        // Scans from 16 blocks above nearY to 32 below, clamped to the build limits; nearY 64.3
        // scans y 81 down to 32.
        int top = Math.min(minecraft.level.getMaxBuildHeight()-1, (int)Math.ceil(nearY)+16), bottom = Math.max(minecraft.level.getMinBuildHeight(), (int)Math.floor(nearY)-32);
        for (int y = top; y >= bottom; y--) {
            // Air and stakes are skipped, so the line rests on whatever lies beneath a stake.
            BlockPos pos = new BlockPos(bx,y,bz); BlockState state = minecraft.level.getBlockState(pos); if (state.isAir() || state.is(MeasurementMod.SURVEY_STAKE.get())) continue;
            VoxelShape shape = state.getCollisionShape(minecraft.level, pos); double surface = Double.NaN;
            for (AABB box : shape.toAabbs()) {
                // Box bounds are local to the block; the 0.001 tolerance lets points on a box edge
                // count.
                if (x - bx < box.minX - 1.0E-3 || x - bx > box.maxX + 1.0E-3 || z - bz < box.minZ - 1.0E-3 || z - bz > box.maxZ + 1.0E-3) continue;
                surface = Double.isNaN(surface) ? y + box.maxY : Math.max(surface, y + box.maxY);
            }
            // A collision top wins. A block with no covering box but with fluid gives the fluid
            // height. Otherwise the scan continues downward.
            if (Double.isFinite(surface)) return surface; if (!state.getFluidState().isEmpty()) return y + state.getFluidState().getHeight(minecraft.level,pos);
        }
        return Double.NaN;
    }

    private static void draw(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Ribbon ribbon) {
        SurfacePath.Position a = ribbon.edge.from(), b = ribbon.edge.to();
        // Vertices are camera-relative before the pose matrix is applied; SURFACE_OFFSET lifts
        // both ends.
        double ax=a.x()-camera.x, ay=a.y()-camera.y+SURFACE_OFFSET, az=a.z()-camera.z, bx=b.x()-camera.x, by=b.y()-camera.y+SURFACE_OFFSET, bz=b.z()-camera.z;
        // The width vector is the tangent turned a quarter turn horizontally, giving a ribbon
        // 0.044 blocks wide.
        double px=-ribbon.tangentZ*LINE_HALF_WIDTH, pz=ribbon.tangentX*LINE_HALF_WIDTH; int alpha=225;
        // Vertical pieces are pushed along the tangent by SURFACE_OFFSET, with the sign set by
        // whether the dash runs down or up.
        if (ribbon.edge.riser()) { double direction = Math.signum(a.y()-b.y()) * SURFACE_OFFSET; ax+=ribbon.tangentX*direction; bx+=ribbon.tangentX*direction; az+=ribbon.tangentZ*direction; bz+=ribbon.tangentZ*direction; }
        vertex(buffer,matrix,ax-px,ay,az-pz,alpha); vertex(buffer,matrix,bx-px,by,bz-pz,alpha); vertex(buffer,matrix,bx+px,by,bz+pz,alpha); vertex(buffer,matrix,ax+px,ay,az+pz,alpha);
        // Flat dashes also get an upright curtain, fading from alpha 48 at the line to 0 one block
        // above; risers get none.
        if (!ribbon.edge.riser()) { vertex(buffer,matrix,ax,ay,az,48); vertex(buffer,matrix,bx,by,bz,48); vertex(buffer,matrix,bx,by+FADE_HEIGHT,bz,0); vertex(buffer,matrix,ax,ay+FADE_HEIGHT,az,0); }
    }
    private static void drawTether(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Tether tether) {
        // With the camera at the origin, facing points from the tether's midpoint toward the
        // viewer.
        Vec3 a = tether.from.subtract(camera), b = tether.to.subtract(camera), direction = b.subtract(a), facing = a.add(b).scale(-0.5);
        // Crossing direction with facing yields a width that faces the camera; the y and then x
        // axes stand in when the tether lines up with the view.
        Vec3 side = direction.cross(facing); if (side.lengthSqr() < 1.0E-10) side = direction.cross(new Vec3(0,1,0)); if (side.lengthSqr() < 1.0E-10) side = direction.cross(new Vec3(1,0,0)); side = side.normalize().scale(TETHER_HALF_WIDTH);
        // A second quad at right angles to the first keeps the tether visible when the first is
        // seen edge-on.
        Vec3 other = direction.cross(side).normalize().scale(TETHER_HALF_WIDTH); tetherQuad(buffer,matrix,a,b,side); tetherQuad(buffer,matrix,a,b,other);
    }
    private static void tetherQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 side) { vertex(buffer,matrix,a.x-side.x,a.y-side.y,a.z-side.z,210); vertex(buffer,matrix,b.x-side.x,b.y-side.y,b.z-side.z,210); vertex(buffer,matrix,b.x+side.x,b.y+side.y,b.z+side.z,210); vertex(buffer,matrix,a.x+side.x,a.y+side.y,a.z+side.z,210); }
    /**
     * Every vertex shares one fixed colour; only alpha varies between ribbons, curtains and the
     * tether.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, int alpha) { buffer.addVertex(matrix, (float)x, (float)y, (float)z).setColor(255, 210, 64, alpha); }
}

/*
 * Implements a desk that fills two side-by-side blocks: a left half that owns the block entity and
 * a right half one block clockwise of its facing, told apart by RIGHT. Placement checks both
 * positions, and updateShape removes a half whose partner or support is gone, so the pair appears
 * and vanishes together. Interactions resolve the owner through ownerPos and check accessible
 * before reading or changing the block entity. Clicks are mapped by localHit into pixel
 * coordinates of a north-facing frame anchored at the owner, where hitLamp, hitSlot and hitDrawing
 * decide between toggling the shared lamp, moving a device in or out of a dock slot, or opening
 * the desk menu. Outlines for both halves and all four facings are built once by rotating
 * north-facing shapes.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.ArtDockLayout;
import ai.ralbevik.measurement.core.DeskHitAreas;
import ai.ralbevik.measurement.core.DeviceLayout;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class EngineeringDeskBlock extends Block implements EntityBlock {
    /**
     * Built by simpleCodec from the properties-only constructor, so the codec carries no fields
     * beyond the block properties.
     */
    public static final MapCodec<EngineeringDeskBlock> CODEC = simpleCodec(EngineeringDeskBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Lamp state; the constructor maps true to light level 10 and false to 0, and useWithoutItem
     * keeps both halves in step.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    /**
     * False marks the left half, which owns the block entity; true marks the right half, placed
     * one block clockwise of FACING.
     */
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");

    /**
     * Indexed as [half][turn]: index 0 is the left half and 1 the right half, and the second index
     * comes from turn, so SELECTION[1][2] is the right half facing south.
     */
    private static final VoxelShape[][] SELECTION = rotations(ArtDeskShapes.LEFT_SELECTION, ArtDeskShapes.RIGHT_SELECTION);
    private static final VoxelShape[][] COLLISION = rotations(ArtDeskShapes.LEFT_COLLISION, ArtDeskShapes.RIGHT_COLLISION);

    /**
     * Counts clockwise quarter turns from north; UP and DOWN fall into default and are treated as
     * north.
     */
    private static int turn(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Rotates each north-facing shape once per horizontal facing during class initialization, so
     * shape lookups are plain array reads.
     */
    private static VoxelShape[][] rotations(VoxelShape left, VoxelShape right) {
        VoxelShape[][] result = new VoxelShape[2][4];
        for (Direction facing : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            result[0][turn(facing)] = rotateShape(left, facing);
            result[1][turn(facing)] = rotateShape(right, facing);
        }
        return result;
    }

    public EngineeringDeskBlock(BlockBehaviour.Properties properties) {
        // PushReaction.BLOCK stops pistons from moving the desk, so a piston cannot carry one half
        // away from the other.
        super(properties.pushReaction(PushReaction.BLOCK).lightLevel(state -> state.getValue(LIT) ? 10 : 0));
        // A new desk faces north, starts as a left half and starts with the lamp on.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(RIGHT, false).setValue(LIT, true));
    }

    @Override
    public MapCodec<EngineeringDeskBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RIGHT, LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The right half has a fixed outline; only the left half's outline grows with the docked
        // devices.
        if (state.getValue(RIGHT)) {
            return SELECTION[1][turn(state.getValue(FACING))];
        }
        VoxelShape docks = Shapes.empty();
        BlockPos owner = ownerPos(pos, state);
        // With a LevelReader the owner's chunk must be loaded before its block entity is read; any
        // other BlockGetter is queried directly.
        if ((!(level instanceof LevelReader reader) || reader.hasChunkAt(owner))
                && level.getBlockEntity(owner) instanceof EngineeringDeskBlockEntity desk) {
            // Each non-empty slot adds its dock's bounds, given in pixels (16 per block) in the
            // north-facing frame, which is the unit box expects.
            for (int slot = 0; slot < EngineeringDeskBlockEntity.SLOTS; slot++) if (!desk.visual(slot).isEmpty()) {
                DeviceLayout.Bounds bounds = ArtDockLayout.dock(slot).bounds();
                docks = Shapes.or(docks, box(bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX(), bounds.maxY(), bounds.maxZ()));
            }
        }
        // The docks are joined in the north-facing frame and rotated once, then added to the
        // precomputed outline for the current facing.
        return Shapes.or(SELECTION[0][turn(state.getValue(FACING))], rotateShape(docks, state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision ignores docked devices and uses only the precomputed outline for the half and
        // facing.
        return COLLISION[state.getValue(RIGHT) ? 1 : 0][turn(state.getValue(FACING))];
    }

    /** Turns a north-facing shape clockwise, one quarter turn per step, until it faces the given direction. */
    static VoxelShape rotateShape(VoxelShape shape, Direction facing) {
        int turns = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        for (int step = 0; step < turns; step++) {
            VoxelShape[] result = {Shapes.empty()};
            // Each box maps x to 1 - z and z to x, a clockwise quarter turn seen from above; for
            // example x 0..0.25, z 0..0.5 becomes x 0.5..1, z 0..0.25. The one-element array lets
            // the lambda replace the accumulated shape.
            shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> result[0] = Shapes.or(result[0],
                    Shapes.box(1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX)));
            shape = result[0];
        }
        return shape;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the left half gets a block entity; the right half reaches the shared data through
        // ownerPos.
        return state.getValue(RIGHT) ? null : new EngineeringDeskBlockEntity(pos, state);
    }

    public static BlockPos ownerPos(BlockPos pos, BlockState state) {
        // The right half's owner lies one step counter-clockwise of FACING; for a north-facing
        // desk whose right half is at (1, 64, 0), that is (0, 64, 0).
        return state.getValue(RIGHT) ? pos.relative(state.getValue(FACING).getCounterClockWise()) : pos;
    }

    public static BlockPos otherPos(BlockPos pos, BlockState state) {
        Direction right = state.getValue(FACING).getClockWise();
        // Steps clockwise from the left half and counter-clockwise from the right half, so each
        // half finds the other; the state's RIGHT must describe the block at pos.
        return pos.relative(state.getValue(RIGHT) ? right.getOpposite() : right);
    }

    public static boolean paired(BlockState state, BlockState other) {
        // True only for two desk states with the same facing and opposite halves; the first check
        // keeps getValue from being called on a block without these properties.
        return state.getBlock() instanceof EngineeringDeskBlock
                && other.is(state.getBlock())
                && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(RIGHT) != state.getValue(RIGHT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The desk faces the placing player; RIGHT is still false, so otherPos gives the position
        // the right half will need.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        BlockPos pos = context.getClickedPos();
        BlockPos right = otherPos(pos, state);
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // The right-half position must pass the same tests as the clicked one: build permission, a
        // replaceable block, no fluid, sturdy support, room for the right half's collision shape
        // and a clear block above each half. Any failure returns null, which cancels placement.
        return player != null && player.mayBuild()
                && level.getWorldBorder().isWithinBounds(right)
                && !level.isOutsideBuildHeight(right)
                && level.hasChunkAt(right)
                && level.mayInteract(player, right)
                && player.mayUseItemAt(right, context.getClickedFace(), context.getItemInHand())
                && level.getBlockState(right).canBeReplaced(context)
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(right).isEmpty()
                && state.canSurvive(level, pos)
                && state.canSurvive(level, right)
                && level.isUnobstructed(state.setValue(RIGHT, true), right, CollisionContext.of(player))
                && overheadClear(level, pos)
                && overheadClear(level, right)
                ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Each half needs a sturdy top face directly below it.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Losing support turns this half to air, and the shape update that reaches the partner
        // then removes the partner as well.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // The same step otherPos takes: counter-clockwise from the right half, clockwise from the
        // left half.
        Direction toOther = state.getValue(RIGHT)
                ? state.getValue(FACING).getCounterClockWise()
                : state.getValue(FACING).getClockWise();
        // When the block on the partner's side is no longer a matching half, this half removes
        // itself, so breaking one half breaks both.
        if (direction == toOther && !paired(state, neighbor)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // Returning false refuses the break; this happens with no player, or when accessible or
        // editable rejects the player, whichever half was hit.
        if (player == null) return false;
        EngineeringDeskBlockEntity desk = accessible(level, pos, state, player);
        if (desk == null || !desk.editable()) return false;
        if (player.isCreative() && state.getValue(RIGHT)) {
            BlockPos owner = ownerPos(pos, state);
            // The flags are client update plus known shape. The left half goes without neighbour
            // shape updates, so the right half's updateShape cannot turn it to air before its own
            // break below runs. The two calls below then send the skipped updates around the left half.
            if (!level.setBlock(owner, Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS)) return false;
            boolean removed = super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
            level.blockUpdated(owner, state.getBlock());
            Blocks.AIR.defaultBlockState().updateNeighbourShapes(level, owner, Block.UPDATE_ALL);
            return removed;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Contents spill only when the block is replaced by a different block, not on state
        // changes such as toggling LIT; the block entity is read before super.onRemove is called.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(pos) instanceof EngineeringDeskBlockEntity desk) {
            desk.spill();
        }
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; the right half stays on the clockwise side, so the pair still matches
        // after rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        // Mirroring moves the right half to the other side, so the facing is reversed to keep it
        // clockwise of FACING: a front-back mirror keeps NORTH, moves the right half from +x to
        // -x, and the reversed SOUTH has its clockwise side at -x.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)).getOpposite());
    }

    /**
     * Handles an item used on the desk through a UseOnContext; it passes unless the click lands on
     * a dock slot, and on the server it consumes the click after reporting the outcome.
     */
    public static InteractionResult useDevice(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        BlockState state = level.getBlockState(context.getClickedPos());
        if (player == null || !(state.getBlock() instanceof EngineeringDeskBlock)) return InteractionResult.PASS;
        int slot = hitSlot(ownerPos(context.getClickedPos(), state), state.getValue(FACING), context.getClickLocation());
        if (slot < 0) return InteractionResult.PASS;
        // The client only confirms the hit; the server runs the checks and the insert.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        EngineeringDeskBlockEntity desk = accessible(level, context.getClickedPos(), state, player);
        // Checks run in order: access, item-use permission at both halves, whether the held item
        // belongs in the clicked slot, a clear block above the owner, and whether insert accepts
        // it; the first failure picks the message.
        if (desk == null || !desk.editable()) {
            tell(player, "desk_unreadable");
        } else if (!player.mayUseItemAt(ownerPos(context.getClickedPos(), state), context.getClickedFace(), context.getItemInHand())
                || !player.mayUseItemAt(otherPos(ownerPos(context.getClickedPos(), state),
                state.setValue(RIGHT, false)), context.getClickedFace(), context.getItemInHand())) {
            tell(player, "desk_unreadable");
        } else if (slot < 0 || slot != EngineeringDeskBlockEntity.slotOf(context.getItemInHand())) {
            tell(player, "desk_slot_hint");
        } else if (!dockClear(level, desk.getBlockPos(), state.getValue(FACING))) {
            tell(player, "desk_slot_blocked");
        } else if (!desk.insert(context.getItemInHand(), slot)) {
            tell(player, "desk_slot_full");
        } else {
            // Marks the player's inventory changed after a successful insert.
            player.getInventory().setChanged();
            tell(player, "desk_inserted");
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A lamp hit is passed on to useWithoutItem, so the lamp toggles whatever is held.
        if (hitLamp(ownerPos(pos, state), state.getValue(FACING), hit.getLocation())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Empty hands and sneaking also fall through to the default interaction.
        if (stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Only the server opens the menu, and only for a hit on the drawing area of a desk that
        // passes accessible.
        if (!level.isClientSide && hitDrawing(ownerPos(pos, state), state.getValue(FACING), hit.getLocation())) {
            EngineeringDeskBlockEntity desk = accessible(level, pos, state, player);
            if (desk != null && player instanceof ServerPlayer server) EngineeringMenu.openDesk(server, desk);
        }
        // Any other click with an item ends here (success on the client, consume on the server),
        // so the item does nothing more on the desk.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success at once; every change happens on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        EngineeringDeskBlockEntity desk = accessible(level, pos, state, player);
        if (desk == null || !desk.editable()) {
            tell(player, "desk_unreadable");
            return InteractionResult.CONSUME;
        }
        if (hitLamp(ownerPos(pos, state), state.getValue(FACING), hit.getLocation())) {
            // The new value inverts the clicked half's LIT and is written to both halves so their
            // light levels match.
            boolean lit = !state.getValue(LIT);
            BlockPos owner = desk.getBlockPos();
            // The owner's state is read fresh because the clicked block may be the right half.
            BlockState own = level.getBlockState(owner);
            level.setBlock(owner, own.setValue(LIT, lit), Block.UPDATE_ALL);
            // accessible has already confirmed the partner is a desk half, so setting LIT on it is
            // valid.
            BlockPos other = otherPos(owner, own);
            level.setBlock(other, level.getBlockState(other).setValue(LIT, lit), Block.UPDATE_ALL);
            DeviceFeedback.play(level, owner, "lamp", SoundSource.BLOCKS);
            tell(player, lit ? "desk_lamp_on" : "desk_lamp_off");
            return InteractionResult.CONSUME;
        }
        int slot = hitSlot(ownerPos(pos, state), state.getValue(FACING), hit.getLocation());
        // A dock hit removes a device only into an empty main hand; otherwise a drawing hit opens
        // the menu and any other spot shows a hint.
        if (slot >= 0 && player.getMainHandItem().isEmpty()) {
            ItemStack removed = desk.remove(slot);
            if (removed.isEmpty()) tell(player, "desk_empty");
            else {
                player.setItemInHand(InteractionHand.MAIN_HAND, removed);
                player.getInventory().setChanged();
                tell(player, "desk_removed");
            }
        } else if (hitDrawing(ownerPos(pos, state), state.getValue(FACING), hit.getLocation())
                && player instanceof ServerPlayer server) {
            EngineeringMenu.openDesk(server, desk);
        } else {
            tell(player, "desk_drawing_hint");
        }
        return InteractionResult.CONSUME;
    }

    public static EngineeringDeskBlockEntity accessible(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos owner = ownerPos(pos, state);
        // The partner is computed from the owner as a left half, so it is the same whichever half
        // was clicked.
        BlockPos other = otherPos(owner, state.setValue(RIGHT, false));
        // Access needs a non-spectator allowed to build, within 8 blocks (squared distance 64) of
        // the clicked block's centre, both halves loaded and interactable, and the two halves
        // still paired.
        if (player.isSpectator() || !player.mayBuild() || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0
                || !level.hasChunkAt(owner) || !level.hasChunkAt(other)
                || !level.mayInteract(player, owner) || !level.mayInteract(player, other)
                || !paired(level.getBlockState(owner), level.getBlockState(other))) {
            return null;
        }
        // Null covers both a failed check and an owner without a desk block entity.
        return level.getBlockEntity(owner) instanceof EngineeringDeskBlockEntity desk ? desk : null;
    }

    private static boolean dockClear(Level level, BlockPos owner, Direction facing) {
        BlockPos overhead = owner.above();
        // Clear means inside build height, loaded, free of fluid and with an empty collision
        // shape.
        return !level.isOutsideBuildHeight(overhead)
                && level.hasChunkAt(overhead)
                && level.getFluidState(overhead).isEmpty()
                && level.getBlockState(overhead).getCollisionShape(level, overhead).isEmpty();
    }

    /**
     * Used at placement for the block above each half, with the same test dockClear applies above
     * the owner.
     */
    private static boolean overheadClear(Level level, BlockPos foot) {
        BlockPos above = foot.above();
        return !level.isOutsideBuildHeight(above)
                && level.hasChunkAt(above)
                && level.getFluidState(above).isEmpty()
                && level.getBlockState(above).getCollisionShape(level, above).isEmpty();
    }

    /**
     * Undoes the facing's rotation around the owner's centre and scales to pixels, giving a
     * north-facing frame where x from 16 to 32 lies in the right half. UP and DOWN give -100 on
     * every axis.
     */
    private static double[] localHit(BlockPos owner, Direction facing, Vec3 hit) {
        double x = hit.x - owner.getX() - 0.5;
        double z = hit.z - owner.getZ() - 0.5;
        double localX;
        double localZ;
        switch (facing) {
            case EAST -> {
                localX = z;
                localZ = -x;
            }
            case SOUTH -> {
                localX = -x;
                localZ = -z;
            }
            case WEST -> {
                localX = -z;
                localZ = x;
            }
            case NORTH -> {
                localX = x;
                localZ = z;
            }
            default -> {
                return new double[]{-100, -100, -100};
            }
        }
        // For an owner at (10, 64, 20) facing north, a hit at (11.6, 65.5, 20.6) gives (25.6, 24,
        // 9.6), inside the lamp box.
        return new double[]{(localX + 0.5) * 16.0, (hit.y - owner.getY()) * 16.0, (localZ + 0.5) * 16.0};
    }

    public static int hitSlot(BlockPos owner, Direction facing, Vec3 hit) {
        double[] local = localHit(owner, facing, hit);
        // ArtDockLayout decides the slot from the local pixels; callers treat a negative result as
        // no slot.
        return ArtDockLayout.slotAtPlaced(local[0], local[1], local[2]);
    }

    public static boolean hitLamp(BlockPos owner, Direction facing, Vec3 hit) {
        double[] local = localHit(owner, facing, hit);
        // The lamp box lies in the right half (x 23 to 28) and above the top of the block (y 22.5
        // to 25, past 16).
        return local[0] >= 23.0 && local[0] <= 28.0
                && local[1] >= 22.5 && local[1] <= 25.0
                && local[2] >= 8.0 && local[2] <= 12.0;
    }

    public static boolean hitDrawing(BlockPos owner, Direction facing, Vec3 hit) {
        double[] local = localHit(owner, facing, hit);
        // DeskHitAreas tests the drawing area in the same pixel frame.
        return DeskHitAreas.drawing(local[0], local[1], local[2]);
    }

    private static void showStatus(Level level, BlockPos pos, BlockState state, Player player) {
        EngineeringDeskBlockEntity desk = accessible(level, pos, state, player);
        if (desk == null) {
            tell(player, "desk_unreadable");
            return;
        }
        player.displayClientMessage(Component.translatable("message.haibaras_traverse.desk_status",
                desk.status(0), desk.status(1), desk.status(2)), false);
        tell(player, "desk_help");
    }

    private static void tell(Player player, String key) {
        // Passing true shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable("message.haibaras_traverse." + key), true);
    }
}

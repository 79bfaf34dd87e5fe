/*
 * Defines how the survey pen item behaves when used. On a block it first offers the click to the
 * engineering desk, then to device placement, and only after those does ordinary use apply.
 * Clicking a survey stake block updates the stake selection stored on the pen, gives coloured
 * feedback and shows a message; using the pen in the air opens the survey menu. All changes to the
 * pen happen on the server.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.SurveySelection;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class SurveyPenItem extends Item {
  public SurveyPenItem(Properties properties) {
    super(properties);
  }

  @Override
  public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
    // The desk and placement handling need a player, so a click without one passes straight
    // through.
    if (context.getPlayer() == null) {
      return InteractionResult.PASS;
    }
    // A result other than PASS from the desk wins; only PASS moves on to device placement.
    InteractionResult desk = EngineeringDeskBlock.useDevice(context);
    return desk != InteractionResult.PASS ? desk : DevicePlacement.place(context);
  }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    Level level = context.getLevel();
    BlockPos pos = context.getClickedPos();
    // Clicks on any block other than a survey stake pass so that other handling can run.
    if (!level.getBlockState(pos).is(MeasurementMod.SURVEY_STAKE.get())) {
      return InteractionResult.PASS;
    }
    // The client does no work here and only returns success through sidedSuccess below.
    if (!level.isClientSide && context.getPlayer() instanceof ServerPlayer player) {
      ItemStack stack = context.getItemInHand();
      // Permissions are checked before the pen data is touched, so a refused click changes nothing
      // and returns FAIL.
      if (!player.mayBuild() || !level.mayInteract(player, pos)) {
        return InteractionResult.FAIL;
      }
      try {
        PenData.ensureId(stack);
        CompoundTag data = PenData.read(stack);
        SurveySelection selection = PenData.selection(data);
        // Each stake records the dimension id along with its block coordinates.
        String dimension = level.dimension().location().toString();
        SurveySelection.ClickResult result = selection.click(
            new SurveySelection.Stake(dimension, pos.getX(), pos.getY(), pos.getZ()));
        // Only the three results that change the selection are written back to the stack; a
        // rejected click leaves the stored selection as it was.
        if (result == SurveySelection.ClickResult.ADDED
            || result == SurveySelection.ClickResult.UNDONE
            || result == SurveySelection.ClickResult.CLOSED) {
          PenData.setSelection(stack, selection, dimension);
        }
        boolean ok = result == SurveySelection.ClickResult.ADDED
            || result == SurveySelection.ClickResult.UNDONE
            || result == SurveySelection.ClickResult.CLOSED;
        DeviceFeedback.hand(player, stack, ok ? DeviceFeedback.WHITE : DeviceFeedback.RED, ok ? "select" : "error");
        // This switch expression has no default, so it compiles only while it covers every
        // ClickResult; adding a constant requires adding a message key here.
        String key = switch (result) {
          case ADDED -> "added";
          case UNDONE -> "undone";
          case CLOSED -> "closed";
          case ALREADY_CLOSED -> "already_closed";
          case DUPLICATE -> "duplicate";
          case WRONG_DIMENSION -> "dimension";
          case LIMIT_REACHED -> "limit";
          case INVALID_BOUNDARY -> "invalid_boundary";
        };
        // For example, a CLOSED result uses "message.haibaras_traverse.pen_closed" with the stake
        // count and x, y and z; true shows it on the action bar.
        player.displayClientMessage(Component.translatable(
            "message.haibaras_traverse.pen_" + key,
            selection.selectedStakes().size(), pos.getX(), pos.getY(), pos.getZ()), true);
      } catch (IllegalArgumentException invalid) {
        // Bad pen data throws IllegalArgumentException, which is reported in chat rather than on
        // the action bar.
        player.displayClientMessage(Component.translatable("message.haibaras_traverse.pen_invalid_data"), false);
      }
    }
    return InteractionResult.sidedSuccess(level.isClientSide);
  }

  @Override
  public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
    ItemStack stack = player.getItemInHand(hand);
    // Sneak-use passes and leaves the stack to other handlers.
    if (player.isShiftKeyDown()) {
      return InteractionResultHolder.pass(stack);
    }
    if (!level.isClientSide && player instanceof ServerPlayer serverPlayer && !player.isSpectator()) {
      openSurvey(serverPlayer, hand);
    }
    return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
  }

  /**
   * The item in the given hand and spectator mode are checked again here, because callers can
   * reach this method without going through use.
   */
  public static void openSurvey(ServerPlayer serverPlayer, InteractionHand hand) {
    ItemStack stack = serverPlayer.getItemInHand(hand);
    if (!(stack.getItem() instanceof SurveyPenItem) || serverPlayer.isSpectator()) {
      return;
    }
    try {
      PenData.ensureId(stack);
      // The server menu is built with the caller's serverPlayer, and the buffer callback lets
      // SurveyMenu.writeOpening send opening data to the client with the menu.
      serverPlayer.openMenu(new SimpleMenuProvider(
              (id, inventory, player) -> new SurveyMenu(id, serverPlayer, hand),
              Component.translatable("screen.haibaras_traverse.survey_title")),
          buffer -> SurveyMenu.writeOpening(buffer, serverPlayer, hand));
    } catch (IllegalArgumentException invalid) {
      serverPlayer.displayClientMessage(Component.translatable("message.haibaras_traverse.pen_invalid_data"), false);
      // When the pen data is invalid, any container that is open is closed as well.
      serverPlayer.closeContainer();
    }
  }

}

// Stand-in for the host game: a player with a profile, inventory, hands, menus and messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Every message shown to this player, oldest first, so a caller can read them. */
    public final List<Message> messages = new ArrayList<>();

    /** A chat line, or an action-bar line when actionBar is true. */
    public record Message(Component text, boolean actionBar) {
    }

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(getInventory(), !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Component getName() { return Component.literal(gameProfile.getName()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    public abstract boolean isCreative();

    @Override public abstract boolean isSpectator();

    public boolean mayBuild() { return getAbilities().mayBuild; }

    public boolean hasInfiniteMaterials() { return getAbilities().instabuild; }

    /**
     * Only the mayBuild ability counts here, while the game also lets an item's adventure-mode
     * placement rules allow the use.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return getAbilities().mayBuild; }

    @Override public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getInventory().getSelected() : getInventory().offhand.get(0);
    }

    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) getInventory().items.set(getInventory().selected, stack);
        else getInventory().offhand.set(0, stack);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}

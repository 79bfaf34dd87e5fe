// Stand-in for the host game: a player's 36 slots, armour and offhand, keeping stack objects.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player player;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    /** The selected hotbar slot, 0 to 8. */
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() { return 41; }

    /** Slots 0-35 are the main items, 36-39 armour, 40 the offhand. */
    public ItemStack getItem(int slot) {
        if (slot < 36) return items.get(slot);
        if (slot < 40) return armor.get(slot - 36);
        return offhand.get(slot - 40);
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < 36) items.set(slot, stack);
        else if (slot < 40) armor.set(slot - 36, stack);
        else offhand.set(slot - 40, stack);
    }

    public ItemStack getSelected() { return items.get(selected); }

    /** Merges into a matching stack or takes the first empty slot; false when the stack did not fit. */
    public boolean add(ItemStack stack) {
        for (ItemStack held : items) {
            if (stack.isEmpty()) return true;
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && held.getCount() < held.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.copy());
                stack.setCount(0);
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    public void setChanged() {}

    /** Calls inventoryTick of every item with the stack in its slot; only the selected hotbar slot is selected. */
    public void tick() {
        for (List<ItemStack> compartment : List.of(items, armor, offhand)) {
            for (int slot = 0; slot < compartment.size(); slot++) {
                ItemStack stack = compartment.get(slot);
                if (!stack.isEmpty()) stack.inventoryTick(player.level(), player, slot, compartment == items && selected == slot);
            }
        }
    }
}

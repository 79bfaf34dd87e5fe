// Stand-in for the host game: a count of an item with its data components held on the stack.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    /**
     * The game reads the stack's max stack size component, defaulting from the item; this stub
     * uses only the item's value and ignores any such component.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    /** Takes up to amount items into a new stack with the same components. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    /**
     * Only components set on this stack are seen; the game also returns the item's default
     * components, where this stub gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) throw new UnsupportedOperationException("The empty stack holds no data");
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<T> type) { return (T) components.remove(type); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public InteractionResult onItemUseFirst(UseOnContext context) { return getItem().onItemUseFirst(this, context); }
    /**
     * The game's useOn also applies the adventure-mode placement check and awards the item-used
     * statistic; this stub only forwards.
     */
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) { getItem().inventoryTick(this, level, entity, slot, selected); }

    /** {id, count, components}; components is left out when there are none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        if (!components.isEmpty()) {
            CompoundTag saved = new CompoundTag();
            components.forEach((type, value) -> saved.put(type.id().toString(), ((DataComponentType) type).encode(value)));
            tag.put("components", saved);
        }
        return tag;
    }

    /** Empty for an unknown item, a count outside 1..99, or an unknown or malformed component. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id", Tag.TAG_STRING)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = BuiltInRegistries.ITEM.get(id);
        int count = compound.contains("count") ? compound.getInt("count") : 1;
        if (item == Items.AIR || !compound.contains("count", Tag.TAG_ANY_NUMERIC) && compound.contains("count")
                || count < 1 || count > 99) return Optional.empty();
        ItemStack stack = new ItemStack(item, count);
        if (compound.contains("components")) {
            if (!compound.contains("components", Tag.TAG_COMPOUND)) return Optional.empty();
            CompoundTag saved = compound.getCompound("components");
            for (String key : saved.getAllKeys()) {
                DataComponentType<?> type = DataComponents.TYPES.stream()
                        .filter(candidate -> candidate.id().toString().equals(key)).findFirst().orElse(null);
                if (type == null) return Optional.empty();
                try {
                    stack.components.put(type, type.decode(saved.get(key)));
                } catch (IllegalArgumentException malformed) {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(stack);
    }

    @Override public String toString() { return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components); }
}

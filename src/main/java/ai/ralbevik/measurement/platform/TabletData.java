/*
 * Stores a tablet's id in the stack's custom data under KEY, as a compound that holds schema 1 and
 * the id. ensure creates this compound on first use and returns the id that already exists after
 * that; read checks the compound strictly. Both methods require a stack of exactly one
 * MapTabletItem.
 */
package ai.ralbevik.measurement.platform;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class TabletData {
  public static final String KEY = "haibaras_traverse_tablet";
  /**
   * The compound must have exactly these two keys; any extra key makes it invalid.
   */
  private static final Set<String> KEYS = Set.of("schema", "id");

  private TabletData() {
  }

  public static UUID ensure(ItemStack stack) {
    requireTablet(stack);
    CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    // Any existing value under KEY goes through read, so a malformed value throws rather than
    // being replaced.
    if (custom.contains(KEY)) {
      return read(stack);
    }
    UUID id = UUID.randomUUID();
    CompoundTag reference = new CompoundTag();
    reference.putInt("schema", 1);
    reference.putUUID("id", id);
    custom.put(KEY, reference);
    // copyTag returned a copy, so the changed tag has to be set back on the stack.
    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
    return id;
  }

  public static UUID read(ItemStack stack) {
    requireTablet(stack);
    CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    if (!custom.contains(KEY, Tag.TAG_COMPOUND)) {
      throw new IllegalArgumentException("Invalid tablet reference");
    }
    CompoundTag reference = custom.getCompound(KEY);
    if (!reference.getAllKeys().equals(KEYS)
        || !reference.contains("schema", Tag.TAG_INT)
        || reference.getInt("schema") != 1
        || !reference.hasUUID("id")) {
      throw new IllegalArgumentException("Unsupported tablet reference");
    }
    return reference.getUUID("id");
  }

  private static void requireTablet(ItemStack stack) {
    // Stacks of more than one tablet are rejected along with any other item.
    if (stack.getCount() != 1 || !(stack.getItem() instanceof MapTabletItem)) {
      throw new IllegalArgumentException("A single tablet is required");
    }
  }
}

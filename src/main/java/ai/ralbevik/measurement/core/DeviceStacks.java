/*
 * Defines the stacking rule: at most three devices, all of one kind, or exactly one pen with one
 * notebook in either order. canAdd checks the current stack, appends to a copy and validates the
 * result.
 */
package ai.ralbevik.measurement.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Rules for which device kinds may be stacked together. */
public final class DeviceStacks {
    public static final int MAX_DEVICES = 3;

    public enum Kind { PEN, TABLET, NOTEBOOK }

    private DeviceStacks() {}

    public static boolean valid(List<Kind> stack) {
        if (stack == null || stack.size() > MAX_DEVICES || stack.stream().anyMatch(Objects::isNull)) return false;
        // An empty stack is valid, and so is any stack of up to three entries of the same kind.
        if (stack.isEmpty() || stack.stream().allMatch(kind -> kind == stack.get(0))) return true;
        return stack.size() == 2 && stack.contains(Kind.PEN) && stack.contains(Kind.NOTEBOOK);
    }

    public static boolean canAdd(List<Kind> stack, Kind incoming) {
        // A stack that is already invalid or already full rejects any addition, and so does a null
        // incoming kind.
        if (!valid(stack) || incoming == null || stack.size() == MAX_DEVICES) return false;
        List<Kind> proposed = new ArrayList<>(stack);
        proposed.add(incoming);
        return valid(proposed);
    }
}

// Stand-in for the host game: a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private Tooltip() {}

    public static Tooltip create(Component message) { return new Tooltip(); }
}

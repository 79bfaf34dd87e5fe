// Stand-in for the host game: a text component that more text can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /**
     * Gives the shown text, unlike the game's debug-form toString.
     */
    @Override public String toString() { return getString(); }
}

// Stand-in for the host game: chat and screen text.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();

    List<Component> getSiblings();

    /** The shown text: the contents' text followed by the siblings'. */
    default String getString() {
        StringBuilder text = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    /**
     * Text has no style in this stub, so a copy carries only the contents and the siblings.
     */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        getSiblings().forEach(copy::append);
        return copy;
    }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}

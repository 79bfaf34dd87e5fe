// Stand-in for the host game: what a text component holds before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text these contents show. */
    String text();
}

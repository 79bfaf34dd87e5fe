// Stand-in for the host game: the keyboard library, with no window; keys held are set by the caller.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

public final class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257, GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_KP_ENTER = 335, GLFW_KEY_LEFT_ALT = 342, GLFW_KEY_RIGHT_ALT = 346;
    /** Keys the caller holds down. */
    public static final Set<Integer> HELD = new HashSet<>();

    private GLFW() {}

    public static int glfwGetKey(long window, int key) { return HELD.contains(key) ? GLFW_PRESS : GLFW_RELEASE; }
}

// Stand-in for the host game: key codes (the keyboard library's values).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_NUMPADENTER = 335;

    private InputConstants() {}
}

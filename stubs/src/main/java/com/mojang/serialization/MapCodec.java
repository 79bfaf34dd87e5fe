// Stand-in for the host game: a block's codec; nothing encodes blocks here.
package com.mojang.serialization;

import java.util.function.Function;

public final class MapCodec<A> {
    public MapCodec(Function<?, A> factory) {
    }
}

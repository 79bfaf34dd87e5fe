// Stand-in for the host game: a block's codec, kept only as the factory it was made from.
package com.mojang.serialization;

import java.util.function.Function;

public final class MapCodec<A> {
    private final Function<?, A> factory;

    public MapCodec(Function<?, A> factory) {
        this.factory = factory;
    }

    public Function<?, A> factory() { return factory; }
}

/*
 * Declares the client feedback config: one boolean, reducedFlashes, default false, built once in
 * the static initializer into SPEC for registration.
 */
package ai.ralbevik.measurement.platform;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FeedbackSettings {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue REDUCED_FLASHES;

    static {
        var builder = new ModConfigSpec.Builder();
        REDUCED_FLASHES = builder
                .comment("Use steady, brief indicators instead of blinking error lights.")
                .define("reducedFlashes", false);
        SPEC = builder.build();
    }
}

// Stand-in for the host game: survival, creative, adventure or spectator.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public void updatePlayerAbilities(Abilities abilities) {
        abilities.mayBuild = this == SURVIVAL || this == CREATIVE;
        abilities.instabuild = this == CREATIVE;
    }

    public boolean isCreative() { return this == CREATIVE; }
}

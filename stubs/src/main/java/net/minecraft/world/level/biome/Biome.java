// Stand-in for the host game: a biome's colours.
package net.minecraft.world.level.biome;

public class Biome {
    private final int waterColor;
    private final int grassColor;
    private final int foliageColor;

    public Biome(int waterColor, int grassColor, int foliageColor) {
        this.waterColor = waterColor;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    public int getWaterColor() { return waterColor; }
    /**
     * Ignores x and z; the game's swamp grass uses them.
     */
    public int getGrassColor(double x, double z) { return grassColor; }
    public int getFoliageColor() { return foliageColor; }
}

// Stand-in for the host game: the loader's generic screen for a mod's config.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable(mod.getModId() + ".configuration.title"));
        this.mod = mod;
        this.parent = parent;
    }

    /** A button for each boolean value of the mod's configs, labelled from MODID.configuration.NAME: a press flips the value and saves its file. */
    @Override
    protected void init() {
        int y = 40;
        for (ModConfig config : mod.getConfigs()) {
            ModConfigSpec spec = (ModConfigSpec) config.getSpec();
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                if (!(value instanceof ModConfigSpec.BooleanValue flag)) continue;
                addRenderableWidget(Button.builder(Component.translatable(mod.getModId() + ".configuration." + value.getPath()),
                        button -> { flag.set(!flag.get()); spec.save(); }).bounds(width / 2 - 100, y, 200, 20).build());
                y += 24;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFFFF);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}

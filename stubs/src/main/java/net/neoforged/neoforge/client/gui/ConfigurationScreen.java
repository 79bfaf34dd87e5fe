// Stand-in for the host game: the loader's generic screen for a mod's config.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    public ConfigurationScreen(ModContainer mod, Screen parent) { super(Component.translatable("neoforge.configuration.title")); }
}

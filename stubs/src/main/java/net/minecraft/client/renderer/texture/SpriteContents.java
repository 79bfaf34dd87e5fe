// Stand-in for the host game: the image behind a sprite, here its name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public record SpriteContents(ResourceLocation name) {}

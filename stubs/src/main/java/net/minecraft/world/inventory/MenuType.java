// Stand-in for the host game: a kind of menu, which builds the client menu from the opening bytes.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> factory;

    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data) {
        return factory.create(containerId, inventory, data);
    }
}

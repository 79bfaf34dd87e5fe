// Stand-in for the host game: a loaded mod: its id, bus, configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/**
 * Unlike NeoForge's abstract class, this one is built from a bare mod id and bus, and
 * getCustomExtension throws on a supplier returning null, where NeoForge returns empty.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }
    public List<ModConfig> getConfigs() { return configs; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        registerExtensionPoint(point, (Supplier<T>) () -> extension);
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> extension = extensionPoints.get(point);
        return extension == null ? Optional.empty() : Optional.of((T) extension.get());
    }
}

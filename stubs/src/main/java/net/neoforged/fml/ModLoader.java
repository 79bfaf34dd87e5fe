// Stand-in for the host game: finds the mod on the class path, builds its bus, constructs it and fires the loading events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mods once per process. A mod is a class-path folder, or a jar with
 * META-INF/neoforge.mods.toml, holding a class annotated with @Mod; its @EventBusSubscriber
 * classes are found the same way.
 */
public final class ModLoader {
    private static final String MOD = "L" + Mod.class.getName().replace('.', '/') + ";";
    private static final String SUBSCRIBER = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";
    private static Dist dist;

    private ModLoader() {}

    /** The dist the mods were loaded for; null before loading. */
    public static Dist getDist() { return dist; }

    /**
     * Builds each mod's bus, constructs its @Mod class with its bus and container, registers its
     * subscribers on the bus and dist they name, then fires the registers, the payload
     * registration, the config loading from the game folder and, for the client, the client's setup events.
     */
    public static synchronized void load(Dist loadDist) {
        if (dist != null) {
            if (dist != loadDist) throw new IllegalStateException("Mods are already loaded for " + dist);
            return;
        }
        // The vanilla content is registered before any mod's.
        Blocks.AIR.defaultBlockState();
        Items.AIR.asItem();
        Fluids.WATER.defaultFluidState();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModContainer> containers = new ArrayList<>();
        // Any class-path folder counts, with or without a mods.toml, and any @Mod id is accepted;
        // the game only loads mod ids that a mods.toml declares.
        for (Path root : roots()) {
            Map<String, byte[]> classes = classes(root);
            for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
                if (!contains(entry.getValue(), MOD)) continue;
                Class<?> modClass = load(entry.getKey(), loader);
                Mod mod = modClass.getAnnotation(Mod.class);
                if (mod == null) continue;
                IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                ModContainer container = new ModContainer(mod.value(), modBus);
                ModList.get().add(container);
                construct(modClass, modBus, container, loadDist);
                for (Map.Entry<String, byte[]> other : classes.entrySet()) {
                    if (!contains(other.getValue(), SUBSCRIBER)) continue;
                    Class<?> subscriber = load(other.getKey(), loader);
                    EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
                    if (annotation == null || !annotation.modid().isEmpty() && !annotation.modid().equals(mod.value())
                            || !Arrays.asList(annotation.value()).contains(loadDist)) continue;
                    (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
                }
                containers.add(container);
            }
        }
        if (containers.isEmpty()) throw new IllegalStateException("No @Mod class on the class path");
        dist = loadDist;
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.values()) {
            postToMods(containers, new RegisterEvent((ResourceKey<? extends Registry<?>>) registry.key(), registry));
        }
        postToMods(containers, new RegisterPayloadHandlersEvent());
        // The game folder, a new temporary one per process; each config is read from its config folder.
        Path gameFolder;
        try {
            gameFolder = Files.createTempDirectory("client");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ModContainer container : containers)
            container.getConfigs().forEach(config -> config.getSpec().load(gameFolder.resolve("config").resolve(config.getFileName())));
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        containers.forEach(container -> namespaces.add(container.getModId()));
        Language.loadDefault(namespaces);
        // No common, dedicated server or load-complete setup events fire here; the game fires
        // FMLCommonSetupEvent for both dists.
        if (loadDist == Dist.CLIENT) {
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            postToMods(containers, setup);
            setup.runEnqueuedWork();
            // The client: one per process.
            Minecraft minecraft = new Minecraft(gameFolder.toFile());
            postToMods(containers, new RegisterMenuScreensEvent());
            postToMods(containers, new EntityRenderersEvent.RegisterRenderers(minecraft.getBlockEntityRenderDispatcher()));
            // Only the item colour event fires; the game also fires
            // RegisterColorHandlersEvent.Block for block colours.
            postToMods(containers, new RegisterColorHandlersEvent.Item(minecraft.getItemColors()));
        }
    }

    private static void postToMods(List<ModContainer> containers, Event event) {
        for (ModContainer container : containers) container.getEventBus().post(event);
    }

    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container, Dist loadDist) {
        try {
            // The first public constructor in reflection order is used, and any parameter other
            // than the bus, container or dist gets null; the game requires exactly one public
            // constructor and rejects other parameter types.
            Constructor<?> constructor = modClass.getConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> type == IEventBus.class ? modBus
                    : type == ModContainer.class ? container : type == Dist.class ? loadDist : null).toArray();
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException("Mod class " + modClass + " has no usable public constructor", e);
        }
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Class-path folders, and jars that name themselves mods. */
    private static List<Path> roots() {
        List<Path> roots = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path path = Path.of(entry);
            if (Files.isDirectory(path)) roots.add(path);
            else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    if (jar.getEntry("META-INF/neoforge.mods.toml") != null) roots.add(path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return roots;
    }

    /** The class files of a folder or jar by class name. */
    private static Map<String, byte[]> classes(Path root) {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        classes.put(className(root.relativize(file).toString().replace(java.io.File.separatorChar, '/')), Files.readAllBytes(file));
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                        if (!entry.getName().endsWith(".class") || entry.getName().startsWith("META-INF/")) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            classes.put(className(entry.getName()), in.readAllBytes());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return classes;
    }

    private static String className(String file) { return file.substring(0, file.length() - ".class".length()).replace('/', '.'); }

    private static boolean contains(byte[] bytes, String text) {
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i + needle.length <= bytes.length; i++) {
            for (int j = 0; j < needle.length; j++) if (bytes[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}

// Stand-in for FML's ModLoader (not the real class): the host's entry points to build mod buses, construct @Mod classes and post mod-bus events.
package net.neoforged.fml;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    /** Registries whose entries others refer to come first, as in the game; creative tabs last. */
    private static final List<String> ORDER = List.of("minecraft:block", "minecraft:fluid", "minecraft:data_component_type",
            "minecraft:entity_type", "minecraft:item");
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {}

    /**
     * Builds a mod bus and container for modId, then constructs each given class whose @Mod names that id and the
     * dist, in the given order. Constructors may take IEventBus, ModContainer and Dist in any order.
     */
    public static ModContainer loadMod(String modId, Dist dist, Class<?>... modClasses) {
        ModContainer container = new ModContainer(modId, BusBuilder.builder().build());
        MODS.add(container);
        for (Class<?> modClass : modClasses) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId) || !Arrays.asList(mod.dist()).contains(dist)) continue;
            construct(modClass, container, dist);
        }
        return container;
    }

    private static void construct(Class<?> modClass, ModContainer container, Dist dist) {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type ->
                type == IEventBus.class ? container.getEventBus()
                        : type == ModContainer.class ? container
                        : type == Dist.class ? dist
                        : null).toArray();
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to construct " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct " + modClass.getName(), e);
        }
    }

    public static List<ModContainer> getMods() { return List.copyOf(MODS); }

    /** Posts the event on every mod bus, in load order. */
    public static <T extends Event> T postEvent(T event) {
        for (ModContainer mod : MODS) mod.getEventBus().post(event);
        return event;
    }

    /**
     * One RegisterEvent per registry that has a DeferredRegister (blocks, data components, entity types, items first;
     * registers no mod bus took are filled in too), then EntityAttributeCreationEvent (into DefaultAttributes),
     * RegisterCapabilitiesEvent and RegisterPayloadHandlersEvent.
     */
    public static void postRegistration() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(DeferredRegister.allRegistryKeys());
        keys.sort(Comparator.comparingInt(ModLoader::rank));
        for (ResourceKey<? extends Registry<?>> key : keys) {
            Registry<?> registry = registry(key);
            if (registry == null) throw new IllegalStateException("No registry for " + key);
            RegisterEvent event = postEvent(new RegisterEvent(key, registry));
            DeferredRegister.addUnattached(event);
        }
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        postEvent(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        postEvent(new RegisterCapabilitiesEvent());
        postEvent(new RegisterPayloadHandlersEvent());
    }

    private static int rank(ResourceKey<? extends Registry<?>> key) {
        String id = key.location().toString();
        if (id.equals("minecraft:creative_mode_tab")) return Integer.MAX_VALUE;
        int index = ORDER.indexOf(id);
        return index < 0 ? ORDER.size() : index;
    }

    /** The registry of a key: NeoForge's own, or the BuiltInRegistries field with that key. */
    public static Registry<?> registry(ResourceKey<? extends Registry<?>> key) {
        if (key.equals(NeoForgeRegistries.Keys.ATTACHMENT_TYPES)) return NeoForgeRegistries.ATTACHMENT_TYPES;
        for (Field field : BuiltInRegistries.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Registry.class.isAssignableFrom(field.getType())) continue;
            try {
                Registry<?> registry = (Registry<?>) field.get(null);
                if (registry != null && registry.key().equals(key)) return registry;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}

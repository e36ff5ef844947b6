/*
 * Turns block strings into BlockStates and memoises each result by its exact input text. parse
 * checks the cache and otherwise calls parseUncached. That method splits the block id from the
 * bracketed property list, looks the id up in the block registry, then applies each name=value
 * pair through with. An unknown id yields air, and a bad property is skipped, both reported
 * through warn, which logs each distinct message once. clear empties only the state cache, so a
 * warning that was already logged stays suppressed.
 */
package dev.lorvilor.settlement;

import dev.lorvilor.LorviLor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Builds a BlockState from a string like {@code minecraft:oak_fence[east=true,north=true]}.
 * Results are memoised per input string.
 */
public final class BlockStrings {

    /**
     * The key is the exact text, so spacing variants are parsed and stored separately. Fallback
     * air results are cached as well.
     */
    private static final Map<String, BlockState> CACHE = new HashMap<>();
    /** Warnings printed once per distinct problem, not once per block placed. */
    private static final Set<String> WARNED = new HashSet<>();

    private BlockStrings() {}

    public static synchronized BlockState parse(String text) {
        BlockState cached = CACHE.get(text);
        if (cached != null) return cached;
        BlockState parsed = parseUncached(text);
        CACHE.put(text, parsed);
        return parsed;
    }

    private static BlockState parseUncached(String text) {
        int props = text.indexOf('[');
        String idPart = props < 0 ? text : text.substring(0, props);
        ResourceLocation id = ResourceLocation.tryParse(idPart.trim());
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            warn("Settlement: unknown block '" + idPart + "', using air");
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        if (props < 0) return state;

        int close = text.lastIndexOf(']');
        // Without a closing bracket after '[', the body runs to the end, e.g.
        // "minecraft:oak_fence[east=true" gives "east=true".
        String body = text.substring(props + 1, close > props ? close : text.length());
        for (String pair : body.split(",")) {
            int equals = pair.indexOf('=');
            // Skips empty pieces and pairs with no name, such as "" or "=true".
            if (equals <= 0) continue;
            String name = pair.substring(0, equals).trim();
            String value = pair.substring(equals + 1).trim();
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            if (property == null) {
                warn("Settlement: block " + idPart + " has no property '" + name + "'");
                continue;
            }
            BlockState applied = with(state, property, value);
            if (applied == null) {
                warn("Settlement: invalid value '" + value + "' for " + idPart + "[" + name + "]");
                continue;
            }
            state = applied;
        }
        return state;
    }

    /**
     * The type parameter captures the wildcard property's value type so setValue compiles. The
     * result is null when the raw value is not allowed.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String raw) {
        Optional<T> value = property.getValue(raw);
        return value.map(v -> state.setValue(property, v)).orElse(null);
    }

    private static void warn(String message) {
        // Set.add returns false for a repeated message, so it is not logged again.
        if (WARNED.add(message)) LorviLor.LOGGER.warn(message);
    }

    /** Forgets all cached states. */
    public static synchronized void clear() {
        CACHE.clear();
    }
}

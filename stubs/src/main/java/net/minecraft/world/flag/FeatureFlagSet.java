// Stand-in for Minecraft's FeatureFlagSet (not the real class): only the members the mod calls.
package net.minecraft.world.flag;

import java.util.Set;

/** Named experimental features; every vanilla feature counts as enabled here. */
public record FeatureFlagSet(Set<String> flags) {
    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

}

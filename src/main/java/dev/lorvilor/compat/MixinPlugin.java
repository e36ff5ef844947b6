package dev.lorvilor.compat;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Gates the TaCZ and Epic Fight mixins on whether each mod is actually
 * installed.
 *
 * <p>The detection is two-tiered:
 * <ol>
 *   <li>the NeoForge loading mod list; and</li>
 *   <li>if that throws, a resource presence check on a class of the mod.</li>
 * </ol>
 */
public final class MixinPlugin implements IMixinConfigPlugin {
    private static final String TACZ_PACKAGE = "com.tacz.guns.";
    private static final String EPIC_FIGHT_PACKAGE = "yesman.epicfight.";

    private boolean tacz;
    private boolean epicFight;

    @Override
    public void onLoad(String mixinPackage) {
        // Both flags are set once here, before any target is checked, so shouldApplyMixin only
        // reads them.
        tacz = isModPresent("tacz", "com/tacz/guns/GunMod.class");
        epicFight = isModPresent("epicfight", "yesman/epicfight/main/EpicFightMod.class");
    }

    private static boolean isModPresent(String modId, String marker) {
        try {
            // An absent mod gives null here, which counts as not installed.
            return LoadingModList.get().getModFileById(modId) != null;
        } catch (Throwable t) {
            // The mod list is unavailable; fall back to looking for the
            // mod's class file on this class's loader.
            return MixinPlugin.class.getClassLoader().getResource(marker) != null;
        }
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // A mixin aimed at a TaCZ or Epic Fight class applies only if that mod was found; any
        // other target always applies.
        if (targetClassName.startsWith(TACZ_PACKAGE)) return tacz;
        if (targetClassName.startsWith(EPIC_FIGHT_PACKAGE)) return epicFight;
        return true;
    }

    @Override
    public String getRefMapperConfig() { return null; }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() { return null; }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}

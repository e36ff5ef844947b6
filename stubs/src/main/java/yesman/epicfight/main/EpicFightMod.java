// Stand-in for Epic Fight's mod entry (not the real class): registers its weapons, posts the animation registry event to the mods, gives patched humanoid mobs Epic Fight's melee goals.
package yesman.epicfight.main;

import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;
import yesman.epicfight.world.entity.ai.goal.AnimatedAttackGoal;
import yesman.epicfight.world.entity.ai.goal.TargetChasingGoal;
import yesman.epicfight.world.item.EpicFightItems;

@Mod(EpicFightMod.MODID)
public class EpicFightMod {
    public static final String MODID = "epicfight";

    public EpicFightMod(IEventBus modBus, ModContainer container) {
        EpicFightItems.ITEMS.register(modBus);
        NeoForge.EVENT_BUS.addListener(EpicFightMod::onJoin);
        // Once every mod is built, each mod bus gets the animation registry event (as Epic Fight posts it to all mods).
        modBus.addListener((FMLCommonSetupEvent event) -> ModLoader.postEvent(new AnimationManager.AnimationRegistryEvent()));
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof PathfinderMob mob)) return;
        HumanoidMobPatch<?> patch = EpicFightCapabilities.getEntityPatch(mob, HumanoidMobPatch.class);
        if (patch == null || mob.goalSelector.getAvailableGoals().stream()
                .anyMatch(goal -> goal.getGoal() instanceof AnimatedAttackGoal)) return;
        mob.goalSelector.addGoal(1, new AnimatedAttackGoal(patch));
        mob.goalSelector.addGoal(2, new TargetChasingGoal(patch, 1.0));
    }
}

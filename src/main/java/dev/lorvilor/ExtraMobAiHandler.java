package dev.lorvilor;

import dev.lorvilor.compat.GuardVillagers;

import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Adds the AI goals matching a mob's gear when it joins a level, for mobs on an extra-mobs list
 * and for mobs that carry a rolled loadout.
 */
public final class ExtraMobAiHandler {

    private ExtraMobAiHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Goals are only added on the server side.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof PathfinderMob mob)) {
            return;
        }
        // Guard Villagers' guards are left alone.
        if (GuardVillagers.isGuard(mob)) {
            return;
        }
        // The checks below read config values, so mobs joining before the config is loaded get
        // nothing.
        if (!Config.SPEC.isLoaded()) {
            return;
        }
        if (mob.getPersistentData().getBoolean("lorvilor:pending")) {
            // A mob still marked pending is skipped here.
            return;
        }
        // A mob that is not listed still gets goals if it carries a loadout mark, whether from
        // roll() or markLoadout().
        if (Config.isExtraEntity(mob.getType())
                || ExtraMobs.loadout(mob) != null) {
            ExtraMobs.addGoals(mob);
        }
    }
}

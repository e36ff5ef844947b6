// Stand-in for Minecraft's LightningBolt (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private final Set<Entity> hit = new HashSet<>();

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean b) { visualOnly = b; }

    /** Strikes entities within 3 blocks once (each may be spared by a cancelled EntityStruckByLightningEvent). */
    @Override
    public void tick() {
        super.tick();
        if (!visualOnly && level() instanceof ServerLevel level && life == 2) {
            for (Entity e : level.getEntities(this, getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive)) {
                if (!hit.add(e)) continue;
                if (NeoForge.EVENT_BUS.post(new EntityStruckByLightningEvent(e, this)).isCanceled()) continue;
                e.thunderHit(level, this);
            }
        }
        if (--life < 0) discard();
    }
}

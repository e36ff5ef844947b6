// Stand-in for Iron's Spells' spells (not the real classes): a few attack, support and defence spells with their effects.
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BuiltinSpells {
    @FunctionalInterface
    interface Effect {
        void apply(Level level, int spellLevel, LivingEntity caster);
    }

    static final class Spell extends AbstractSpell {
        private final Effect effect;

        Spell(String path, SchoolType school, int maxLevel, int mana, int manaPerLevel, int cooldown, int castTime,
              CastType type, Effect effect) {
            super(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path), school, maxLevel, mana, manaPerLevel,
                    cooldown, castTime, type);
            this.effect = effect;
        }

        @Override
        protected void applyEffect(Level level, int spellLevel, LivingEntity caster) {
            effect.apply(level, spellLevel, caster);
        }
    }

    public static final AbstractSpell NONE = new Spell("none", null, 0, 0, 0, 0, 0, CastType.NONE, (l, s, c) -> {});

    public static final List<AbstractSpell> ALL = List.of(
            new Spell("firebolt", SchoolType.FIRE, 10, 15, 1, 20, 0, CastType.INSTANT, (l, s, c) -> {
                // The firebolt hits at once along the caster's line of view, unlike Iron's Spells,
                // whose firebolt launches a projectile.
                LivingEntity hit = firstOnRay(c, 32);
                if (hit != null && hit.hurt(c.damageSources().indirectMagic(c, c), 5 + s)) hit.igniteForSeconds(3);
            }),
            new Spell("icicle", SchoolType.ICE, 10, 15, 1, 20, 0, CastType.INSTANT, (l, s, c) -> {
                // The icicle is likewise an instant ray hit, where Iron's Spells fires an icicle
                // projectile.
                LivingEntity hit = firstOnRay(c, 32);
                if (hit != null && hit.hurt(c.damageSources().indirectMagic(c, c), 4 + s))
                    hit.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
            }),
            new Spell("lightning_bolt", SchoolType.LIGHTNING, 10, 40, 5, 100, 20, CastType.LONG,
                    (l, s, c) -> blast(c, rayEnd(c, 24), 1.5, 8 + 2 * s)),
            new Spell("electrocute", SchoolType.LIGHTNING, 10, 30, 2, 200, 60, CastType.CONTINUOUS, (l, s, c) -> {
                for (double d = 1; d <= 8; d += 1) blast(c, c.getEyePosition().add(c.getViewVector(1.0F).scale(d)), 0.8, 2 + s);
            }),
            new Spell("divine_smite", SchoolType.HOLY, 5, 25, 3, 100, 0, CastType.INSTANT,
                    (l, s, c) -> blast(c, c.position().add(c.getViewVector(1.0F).scale(2)).add(0, 1, 0), 1.8, 6 + s)),
            new Spell("heal", SchoolType.HOLY, 10, 25, 3, 200, 0, CastType.INSTANT, (l, s, c) -> c.heal(4 + 2 * s)),
            new Spell("blessing_of_life", SchoolType.HOLY, 5, 35, 5, 300, 20, CastType.LONG, (l, s, c) -> {
                LivingEntity ally = firstOnRay(c, 16);
                (ally != null ? ally : c).heal(6 + 2 * s);
            }),
            new Spell("oakskin", SchoolType.NATURE, 10, 35, 3, 600, 0, CastType.INSTANT, (l, s, c) -> {
                c.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, (s - 1) / 3));
                c.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 0));
            }),
            new Spell("shield", SchoolType.EVOCATION, 5, 30, 5, 600, 0, CastType.INSTANT,
                    (l, s, c) -> c.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, Math.min(3, 1 + s / 2)))));

    private BuiltinSpells() {}

    static Vec3 rayEnd(LivingEntity caster, double range) {
        LivingEntity hit = firstOnRay(caster, range);
        return hit != null ? hit.getBoundingBox().getCenter()
                : caster.getEyePosition().add(caster.getViewVector(1.0F).scale(range));
    }

    /** The nearest living entity whose box the caster's line of view crosses within range. */
    static LivingEntity firstOnRay(LivingEntity caster, double range) {
        Vec3 from = caster.getEyePosition();
        Vec3 to = from.add(caster.getViewVector(1.0F).scale(range));
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : caster.level().getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1.0),
                e -> e != caster && e.isAlive())) {
            var point = candidate.getBoundingBox().inflate(0.3).clip(from, to);
            if (point.isPresent() && point.get().distanceToSqr(from) < bestDistance) {
                bestDistance = point.get().distanceToSqr(from);
                best = candidate;
            }
        }
        return best;
    }

    static void blast(LivingEntity caster, Vec3 center, double radius, float damage) {
        for (LivingEntity victim : caster.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius), e -> e != caster && e.isAlive())) {
            victim.hurt(caster.damageSources().indirectMagic(caster, caster), damage);
        }
    }
}

// Stand-in for Epic Fight's Animations (not the real class): the animations the mod plays, with their lengths in ticks.
package yesman.epicfight.gameasset;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class Animations {
    public static final AnimationAccessor<AttackAnimation> SWEEPING_EDGE = attack("biped/skill/sweeping_edge", 16);
    public static final AnimationAccessor<AttackAnimation> DANCING_EDGE = attack("biped/skill/dancing_edge", 24);
    public static final AnimationAccessor<AttackAnimation> THE_GUILLOTINE = attack("biped/skill/the_guillotine", 20);
    public static final AnimationAccessor<AttackAnimation> STEEL_WHIRLWIND = attack("biped/skill/steel_whirlwind", 24);
    public static final AnimationAccessor<AttackAnimation> SHARP_STAB = attack("biped/skill/sharp_stab", 14);
    public static final AnimationAccessor<AttackAnimation> RUSHING_TEMPO1 = attack("biped/skill/rushing_tempo1", 14);
    public static final AnimationAccessor<AttackAnimation> RUSHING_TEMPO2 = attack("biped/skill/rushing_tempo2", 14);
    public static final AnimationAccessor<AttackAnimation> RUSHING_TEMPO3 = attack("biped/skill/rushing_tempo3", 14);
    public static final AnimationAccessor<AttackAnimation> BATTOJUTSU = attack("biped/skill/battojutsu", 22);
    public static final AnimationAccessor<AttackAnimation> BATTOJUTSU_DASH = attack("biped/skill/battojutsu_dash", 22);
    public static final AnimationAccessor<AttackAnimation> HEARTPIERCER = attack("biped/skill/heartpiercer", 18);
    public static final AnimationAccessor<AttackAnimation> RELENTLESS_COMBO = attack("biped/skill/relentless_combo", 26);
    public static final AnimationAccessor<AttackAnimation> EVISCERATE_FIRST = attack("biped/skill/eviscerate_first", 12);
    public static final AnimationAccessor<AttackAnimation> EVISCERATE_SECOND = attack("biped/skill/eviscerate_second", 12);
    public static final AnimationAccessor<AttackAnimation> METEOR_SLAM = attack("biped/skill/meteor_slam", 20);
    public static final AnimationAccessor<StaticAnimation> BIPED_DEMOLITION_LEAP_CHARGING = motion("biped/skill/demolition_leap_charging", 20);
    public static final AnimationAccessor<StaticAnimation> BIPED_DEMOLITION_LEAP = motion("biped/skill/demolition_leap", 12);
    public static final AnimationAccessor<StaticAnimation> BIPED_PHANTOM_ASCENT_FORWARD = motion("biped/skill/phantom_ascent_forward", 10);
    public static final AnimationAccessor<StaticAnimation> LONGSWORD_GUARD_ACTIVE_HIT1 = motion("biped/skill/longsword_guard_active_hit1", 8);
    public static final AnimationAccessor<StaticAnimation> LONGSWORD_GUARD_ACTIVE_HIT2 = motion("biped/skill/longsword_guard_active_hit2", 8);

    private Animations() {}

    /**
     * Each animation's length is the fixed tick count passed here. Epic Fight instead takes the
     * length from the animation data it loads.
     */
    private static AnimationAccessor<AttackAnimation> attack(String path, int ticks) {
        return AnimationAccessor.create(ResourceLocation.fromNamespaceAndPath("epicfight", path),
                accessor -> new AttackAnimation(ticks, accessor, Armatures.BIPED));
    }

    private static AnimationAccessor<StaticAnimation> motion(String path, int ticks) {
        return AnimationAccessor.create(ResourceLocation.fromNamespaceAndPath("epicfight", path),
                accessor -> new StaticAnimation(ticks, accessor, Armatures.BIPED));
    }
}

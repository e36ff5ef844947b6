// Stand-in for Minecraft's MobEffect (not the real class): only the members the mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    /**
     * Returns the id set by describedAs or a fixed key in this stub; Minecraft derives it from the
     * effect's registry name.
     */
    public String getDescriptionId() { return descriptionId == null ? "effect.unregistered" : descriptionId; }
    MobEffect describedAs(String id) {
        descriptionId = id;
        return this;
    }

    /** Per amplifier level the modifier amount is multiplied by (amplifier + 1). */
    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        modifiers.put(attribute, new AttributeModifier(id, amount, op));
        return this;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        modifiers.forEach((attr, mod) -> {
            AttributeInstance inst = map.getInstance(attr);
            if (inst != null) inst.addOrUpdateTransientModifier(new AttributeModifier(mod.id(), mod.amount() * (amplifier + 1), mod.operation()));
        });
    }

    public void removeAttributeModifiers(AttributeMap map) {
        modifiers.forEach((attr, mod) -> {
            AttributeInstance inst = map.getInstance(attr);
            if (inst != null) inst.removeModifier(mod.id());
        });
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** False ends the effect early. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
}

package dev.lorvilor.platform;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Attribute modifiers, with the platform's operation names mapped onto vanilla's. */
public final class Modifiers {
    private Modifiers() {
    }

    /** How a modifier's amount applies to the attribute's running value. */
    public enum Op {
        /**
         * Vanilla applies them in this order. Base 10 with ADD 2, MULTIPLY_BASE 0.5,
         * MULTIPLY_TOTAL 0.5: 12, then 12 + 6 = 18, then 18 × 1.5 = 27.
         */
        ADD, MULTIPLY_BASE, MULTIPLY_TOTAL
    }

    /**
     * The id identifies the modifier on an instance; has, get and remove look it up by this id.
     */
    public static AttributeModifier create(ResourceLocation id, double amount, Op op) {
        return new AttributeModifier(id, amount, vanilla(op));
    }

    /** Adds a modifier that survives save and reload. */
    public static void addPermanent(AttributeInstance instance, ResourceLocation id,
            double amount, Op op) {
        // Vanilla throws when a modifier with this id is already on the instance; remove it first
        // to change it.
        instance.addPermanentModifier(create(id, amount, op));
    }

    /** Adds a session-only modifier, replacing one with the same id. */
    public static void setTransient(AttributeInstance instance, ResourceLocation id,
            double amount, Op op) {
        instance.addOrUpdateTransientModifier(create(id, amount, op));
    }

    public static void remove(AttributeInstance instance, ResourceLocation id) {
        instance.removeModifier(id);
    }

    public static boolean has(AttributeInstance instance, ResourceLocation id) {
        // Checks only that the id is present, not its amount or operation.
        return instance.getModifier(id) != null;
    }

    /** True when the modifier adds a flat amount (vs a multiplier). */
    public static boolean isAdd(AttributeModifier modifier) {
        return modifier.operation() == AttributeModifier.Operation.ADD_VALUE;
    }

    public static AttributeModifier get(AttributeInstance instance, ResourceLocation id) {
        // Null when no modifier with this id is present.
        return instance.getModifier(id);
    }

    public static double amount(AttributeModifier modifier) {
        return modifier.amount();
    }

    private static AttributeModifier.Operation vanilla(Op op) {
        // No default branch: adding an Op without a case here fails to compile.
        return switch (op) {
            case ADD -> AttributeModifier.Operation.ADD_VALUE;
            case MULTIPLY_BASE -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            case MULTIPLY_TOTAL -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
        };
    }
}

// Stand-in for Minecraft's AttributeModifier (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation other) { return other.equals(id); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.name().toLowerCase(java.util.Locale.ROOT));
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        // Minecraft returns null for an unreadable tag; this stub throws instead, as on an unknown
        // operation name.
        return new AttributeModifier(ResourceLocation.parse(tag.getString("id")), tag.getDouble("amount"),
                Operation.valueOf(tag.getString("operation").toUpperCase(java.util.Locale.ROOT)));
    }

    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL;

        public int id() { return ordinal(); }
    }
}

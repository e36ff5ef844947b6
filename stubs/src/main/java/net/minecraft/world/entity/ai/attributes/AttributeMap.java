// Stand-in for Minecraft's AttributeMap (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        // Minecraft creates an instance only when getInstance first asks for it, so only those are
        // saved; this stub creates one for every supplied attribute at once, and save writes them
        // all.
        supplier.instances().forEach((attr, base) -> instances.put(attr, supplier.createInstance(attr)));
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.get(attribute); }
    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute); }
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute);
        return inst != null ? inst.getValue() : supplier.getValue(attribute);
    }
    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute);
        return inst != null ? inst.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance inst : instances.values()) list.add(inst.save());
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            for (AttributeInstance inst : instances.values()) {
                if (inst.getAttribute().unwrapKey().map(k -> k.location().toString()).orElse("").equals(tag.getString("id"))) inst.load(tag);
            }
        }
    }
}

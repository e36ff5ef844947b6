package dev.lorvilor;

import dev.lorvilor.platform.MobData;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Keeps stacks that cannot be saved (count or max-stack override above 99) out of the world:
 * an entity whose item, equipment or pouch holds one would fail to save with its chunk. Runs
 * last on join, after the handlers that equip mobs.
 */
public final class StackSizeGuard {

    private StackSizeGuard() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof ItemEntity item) {
            sanitize(item.getItem());
        } else if (event.getEntity() instanceof Mob mob) {
            for (EquipmentSlot slot : EquipmentSlot.values()) sanitize(mob.getItemBySlot(slot));
            AmmoUtil.getPouch(mob).ifPresent(StackSizeGuard::sanitize);
            if (MobData.has(mob, MobData.POUCH)) sanitize(MobData.get(mob, MobData.POUCH));
        }
    }

    private static void sanitize(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) sanitize(container.getItem(i));
    }

    /** Cuts the stack in place, as AmmoUtil.sanitize does. */
    private static void sanitize(ItemStack stack) {
        if (AmmoUtil.isUnsaveable(stack)) AmmoUtil.sanitize(stack);
    }
}

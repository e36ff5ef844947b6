// Stand-in for TACZ's registrations (not the real class): its items, the gun smith table, its block entity and the bullet entity.
package com.tacz.guns.init;

import com.tacz.guns.block.GunSmithTableBlock;
import com.tacz.guns.block.entity.GunSmithTableBlockEntity;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.AmmoBoxItem;
import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    // The item objects exist from class load, so builders work even before registration names them.
    public static final ModernKineticGunItem MODERN_KINETIC_GUN = new ModernKineticGunItem();
    public static final AmmoItem AMMO = new AmmoItem();
    public static final AttachmentItem ATTACHMENT = new AttachmentItem();
    public static final AmmoBoxItem AMMO_BOX = new AmmoBoxItem();
    public static final GunSmithTableBlock GUN_SMITH_TABLE = new GunSmithTableBlock();

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "tacz");
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "tacz");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "tacz");
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "tacz");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GunSmithTableBlockEntity>> GUN_SMITH_TABLE_BE =
            BLOCK_ENTITIES.register("gun_smith_table", () -> BlockEntityType.Builder.of(GunSmithTableBlockEntity::new, GUN_SMITH_TABLE).build(null));
    public static final DeferredHolder<EntityType<?>, EntityType<EntityKineticBullet>> BULLET =
            ENTITIES.register("bullet", () -> EntityType.Builder.<EntityKineticBullet>of(EntityKineticBullet::new, MobCategory.MISC)
                    .sized(0.125F, 0.125F).clientTrackingRange(5).build("tacz:bullet"));

    static {
        ITEMS.register("modern_kinetic_gun", () -> MODERN_KINETIC_GUN);
        ITEMS.register("ammo", () -> AMMO);
        ITEMS.register("attachment", () -> ATTACHMENT);
        ITEMS.register("ammo_box", () -> AMMO_BOX);
        ITEMS.register("gun_smith_table", () -> new BlockItem(GUN_SMITH_TABLE, new Item.Properties()));
        BLOCKS.register("gun_smith_table", () -> GUN_SMITH_TABLE);
    }

    private ModItems() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        ModRecipe.RECIPE_TYPES.register(modBus);
    }
}

// Stand-in for TACZ's loaded gun packs (not the real class): a small built-in pack that TimelessAPI's index reads.
package com.tacz.guns.resource;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.crafting.GunSmithTableIngredient;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.resource.filter.RecipeFilter;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonBlockIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.block.BlockData;
import com.tacz.guns.resource.pojo.data.block.TabConfig;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.ExplosionData;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.resource.pojo.data.gun.GunReloadData;
import com.tacz.guns.resource.pojo.data.gun.GunReloadTime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

public final class DefaultGunPack {
    public static final Map<ResourceLocation, CommonGunIndex> GUNS = new LinkedHashMap<>();
    public static final Map<ResourceLocation, CommonAmmoIndex> AMMO = new LinkedHashMap<>();
    public static final Map<ResourceLocation, CommonAttachmentIndex> ATTACHMENTS = new LinkedHashMap<>();
    public static final Map<ResourceLocation, CommonBlockIndex> BLOCKS = new LinkedHashMap<>();
    /** Gun smith recipes of the pack: id -> recipe (the result is built on demand from the kind and id). */
    public static final List<GunSmithTableRecipe> RECIPES = new ArrayList<>();

    private static final ResourceLocation EXT_MAG = rl("tacz:extended_mag_1");
    private static final ResourceLocation SCOPE = rl("tacz:scope_4x");

    static {
        ammo("tacz:9mm", 60);
        ammo("tacz:556", 60);
        ammo("tacz:338", 20);
        ammo("tacz:rocket", 4);
        ammo("tacz:12g", 30);
        ammo("lv_extra:fuel_canister", 8);
        ATTACHMENTS.put(EXT_MAG, new CommonAttachmentIndex(AttachmentType.EXTENDED_MAG));
        ATTACHMENTS.put(SCOPE, new CommonAttachmentIndex(AttachmentType.SCOPE));

        // id, type, ammo, magazine, rpm, bolt, feed, fire modes, speed, life, damage, pellets, blast radius/damage,
        // draw, bolt time, empty reload, spread, allowed attachments, built-in attachments
        gun("tacz:sidearm", "pistol", "tacz:9mm", 12, 450, Bolt.CLOSED_BOLT, FeedType.MAGAZINE, List.of(FireMode.SEMI),
                200, 0.5f, 5, 1, 0, 0, 0.3f, 0, 1.8f, 2.5f, Set.of(EXT_MAG), Map.of());
        gun("tacz:carbine", "rifle", "tacz:556", 30, 700, Bolt.CLOSED_BOLT, FeedType.MAGAZINE,
                List.of(FireMode.SEMI, FireMode.BURST, FireMode.AUTO), 300, 0.5f, 6, 1, 0, 0, 0.5f, 0, 2.5f, 2.0f,
                Set.of(EXT_MAG, SCOPE), Map.of());
        gun("tacz:marksman", "sniper", "tacz:338", 5, 45, Bolt.MANUAL_ACTION, FeedType.MAGAZINE, List.of(FireMode.SEMI),
                500, 0.5f, 20, 1, 0, 0, 0.6f, 1.0f, 3.2f, 4.0f, Set.of(SCOPE), Map.of(AttachmentType.SCOPE, SCOPE));
        gun("tacz:launcher", "rpg", "tacz:rocket", 1, 30, Bolt.OPEN_BOLT, FeedType.MAGAZINE, List.of(FireMode.SEMI),
                60, 1.5f, 8, 1, 3.5f, 16, 0.8f, 0, 3.5f, 3.0f, Set.of(), Map.of());
        gun("lv_extra:pump_shotgun", "shotgun", "tacz:12g", 6, 70, Bolt.MANUAL_ACTION, FeedType.INVENTORY,
                List.of(FireMode.SEMI), 150, 0.2f, 3, 8, 0, 0, 0.5f, 0.6f, 0.8f, 6.0f, Set.of(), Map.of());
        gun("lv_extra:flamer", "flamethrower", "lv_extra:fuel_canister", 100, 900, Bolt.OPEN_BOLT, FeedType.FUEL,
                List.of(FireMode.AUTO), 40, 0.3f, 1.5f, 1, 0, 0, 0.7f, 0, 3.0f, 8.0f, Set.of(), Map.of());
        gun("lv_extra:combat_knife", "rpg", null, 0, 120, Bolt.OPEN_BOLT, FeedType.MAGAZINE, List.of(FireMode.SEMI),
                10, 0.2f, 7, 1, 0, 0, 0.2f, 0, 0, 0, Set.of(), Map.of());

        ResourceLocation pistolTab = rl("tacz:pistol"), rifleTab = rl("tacz:rifle"), sniperTab = rl("tacz:sniper"),
                rpgTab = rl("tacz:rpg"), ammoTab = rl("tacz:ammo"), attachmentTab = rl("tacz:attachment");
        recipe("tacz:gun/sidearm", pistolTab, "gun", "tacz:sidearm", 1, Items.IRON_INGOT, 8, Items.GUNPOWDER, 2);
        recipe("tacz:gun/carbine", rifleTab, "gun", "tacz:carbine", 1, Items.IRON_INGOT, 16, Items.COPPER_INGOT, 4);
        recipe("tacz:gun/marksman", sniperTab, "gun", "tacz:marksman", 1, Items.IRON_INGOT, 20, Items.GOLD_INGOT, 4);
        recipe("tacz:gun/launcher", rpgTab, "gun", "tacz:launcher", 1, Items.IRON_INGOT, 24, Items.GUNPOWDER, 8);
        recipe("tacz:ammo/9mm", ammoTab, "ammo", "tacz:9mm", 30, Items.COPPER_INGOT, 1, Items.GUNPOWDER, 1);
        recipe("tacz:ammo/556", ammoTab, "ammo", "tacz:556", 30, Items.COPPER_INGOT, 2, Items.GUNPOWDER, 2);
        recipe("tacz:ammo/338", ammoTab, "ammo", "tacz:338", 10, Items.COPPER_INGOT, 2, Items.GUNPOWDER, 3);
        recipe("tacz:ammo/rocket", ammoTab, "ammo", "tacz:rocket", 1, Items.IRON_INGOT, 2, Items.GUNPOWDER, 4);
        recipe("tacz:ammo/12g", ammoTab, "ammo", "tacz:12g", 12, Items.COPPER_INGOT, 1, Items.FLINT, 2);
        recipe("tacz:attachment/extended_mag_1", attachmentTab, "attachment", "tacz:extended_mag_1", 1,
                Items.IRON_INGOT, 6, Items.COPPER_INGOT, 2);
        recipe("tacz:attachment/scope_4x", attachmentTab, "attachment", "tacz:scope_4x", 1,
                Items.IRON_INGOT, 4, Items.GOLD_INGOT, 2);

        List<ResourceLocation> ammoRecipes = RECIPES.stream().map(GunSmithTableRecipe::getId)
                .filter(id -> id.getPath().startsWith("ammo/")).toList();
        BLOCKS.put(DefaultAssets.DEFAULT_BLOCK_ID, new CommonBlockIndex(new BlockData(List.of(
                new TabConfig(pistolTab, "Pistol"), new TabConfig(rifleTab, "Rifle"), new TabConfig(sniperTab, "Sniper"),
                new TabConfig(rpgTab, "Heavy Weapon"), new TabConfig(ammoTab, "Ammo"),
                new TabConfig(attachmentTab, "Attachment"))), new RecipeFilter(Set.of(), Set.of())));
        // A second table that only makes ammo: its filter lets only the ammo recipes through.
        BLOCKS.put(rl("tacz:ammo_workbench"), new CommonBlockIndex(new BlockData(List.of(new TabConfig(ammoTab, "Ammo"))),
                new RecipeFilter(Set.copyOf(ammoRecipes), Set.of())));
    }

    private DefaultGunPack() {}

    private static ResourceLocation rl(String id) {
        return ResourceLocation.parse(id);
    }

    private static void ammo(String id, int stackSize) {
        AMMO.put(rl(id), new CommonAmmoIndex(stackSize));
    }

    private static void gun(String id, String type, String ammo, int magazine, int rpm, Bolt bolt, FeedType feed,
                            List<FireMode> modes, float speed, float life, float damage, int pellets, float blastRadius,
                            float blastDamage, float draw, float boltTime, float emptyReload, float spread,
                            Set<ResourceLocation> attachments, Map<AttachmentType, ResourceLocation> builtIn) {
        ExplosionData explosion = new ExplosionData(blastRadius > 0, blastRadius, blastDamage);
        GunData data = new GunData(ammo == null ? null : rl(ammo), magazine, rpm, bolt, modes,
                new GunReloadData(feed, new GunReloadTime(emptyReload, emptyReload * 0.8f)),
                new BulletData(speed, life, damage, pellets, explosion), draw, boltTime, spread, attachments, builtIn);
        GUNS.put(rl(id), new CommonGunIndex(type, data));
    }

    private static void recipe(String id, ResourceLocation tab, String kind, String result, int count,
                               Item first, int firstCount, Item second, int secondCount) {
        RECIPES.add(new GunSmithTableRecipe(rl(id), tab, kind, rl(result), count, List.of(
                new GunSmithTableIngredient(Ingredient.of(first), firstCount),
                new GunSmithTableIngredient(Ingredient.of(second), secondCount))));
    }
}

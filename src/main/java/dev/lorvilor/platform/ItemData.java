package dev.lorvilor.platform;

import dev.lorvilor.factions.Faction;
import dev.lorvilor.mercenary.MercMenus;
import dev.lorvilor.migration.LegacyMigration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

/** Helpers for custom data carried by ItemStacks. */
public final class ItemData {
    private ItemData() {
    }

    /** Patchouli's book component type; absent from the registry when Patchouli isn't loaded. */
    private static final ResourceLocation PATCHOULI_COMPONENT = Ids.of("patchouli", "book");

    /**
     * Compared against the translation key of the stack's item name, so only a name built from
     * this key counts as ominous.
     */
    private static final String OMINOUS_BANNER_KEY = "block.minecraft.ominous_banner";
    private static final String CONTRACT_ENTITY = "lorvilor:contract_entity";
    /**
     * Only ever read, in getContractEntity, to accept contracts written under the old mod's key;
     * nothing writes it.
     */
    private static final String OLD_CONTRACT_ENTITY = "taczarmedmobs:contract_entity";

    public static void setContractFaction(ItemStack stack, String factionId) {
        stack.set(MercMenus.CONTRACT_FACTION.get(), factionId);
    }

    public static String getContractFaction(ItemStack stack) {
        return stack.get(MercMenus.CONTRACT_FACTION.get());
    }

    public static void setContractType(ItemStack stack, ResourceLocation typeId) {
        stack.set(MercMenus.CONTRACT_TYPE.get(), typeId);
    }

    /** Returns the contracted merc type, upgrading a legacy id. */
    public static ResourceLocation getContractType(ItemStack stack) {
        return LegacyMigration.fixId(stack.get(MercMenus.CONTRACT_TYPE.get()));
    }

    public static void setContractEntity(ItemStack stack, CompoundTag entity) {
        // Stores a copy, so later changes to the caller's tag don't leak into the stack.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.put(CONTRACT_ENTITY, entity.copy()));
    }

    /**
     * The encoded merc entity inside a contract — current key, falling back to
     * the old mod's key with its entity NBT upgraded.
     */
    public static CompoundTag getContractEntity(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // The current key wins when both are present; the old entry is left on the stack, not
        // removed.
        if (data.contains(CONTRACT_ENTITY)) {
            // copyTag returns a copy, so callers may mutate the result without touching the stack.
            return data.copyTag().getCompound(CONTRACT_ENTITY);
        }
        if (data.contains(OLD_CONTRACT_ENTITY)) {
            // The upgrade runs on every read; the stack keeps the old key and unconverted data.
            return (CompoundTag) LegacyMigration.rewrite(data.copyTag().getCompound(OLD_CONTRACT_ENTITY));
        }
        return null;
    }

    public static CompoundTag getModTag(ItemStack stack, String id) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Null when the stack has no custom data or no entry under id; otherwise a copy.
        return data != null && data.contains(id) ? data.copyTag().getCompound(id) : null;
    }

    public static void setModTag(ItemStack stack, String id, CompoundTag tag) {
        // Replaces any existing entry under id with a copy of the tag.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put(id, tag.copy()));
    }

    public static void setItemName(ItemStack stack, Component name) {
        stack.set(DataComponents.ITEM_NAME, name);
    }

    public static void setLore(ItemStack stack, List<Component> lines) {
        stack.set(DataComponents.LORE, new ItemLore(lines));
    }

    public static Integer getMaxStackOverride(ItemStack stack) {
        return stack.get(DataComponents.MAX_STACK_SIZE);
    }

    public static void setMaxStackOverride(ItemStack stack, int max) {
        stack.set(DataComponents.MAX_STACK_SIZE, max);
    }

    /**
     * Attaches a Patchouli book id to the stack. No-op (returns false) when
     * Patchouli's component type isn't registered.
     */
    public static boolean setPatchouliBook(ItemStack stack, ResourceLocation bookId) {
        // Looked up at call time rather than cached, so the result follows whether Patchouli
        // registered its type.
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(PATCHOULI_COMPONENT);
        if (type == null) {
            return false;
        }
        // The unchecked cast assumes the registered type carries a ResourceLocation.
        stack.set((DataComponentType<ResourceLocation>) type, bookId);
        return true;
    }

    /**
     * Builds a banner item of the base colour carrying the given pattern layers,
     * with the name as item name and the design id marked on it. Layers whose
     * pattern isn't registered are skipped.
     */
    public static ItemStack factionBanner(RegistryAccess registries, DyeColor base,
            List<Faction.BannerLayer> layers, String designId, Component name) {
        ItemStack stack = new ItemStack(BannerBlock.byColor(base));
        // Throws when the access has no banner pattern registry.
        Registry<BannerPattern> patterns = registries.registryOrThrow(Registries.BANNER_PATTERN);
        List<BannerPatternLayers.Layer> list = new ArrayList<>();
        for (Faction.BannerLayer layer : layers) {
            patterns.getHolder(ResourceKey.create(Registries.BANNER_PATTERN, layer.pattern()))
                    .ifPresent(p -> list.add(new BannerPatternLayers.Layer(p, layer.color())));
        }
        // With no resolvable layers, no patterns component is set and the banner stays plain.
        if (!list.isEmpty()) {
            stack.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers(List.copyOf(list)));
        }
        setItemName(stack, name);
        // Marked last, after name and patterns, so every returned banner carries its design id.
        markBanner(stack, designId);
        return stack;
    }

    /** Tags a banner stack with its design id. */
    public static void markBanner(ItemStack stack, String designId) {
        stack.set(MercMenus.FACTION_BANNER.get(), designId);
    }

    /** The design id on a banner stack, or null. */
    public static String bannerFaction(ItemStack stack) {
        // An empty stack gives null without reading the component.
        return stack.isEmpty() ? null : stack.get(MercMenus.FACTION_BANNER.get());
    }

    /** The design id on a placed banner block's components, or null. */
    public static String bannerFaction(BannerBlockEntity banner) {
        return banner.components().get(MercMenus.FACTION_BANNER.get());
    }

    /**
     * Reads the banner design (base colour and pattern layers, skipping the
     * base pattern) out of a banner stack, or null when the stack isn't a
     * banner. The design's name is left null.
     */
    public static Faction.Banner readBanner(ItemStack stack) {
        // A banner with no patterns component yields an empty layer list, not null.
        if (!(stack.getItem() instanceof BannerItem item)) {
            return null;
        }
        List<Faction.BannerLayer> layers = new ArrayList<>();
        BannerPatternLayers stored = stack.get(DataComponents.BANNER_PATTERNS);
        if (stored != null) {
            for (BannerPatternLayers.Layer layer : stored.layers()) {
                // Skipped so a read design doesn't repeat the base colour, which comes from the
                // item.
                if (layer.pattern().is(BannerPatterns.BASE)) {
                    continue;
                }
                // Layers whose pattern holder has no registry key are dropped.
                layer.pattern().unwrapKey().ifPresent(key ->
                        layers.add(new Faction.BannerLayer(key.location(), layer.color())));
            }
        }
        return new Faction.Banner(item.getColor(), layers, null);
    }

    /**
     * True when the stack carries the ominous banner's item name, or an
     * eight-layer pattern starting with a cyan middle rhombus.
     */
    public static boolean hasOminousBannerData(ItemStack stack) {
        // Only the item name is checked; a player-set custom name doesn't count.
        Component customName = stack.get(DataComponents.ITEM_NAME);
        if (customName != null
                && customName.getContents() instanceof TranslatableContents contents
                && OMINOUS_BANNER_KEY.equals(contents.getKey())) {
            return true;
        }

        BannerPatternLayers layers = stack.get(DataComponents.BANNER_PATTERNS);
        if (layers == null) {
            return false;
        }

        List<BannerPatternLayers.Layer> patterns = layers.layers();
        // Needs exactly eight layers; only the first layer's pattern and colour are checked, the
        // other seven can be anything.
        return patterns.size() == 8
                && patterns.get(0).pattern().is(BannerPatterns.RHOMBUS_MIDDLE)
                && patterns.get(0).color() == DyeColor.CYAN;
    }
}

// Stand-in for Minecraft's DataComponents (not the real class): only the members the mod calls.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/** Vanilla component types; persistent ones are saved through plain NBT functions (see DataComponentType.Builder.nbt). */
public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            data -> data.copyTag(), (tag, r) -> CustomData.of((CompoundTag) tag));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = registerInt("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = registerInt("max_damage");
    public static final DataComponentType<Integer> DAMAGE = registerInt("damage");
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable",
            unit -> new CompoundTag(), (tag, r) -> Unit.INSTANCE);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponents::componentToNbt, (tag, r) -> componentFromNbt(tag));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name",
            DataComponents::componentToNbt, (tag, r) -> componentFromNbt(tag));
    public static final DataComponentType<ItemLore> LORE = register("lore", DataComponents::loreToNbt,
            (tag, r) -> loreFromNbt(tag));
    public static final DataComponentType<Rarity> RARITY = register("rarity",
            rarity -> StringTag.valueOf(rarity.getSerializedName()), (tag, r) -> Rarity.valueOf(tag.getAsString().toUpperCase()));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            DataComponents::enchantmentsToNbt, DataComponents::enchantmentsFromNbt);
    public static final DataComponentType<Integer> REPAIR_COST = registerInt("repair_cost");
    /** Kept on the item prototype only, so not saved. */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:attribute_modifiers",
                    DataComponentType.<ItemAttributeModifiers>builder().build());
    /**
     * Vanilla saves food through a codec. Here it is built with neither a codec nor NBT functions,
     * so it is transient: toNbt gives null and it is never saved.
     */
    public static final DataComponentType<FoodProperties> FOOD =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:food",
                    DataComponentType.<FoodProperties>builder().build());
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns",
            DataComponents::bannerToNbt, DataComponents::bannerFromNbt);
    /**
     * An unknown color name reads as white here, where the vanilla codec would report a parse
     * error instead.
     */
    public static final DataComponentType<DyeColor> BASE_COLOR = register("base_color",
            color -> StringTag.valueOf(color.getName()), (tag, r) -> DyeColor.byName(tag.getAsString(), DyeColor.WHITE));

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> toNbt,
            BiFunction<Tag, HolderLookup.Provider, T> fromNbt) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:" + name,
                DataComponentType.<T>builder().nbt(toNbt, fromNbt).build());
    }

    private static DataComponentType<Integer> registerInt(String name) {
        // There is no range check: vanilla codecs reject, for example, a max stack size outside 1
        // to 99 or a negative damage, while these store any int.
        return register(name, IntTag::valueOf, (tag, r) -> ((NumericTag) tag).getAsInt());
    }

    /** Keeps a translation key (without arguments) and the resolved text; styles are not kept. */
    private static Tag componentToNbt(Component component) {
        CompoundTag tag = new CompoundTag();
        if (component.getContents() instanceof TranslatableContents translatable && translatable.getArgs().length == 0) {
            tag.putString("translate", translatable.getKey());
        }
        tag.putString("text", component.getString());
        return tag;
    }

    private static Component componentFromNbt(Tag tag) {
        CompoundTag compound = (CompoundTag) tag;
        return compound.contains("translate")
                ? Component.translatableWithFallback(compound.getString("translate"), compound.getString("text"))
                : Component.literal(compound.getString("text"));
    }

    private static Tag loreToNbt(ItemLore lore) {
        ListTag list = new ListTag();
        for (Component line : lore.lines()) {
            list.add(componentToNbt(line));
        }
        return list;
    }

    private static ItemLore loreFromNbt(Tag tag) {
        List<Component> lines = new ArrayList<>();
        ListTag list = (ListTag) tag;
        for (int i = 0; i < list.size(); i++) {
            lines.add(componentFromNbt(list.get(i)));
        }
        return new ItemLore(lines);
    }

    private static Tag enchantmentsToNbt(ItemEnchantments enchantments) {
        CompoundTag levels = new CompoundTag();
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            holder.unwrapKey().ifPresent(key -> levels.putInt(key.location().toString(), enchantments.getLevel(holder)));
        }
        CompoundTag tag = new CompoundTag();
        tag.put("levels", levels);
        return tag;
    }

    private static ItemEnchantments enchantmentsFromNbt(Tag tag, HolderLookup.Provider registries) {
        CompoundTag levels = ((CompoundTag) tag).getCompound("levels");
        ItemEnchantments.Mutable out = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        HolderLookup.RegistryLookup<Enchantment> lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
        for (String id : levels.getAllKeys()) {
            lookup.get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(id)))
                    .ifPresent(holder -> out.set(holder, levels.getInt(id)));
        }
        return out.toImmutable();
    }

    private static Tag bannerToNbt(BannerPatternLayers layers) {
        ListTag list = new ListTag();
        for (BannerPatternLayers.Layer layer : layers.layers()) {
            layer.pattern().unwrapKey().ifPresent(key -> {
                CompoundTag entry = new CompoundTag();
                entry.putString("pattern", key.location().toString());
                entry.putString("color", layer.color().getName());
                list.add(entry);
            });
        }
        return list;
    }

    private static BannerPatternLayers bannerFromNbt(Tag tag, HolderLookup.Provider registries) {
        List<BannerPatternLayers.Layer> layers = new ArrayList<>();
        HolderLookup.RegistryLookup<BannerPattern> lookup = registries.lookupOrThrow(Registries.BANNER_PATTERN);
        ListTag list = (ListTag) tag;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            DyeColor color = DyeColor.byName(entry.getString("color"), DyeColor.WHITE);
            lookup.get(ResourceKey.create(Registries.BANNER_PATTERN, ResourceLocation.parse(entry.getString("pattern"))))
                    .ifPresent(pattern -> layers.add(new BannerPatternLayers.Layer(pattern, color)));
        }
        return new BannerPatternLayers(layers);
    }
}

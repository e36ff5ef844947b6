package dev.lorvilor.platform;

import dev.lorvilor.factions.FactionBanners;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Version-sensitive Minecraft API calls kept in one place.
 */
public final class Compat {
    /** Highest item stack size this version accepts. */
    public static final int MAX_STACK_SIZE = 99;

    private Compat() {}

    /** Removes {@code amount} items from the stack on behalf of {@code user}. */
    public static void consume(ItemStack stack, int amount, LivingEntity user) {
        stack.consume(amount, user);
    }

    /** Finalises a mob's spawn data. */
    public static void finalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason) {
        // No spawn group data is passed. Unlike finalizeSpawnWithEvent, this path fires no
        // NeoForge spawn event.
        mob.finalizeSpawn(level, difficulty, reason, null);
    }

    /** Finalises spawn data and runs NeoForge's spawn event. */
    public static void finalizeSpawnWithEvent(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason) {
        EventHooks.finalizeMobSpawn(mob, level, difficulty, reason, null);
    }

    /** Creates an entity's spawn box at the given coordinates. */
    public static AABB spawnBox(EntityType<?> type, double x, double y, double z) {
        return type.getSpawnAABB(x, y, z);
    }

    /** Saves a block position as an NBT tag. */
    public static Tag writePos(BlockPos pos) {
        return NbtUtils.writeBlockPos(pos);
    }

    /** Reads a block position from an NBT tag. */
    public static Optional<BlockPos> readPos(CompoundTag nbt, String key) {
        return NbtUtils.readBlockPos(nbt, key);
    }

    /** Reads an enchantment's level, or zero if it is absent. */
    public static int enchantLevel(RegistryAccess access, ResourceKey<Enchantment> key, ItemStack stack) {
        Holder<Enchantment> enchantment = access.registryOrThrow(Registries.ENCHANTMENT).getHolder(key).orElse(null);
        // An enchantment missing from the registry counts as level zero.
        return enchantment == null ? 0 : stack.getEnchantments().getLevel(enchantment);
    }

    /** Applies an enchantment at a level capped by its definition. */
    public static void enchant(RegistryAccess access, ResourceKey<Enchantment> key, ItemStack stack, int level) {
        // Levels of zero or less and empty stacks leave the stack unchanged.
        if (level <= 0 || stack.isEmpty()) {
            return;
        }
        Holder<Enchantment> enchantment = access.registryOrThrow(Registries.ENCHANTMENT).getHolder(key).orElse(null);
        if (enchantment == null) {
            return;
        }
        // For example, a request for level 7 on an enchantment with a maximum of 5 applies 5.
        int capped = Math.min(level, enchantment.value().getMaxLevel());
        // This only raises a level. A stack already at or above the capped level is left as it is.
        if (stack.getEnchantments().getLevel(enchantment) < capped) {
            stack.enchant(enchantment, capped);
        }
    }

    /** Reads an attribute's current value, or its fallback when the attribute is absent. */
    public static double attributeValue(LivingEntity entity, ResourceLocation id, double fallback) {
        Optional<Holder.Reference<Attribute>> holder =
                BuiltInRegistries.ATTRIBUTE.getHolder(ResourceKey.create(Registries.ATTRIBUTE, id));
        if (holder.isEmpty()) {
            return fallback;
        }
        AttributeInstance instance = entity.getAttribute(holder.get());
        // An entity that lacks this attribute also gets the fallback.
        return instance == null ? fallback : instance.getValue();
    }

    /** Extra attack damage an item grants in the main hand. */
    public static double mainHandAttackBonus(ItemStack stack) {
        // A one-element array is used because the lambda cannot assign to a captured local.
        double[] total = {0.0};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            // Only flat ADD_VALUE modifiers are summed. Multiplying operations are ignored, so the
            // result is the item's flat bonus and not the final damage.
            if (attribute.is(Attributes.ATTACK_DAMAGE)
                    && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                total[0] += modifier.amount();
            }
        });
        return total[0];
    }

    /**
     * Sums the flat ADD_VALUE modifiers of wanted in slot. An item without any gives 0.
     */
    private static double slotBonus(ItemStack stack, EquipmentSlot slot,
                                     Holder<Attribute> wanted) {
        double[] total = {0.0};
        stack.forEachModifier(slot, (attribute, modifier) -> {
            if (attribute.is(wanted) && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                total[0] += modifier.amount();
            }
        });
        return total[0];
    }

    /** Attack speed a weapon grants, on top of a base speed of four. */
    public static double mainHandAttackSpeed(ItemStack stack) {
        // For example, an ADD_VALUE modifier of -2.4 gives 1.6.
        return 4.0 + slotBonus(stack, EquipmentSlot.MAINHAND, Attributes.ATTACK_SPEED);
    }

    /** Armour points a piece grants when worn in {@code slot}. */
    public static double armorPoints(ItemStack stack, EquipmentSlot slot) {
        return slotBonus(stack, slot, Attributes.ARMOR);
    }

    /** Armour toughness a piece grants when worn in {@code slot}. */
    public static double armorToughness(ItemStack stack, EquipmentSlot slot) {
        return slotBonus(stack, slot, Attributes.ARMOR_TOUGHNESS);
    }

    /** Whether a slot carries animal armour. */
    public static boolean isAnimalArmor(EquipmentSlot slot) {
        return slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR;
    }

    /** Raid captain's ominous banner using this version's registry lookup. */
    public static ItemStack ominousBanner(ServerLevel level) {
        return Raid.getLeaderBannerInstance(level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN));
    }

    /** Every registered banner pattern with its translation key and asset id. */
    public static List<FactionBanners.PatternInfo> bannerPatterns(RegistryAccess access) {
        // The list follows the registry's iteration order, and its size is zero if no patterns are
        // registered.
        List<FactionBanners.PatternInfo> result = new ArrayList<>();
        Registry<BannerPattern> patterns = access.registryOrThrow(Registries.BANNER_PATTERN);
        for (Map.Entry<ResourceKey<BannerPattern>, BannerPattern> entry : patterns.entrySet()) {
            result.add(new FactionBanners.PatternInfo(
                    entry.getKey().location(), entry.getValue().translationKey(), entry.getValue().assetId()));
        }
        return result;
    }

    /**
     * Gives the same banner as the ServerLevel overload, for callers that have only registry
     * access.
     */
    public static ItemStack ominousBanner(RegistryAccess access) {
        return Raid.getLeaderBannerInstance(access.lookupOrThrow(Registries.BANNER_PATTERN));
    }

    /** A dye's texture colour. */
    public static int dyeRgb(DyeColor dye) {
        return dye.getTextureDiffuseColor();
    }

    /** Normal stack size for an item. */
    public static int itemMaxStack(Item item) {
        return item.getDefaultMaxStackSize();
    }

    /** Saves block-entity data with its full metadata. */
    public static CompoundTag saveBlockEntity(BlockEntity blockEntity, Level level) {
        // Data saved here is the form that loadBlockEntity reads. Both need the level's registry
        // access for components.
        return blockEntity.saveWithFullMetadata(level.registryAccess());
    }

    /** Accepts the full metadata written by {@link #saveBlockEntity}. */
    public static void loadBlockEntity(BlockEntity blockEntity, CompoundTag data, Level level) {
        blockEntity.loadWithComponents(data, level.registryAccess());
    }

    /** Checks NeoForge's crafting-table tag. */
    public static boolean isCraftingTable(BlockState state) {
        return state.is(Tags.Blocks.PLAYER_WORKSTATIONS_CRAFTING_TABLES);
    }

    /** Reads a compressed NBT file without a size limit. */
    public static CompoundTag readNbtFile(Path path) throws IOException {
        // unlimitedHeap lifts NbtAccounter's size limit, so a large file is read in full.
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    /** Writes a compressed NBT file. */
    public static void writeNbtFile(CompoundTag tag, Path path) throws IOException {
        NbtIo.writeCompressed(tag, path);
    }
}

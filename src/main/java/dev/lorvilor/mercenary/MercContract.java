/*
 * Builds and redeems mercenary contract items. create stores a faction id and an optional entity
 * type on a new stack, and gives it a name and lore. createFromGuard starts from create and adds a
 * saved copy of a living mob, with its placement and short-lived state removed, so that this same
 * mob can be brought back later. ContractItem turns a click on a block face, or a use in the air,
 * into a spawn position. It then passes the stored faction, type and entity data to
 * Mercenaries.hire, and uses up one item only when that call returns non-null.
 */
package dev.lorvilor.mercenary;

import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.NaturalFactions;
import dev.lorvilor.item.ModItems;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.ItemData;
import dev.lorvilor.platform.MobData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The item a merc is hired with.
 * <p>
 * A contract names a faction and, optionally, the kind of soldier; with no
 * kind the hired merc is picked at random. A successful hire consumes it.
 */
public final class MercContract {

    private MercContract() {
    }

    /** A contract for the given faction; a null {@code type} leaves the soldier random. */
    public static ItemStack create(Faction faction, EntityType<?> type) {
        ItemStack stack = new ItemStack(ModItems.MERCENARY_CONTRACT.get());
        // The faction id is the field hire checks first: a stack where it is null or empty is
        // treated as blank and hires nobody.
        ItemData.setContractFaction(stack, faction.id());

        MutableComponent title = Component.literal("Mercenary Contract").withStyle(ChatFormatting.GOLD);
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("Faction: ")
            .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false))
            .append(faction.displayName()));
        // With no type, no type key is written, so the title stays plain and the lore says the
        // soldier is random.
        if (type != null) {
            ItemData.setContractType(stack, BuiltInRegistries.ENTITY_TYPE.getKey(type));
            // The plain title is replaced by one ending in the entity's description, for example
            // "Mercenary Contract: " followed by the type's translated name.
            title = Component.literal("Mercenary Contract: ").withStyle(ChatFormatting.GOLD).append(type.getDescription());
            lore.add(Component.literal("Soldier: ")
                .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false))
                .append(type.getDescription().copy().withStyle(ChatFormatting.WHITE)));
        } else {
            lore.add(Component.literal("Soldier: random").withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false)));
        }
        lore.add(Component.literal("Needs Friendly reputation with them.").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY)));
        lore.add(Component.literal("Right-click the ground to hire.").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY)));

        ItemData.setItemName(stack, title);
        ItemData.setLore(stack, lore);
        return stack;
    }

    /** A contract that, when hired, re-hires {@code guard} itself, gear and all. */
    public static ItemStack createFromGuard(Faction faction, Mob guard) {
        // create writes the faction, the type and default text; the name and lore are then set
        // again below with text for this guard.
        ItemStack stack = create(faction, guard.getType());
        // Names are compared as plain strings, so only a name equal to the nameplate this faction
        // would give this guard is cleared.
        if (guard.hasCustomName()
            && NaturalFactions.nameplate(guard, faction).getString().equals(guard.getCustomName().getString())) {
            // Drop the faction's own nameplate so it isn't saved onto the
            // contract; any other custom name is kept.
            guard.setCustomName(null);
            // This changes the live guard, not a copy, and it must run before saveWithoutId so the
            // cleared name is absent from the saved tag.
            guard.setCustomNameVisible(false);
        }
        // Removed from the guard itself before saving, for the same ordering reason as the
        // nameplate.
        if (MobData.has(guard, MobData.NATURAL_FACTION)) {
            // The natural-faction marker is not carried over to the mercenary.
            MobData.remove(guard, MobData.NATURAL_FACTION);
        }
        CompoundTag nbt = new CompoundTag();
        // saveWithoutId leaves out the entity type id; the type is already stored on the stack by
        // create.
        guard.saveWithoutId(nbt);
        // Strip position, motion and other transient state so the soldier
        // starts fresh wherever the contract is used.
        for (String transient_ : new String[] {"Pos", "Motion", "Rotation", "FallDistance",
            "Fire", "Air", "OnGround", "PortalCooldown", "Passengers", "Leash",
            "LorviLorHome", "Brain", "HurtTime", "DeathTime", "HurtByTimestamp"}) {
            nbt.remove(transient_);
        }
        ItemData.setContractEntity(stack, nbt);

        // Read after the nameplate may have been cleared: a faction nameplate therefore shows as
        // the type's default name, while any other custom name appears as is.
        Component who = guard.getName();
        ItemData.setItemName(stack, Component.literal("Mercenary Contract: ").withStyle(ChatFormatting.GOLD).append(who));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("Faction: ")
            .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false))
            .append(faction.displayName()));
        lore.add(Component.literal("Soldier: ")
            .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false))
            .append(who.copy().withStyle(ChatFormatting.WHITE)));
        ItemStack weapon = guard.getMainHandItem();
        // A guard with an empty main hand gets no Weapon line.
        if (!weapon.isEmpty()) {
            lore.add(Component.literal("Weapon: ")
                .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false))
                .append(weapon.getHoverName().copy().withStyle(ChatFormatting.WHITE)));
        }
        lore.add(Component.literal("Recruited from his village, gear and pouch included.").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY)));
        lore.add(Component.literal("Needs Friendly reputation with them.").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY)));
        lore.add(Component.literal("Right-click the ground to call him.").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY)));
        ItemData.setLore(stack, lore);
        return stack;
    }

    /** The contract item; a blank one hires nobody. */
    public static class ContractItem extends ModItems.InfoItem {

        public ContractItem(Item.Properties props) {
            super(props, "mercenary_contract", false);
        }

        @Override
        @SuppressWarnings("deprecation")
        public InteractionResult useOn(UseOnContext ctx) {
            Player player = ctx.getPlayer();
            // With no player there is nobody to hire for, so the use passes.
            if (player == null) {
                return InteractionResult.PASS;
            }
            if (ctx.getLevel().isClientSide()) {
                // The client only reports success; the hire itself runs on the server side.
                return InteractionResult.SUCCESS;
            }
            // Targets the block next to the clicked face, at its bottom centre: clicking the top
            // of the block at (5,64,5) gives (5.5, 65.0, 5.5).
            Vec3 where = Vec3.atBottomCenterOf(ctx.getClickedPos().relative(ctx.getClickedFace()));
            return hire(player, ctx.getItemInHand(), where) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }

        /** Used in the air, hires two blocks ahead of the player. */
        @Override
        @SuppressWarnings("deprecation")
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (level.isClientSide()) {
                return InteractionResultHolder.success(stack);
            }
            Vec3 look = player.getLookAngle();
            // Only the horizontal parts of the look vector are doubled; height is kept. Looking
            // straight along +x gives position + (2, 0, 0). Looking steeply down shrinks x and z,
            // so the spot moves closer.
            Vec3 where = player.position().add(look.x * 2, 0, look.z * 2);
            return hire(player, stack, where)
                ? InteractionResultHolder.consume(stack)
                : InteractionResultHolder.fail(stack);
        }

        private static boolean hire(Player player, ItemStack stack, Vec3 where) {
            // Only a server player can hire; on the client, use and useOn return before reaching
            // this.
            if (!(player instanceof ServerPlayer sp)) {
                return false;
            }
            String factionId = ItemData.getContractFaction(stack);
            if (factionId == null || factionId.isEmpty()) {
                // The true flag sends the message to the action bar instead of chat.
                sp.displayClientMessage(Component.literal("This contract is blank. Real ones come from caravans and sieges.")
                    .withStyle(ChatFormatting.RED), true);
                return false;
            }
            ResourceLocation type = ItemData.getContractType(stack);
            // A null result from Mercenaries.hire means the hire failed; the contract is kept and
            // the use reports failure.
            if (Mercenaries.hire(sp, where, factionId, type, ItemData.getContractEntity(stack)) == null) {
                return false;
            }
            // One item is used up only after a successful hire.
            Compat.consume(stack, 1, player);
            return true;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
            // A signed contract carries its own lore; only a blank one shows
            // the generic item info.
            if (ItemData.getContractFaction(stack) == null) {
                super.appendHoverText(stack, ctx, tip, flag);
            }
        }
    }
}

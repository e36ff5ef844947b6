/*
 * A container menu for a mob: its six equipment slots and an 18-slot pouch sit above the player's
 * inventory, and ten synced integers carry mode, task, schedule, animal target, links, state,
 * owner flag, mana and recruit status. On the server the menu wraps the live mob through
 * EquipmentContainer, the stored pouch and a ContainerData that reads mob state on every get; on
 * the client fromNetwork builds empty containers that vanilla slot and data sync then fill. Button
 * clicks pass permission checks and then call Mercenaries actions, except in guard view, where
 * only recruiting works. The synced owner flag gates pickup, placement and shift-moves in every
 * equipment and pouch slot.
 */
package dev.lorvilor.mercenary;

import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.guard.GuardAccess;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.pouch.GuardPouch;
import dev.lorvilor.weapons.Guns;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;

public class MercenaryMenu extends AbstractContainerMenu {
	/**
	 * Button ids sent by the client through clickMenuButton; 0 to 4 set or end the mode, 10 to 16
	 * adjust work settings, and 20 is used only in guard view.
	 */
	public static final int BUTTON_FOLLOW = 0;
	public static final int BUTTON_WAIT = 1;
	public static final int BUTTON_GUARD = 2;
	public static final int BUTTON_DISMISS = 3;
	public static final int BUTTON_WORK = 4;
	public static final int BUTTON_TASK = 10;
	public static final int BUTTON_SCHEDULE = 11;
	public static final int BUTTON_ANIMALS_LESS = 12;
	public static final int BUTTON_ANIMALS_MORE = 13;
	public static final int BUTTON_LINK = 14;
	public static final int BUTTON_VILLAGER = 15;
	public static final int BUTTON_RECIPES = 16;

	public static final int BUTTON_RECRUIT = 20;

	/**
	 * Indices into the synced ContainerData; both data classes answer for all ten, returning 0 for
	 * indices they do not fill.
	 */
	public static final int DATA_MODE = 0;
	public static final int DATA_TASK = 1;
	public static final int DATA_SCHEDULE = 2;
	public static final int DATA_ANIMALS = 3;
	public static final int DATA_LINKED = 4;
	public static final int DATA_STATE = 5;
	public static final int DATA_MAX_LINKED = 6;
	public static final int DATA_OWNER = 7;
	public static final int DATA_MANA = 8;
	public static final int DATA_RECRUIT = 9;
	private static final int DATA_COUNT = 10;

	public static final EquipmentSlot[] EQUIPMENT = {
			EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
			EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
	};

	/**
	 * Screen coordinates in pixels; HAND_X is 82, so the hand slots form a second column beside
	 * the four armor rows at y 18, 36, 54 and 72.
	 */
	public static final int ARMOR_X = 62;
	public static final int ARMOR_Y = 18;
	public static final int HAND_X = ARMOR_X + 20;
	public static final int POUCH_X = 8;
	public static final int POUCH_Y = 104;
	public static final int INVENTORY_Y = 151;
	public static final int MAIN_WIDTH = 176;
	public static final int SIDE_X = 180;
	public static final int WIDTH = 284;
	public static final int HEIGHT = 232;

	private static final int EQUIPMENT_SLOTS = EQUIPMENT.length;
	private static final int POUCH_SLOTS = 18;
	/**
	 * 24, the first index of the player inventory slots; indices 0 to 5 are equipment and 6 to 23
	 * are the pouch.
	 */
	private static final int MERC_SLOTS = EQUIPMENT_SLOTS + POUCH_SLOTS;

	private final Mob merc;
	private final int entityId;
	private final String factionName;
	private final int factionColor;
	private final ContainerData data;
	private final boolean guardView;

	/**
	 * Server-side menu for a merc; the owner flag is computed once here and kept in ModeData, so
	 * it is not re-checked while the menu stays open. The faction name and colour passed here are
	 * empty and white, while the client's values come from the opening buffer.
	 */
	public MercenaryMenu(int id, Inventory inventory, Mob merc) {
		this(id, inventory, merc, merc.getId(), "", 0xFFFFFF,
				new EquipmentContainer(merc), pouch(merc), new ModeData(merc, Mercenaries.isOwner(inventory.player, merc)),
				false);
	}

	/** Guard view: no modes/tasks, just the equipment and pouch slots and merc recruiting. */
	public static MercenaryMenu forGuard(int id, Inventory inventory, Mob guard) {
		return new MercenaryMenu(id, inventory, guard, guard.getId(), "", 0xFFFFFF,
				new EquipmentContainer(guard), pouch(guard), new GuardData(guard, inventory.player), true);
	}

	/** Buttons only the merc's owner may use: follow, dismiss, link, villager and recipes. */
	public static boolean ownerOnly(int button) {
		return button == BUTTON_FOLLOW || button == BUTTON_DISMISS || button == BUTTON_LINK
				|| button == BUTTON_VILLAGER || button == BUTTON_RECIPES;
	}

	/** Can this player use the owner-only buttons and slots? */
	public boolean ownerView() {
		return data.get(DATA_OWNER) == 1;
	}

	/**
	 * The sender must write the entity id, faction name (at most 64 chars), colour and guard flag
	 * in exactly this order. If the entity is missing or not a Mob, merc is null and stillValid
	 * closes the menu.
	 */
	public static MercenaryMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buf) {
		int entityId = buf.readVarInt();
		String faction = buf.readUtf(64);
		int color = buf.readInt();
		boolean guard = buf.readBoolean();
		Mob mob = inventory.player.level().getEntity(entityId) instanceof Mob m ? m : null;
		return new MercenaryMenu(id, inventory, mob, entityId, faction, color,
				new SimpleContainer(EQUIPMENT_SLOTS), new SimpleContainer(POUCH_SLOTS),
				new SimpleContainerData(DATA_COUNT), guard);
	}

	/**
	 * Sets the pouch's owner to this mob before the slots use it.
	 */
	private static Container pouch(Mob merc) {
		GuardPouch pouch = MobData.get(merc, MobData.MERC_POUCH);
		pouch.setOwner(merc);
		return pouch;
	}

	private MercenaryMenu(int id, Inventory inventory, Mob merc, int entityId, String factionName,
						  int factionColor, Container equipment, Container pouch, ContainerData data,
						  boolean guardView) {
		super(MercMenus.MERCENARY.get(), id);
		this.merc = merc;
		this.entityId = entityId;
		this.factionName = factionName;
		this.factionColor = factionColor;
		this.data = data;
		this.guardView = guardView;

		// Slot order fixes the indices used by quickMoveStack and preferred: armor 0 to 3 in
		// EQUIPMENT order, mainhand 4, offhand 5, pouch 6 to 23, main inventory 24 to 50, hotbar
		// 51 to 59.
		for (int i = 0; i < 4; i++) addSlot(new EquipmentSlotView(this, equipment, i, ARMOR_X, ARMOR_Y + i * 18, EQUIPMENT[i]));
		addSlot(new EquipmentSlotView(this, equipment, 4, HAND_X, ARMOR_Y, EquipmentSlot.MAINHAND));
		addSlot(new EquipmentSlotView(this, equipment, 5, HAND_X, ARMOR_Y + 18, EquipmentSlot.OFFHAND));
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 9; col++) {
				addSlot(new OwnerSlot(this, pouch, col + row * 9, POUCH_X + col * 18, POUCH_Y + row * 18));
			}
		}
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				addSlot(new Slot(inventory, 9 + row * 9 + col, POUCH_X + col * 18, INVENTORY_Y + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			// The hotbar sits at y 209, 22 pixels below the last inventory row at 187, leaving a
			// gap.
			addSlot(new Slot(inventory, col, POUCH_X + col * 18, 209));
		}
		// Registers all DATA_COUNT values so that any change in what get returns reaches the
		// client.
		addDataSlots(data);
	}

	public Mob merc() {
		return merc;
	}

	public boolean guardView() {
		return guardView;
	}

	public int entityId() {
		return entityId;
	}

	public String factionName() {
		return factionName;
	}

	public int factionColor() {
		return factionColor;
	}

	public int mode() {
		return data.get(DATA_MODE);
	}

	public int data(int index) {
		return data.get(index);
	}

	@Override
	public boolean stillValid(Player player) {
		// A client that could not resolve the entity id closes the menu at once.
		if (merc == null) return false;
		if (player.level().isClientSide()) return merc.isAlive();
		if (guardView) {
			// A squared distance of 100 limits use to 10 blocks; the client side checks only that
			// the mob is alive.
			return merc.isAlive() && player.distanceToSqr(merc) <= 100
					&& (!(merc instanceof ArmedGuard guard) || GuardAccess.canOpen(guard, player));
		}
		return merc.isAlive() && Mercenaries.canCommand(player, merc) && player.distanceToSqr(merc) <= 100;
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		if (guardView) {
			// The guard view only accepts the recruit button
			if (id == BUTTON_RECRUIT && player instanceof ServerPlayer server && merc instanceof ArmedGuard guard) {
				GuardAccess.recruit(guard, server);
				return true;
			}
			return false;
		}
		// Everything after this line runs only on the server and only for players allowed to
		// command the merc.
		if (!(player instanceof ServerPlayer server) || merc == null || !Mercenaries.canCommand(player, merc)) {
			return false;
		}
		// Server-side re-check of owner-only buttons: a forged packet must not trigger
		// dismissal, linking, or opening the recipes by non-owners
		if (ownerOnly(id) && !Mercenaries.isOwner(player, merc)) return false;
		switch (id) {
			case BUTTON_FOLLOW -> Mercenaries.setMode(merc, MercData.FOLLOW);
			case BUTTON_WAIT -> Mercenaries.setMode(merc, MercData.WAIT);
			case BUTTON_GUARD -> Mercenaries.setMode(merc, MercData.GUARD);
			case BUTTON_DISMISS -> Mercenaries.dismiss(server, merc);
			case BUTTON_WORK -> Mercenaries.setMode(merc, MercData.WORK);
			case BUTTON_TASK -> Mercenaries.cycleTask(merc);
			case BUTTON_SCHEDULE -> Mercenaries.cycleSchedule(merc);
			case BUTTON_ANIMALS_LESS -> Mercenaries.changeAnimalTarget(merc, -1);
			case BUTTON_ANIMALS_MORE -> Mercenaries.changeAnimalTarget(merc, 1);
			case BUTTON_LINK -> Mercenaries.startLinking(server, merc);
			case BUTTON_VILLAGER -> Mercenaries.toVillager(server, merc);
			case BUTTON_RECIPES -> Mercenaries.openRecipes(server, merc);
			default -> {
				return false;
			}
		}
		// Only ids matched above report true; unknown ids fall to the default branch and return
		// false.
		return true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Non-owners cannot shift-move at all, in either direction.
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		if (!ownerView()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		if (index < MERC_SLOTS) {
			// Merc items go to the player inventory, filled from the end, so the hotbar is tried
			// before the main rows.
			if (!moveItemStackTo(stack, MERC_SLOTS, slots.size(), true)) return ItemStack.EMPTY;
		} else {
			// Gear goes to its matching equipment slot, anything else lands in the pouch
			boolean moved = false;
			// Only empty equipment slots that accept the stack and prefer it are tried, and the
			// loop stops at the first success. Example: an iron helmet goes to slot 0 if it is
			// free, while a sword skips the mainhand (it is not a gun) and lands in the pouch.
			for (int i = 0; i < EQUIPMENT_SLOTS && !moved; i++) {
				Slot target = slots.get(i);
				if (!target.hasItem() && target.mayPlace(stack) && preferred(stack, i)) {
					moved = moveItemStackTo(stack, i, i + 1, false);
				}
			}
			if (!moved && !moveItemStackTo(stack, EQUIPMENT_SLOTS, MERC_SLOTS, false)) return ItemStack.EMPTY;
		}
		// setByPlayer clears a fully emptied source slot; otherwise setChanged marks the partial
		// move.
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return original;
	}

	/** Shift-moves offer items to armor slots and guns to the mainhand; all other items land in the pouch. */
	private static boolean preferred(ItemStack stack, int equipmentIndex) {
		// Armor slots always report preferred because their mayPlace already limits them to
		// matching gear; the offhand is never preferred.
		EquipmentSlot slot = EQUIPMENT[equipmentIndex];
		if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) return true;
		return slot == EquipmentSlot.MAINHAND && Guns.isGun(stack);
	}

	/** Pouch and equipment slots only yield contents to the merc's owner. */
	private static class OwnerSlot extends Slot {
		final MercenaryMenu menu;

		OwnerSlot(MercenaryMenu menu, Container container, int index, int x, int y) {
			super(container, index, x, y);
			this.menu = menu;
		}

		@Override
		public boolean mayPickup(Player player) {
			// Both checks read the synced owner flag, so client-side slot behaviour follows the
			// server's DATA_OWNER value.
			return menu.ownerView() && super.mayPickup(player);
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return menu.ownerView() && super.mayPlace(stack);
		}
	}

	/** Owner-only equipment slot; armor slots take matching gear, hand slots accept anything. */
	private static final class EquipmentSlotView extends OwnerSlot {
		private final EquipmentSlot equipmentSlot;

		EquipmentSlotView(MercenaryMenu menu, Container container, int index, int x, int y, EquipmentSlot equipmentSlot) {
			super(menu, container, index, x, y);
			this.equipmentSlot = equipmentSlot;
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			// Does not call OwnerSlot.mayPlace, so it repeats the owner check itself before
			// applying the slot-type rule.
			if (!menu.ownerView()) return false;
			if (equipmentSlot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return true;
			Equipable equipable = Equipable.get(stack);
			return equipable != null && equipable.getEquipmentSlot() == equipmentSlot;
		}

		@Override
		public int getMaxStackSize() {
			// Armor slots hold one item; hand slots use the slot's normal limit.
			return equipmentSlot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? 1 : super.getMaxStackSize();
		}
	}

	/** Container facade over the merc's 6 equipment slots. */
	private static final class EquipmentContainer implements Container {
		/**
		 * Reads and writes go straight to the mob's equipment, which is why setChanged has nothing
		 * to do.
		 */
		private final Mob mob;

		EquipmentContainer(Mob mob) {
			this.mob = mob;
		}

		@Override
		public int getContainerSize() {
			return EQUIPMENT.length;
		}

		@Override
		public boolean isEmpty() {
			for (EquipmentSlot slot : EQUIPMENT) if (!mob.getItemBySlot(slot).isEmpty()) return false;
			return true;
		}

		@Override
		public ItemStack getItem(int index) {
			return mob.getItemBySlot(EQUIPMENT[index]);
		}

		@Override
		public ItemStack removeItem(int index, int count) {
			// split takes up to count items from the stack in place; writing the remainder back,
			// even when empty, updates the mob and its drop chance.
			ItemStack current = getItem(index);
			if (current.isEmpty() || count <= 0) return ItemStack.EMPTY;
			ItemStack taken = current.split(count);
			setItem(index, current);
			return taken;
		}

		@Override
		public ItemStack removeItemNoUpdate(int index) {
			// Returns the stack as it was and leaves the slot empty.
			ItemStack current = getItem(index);
			setItem(index, ItemStack.EMPTY);
			return current;
		}

		@Override
		public void setItem(int index, ItemStack stack) {
			EquipmentSlot slot = EQUIPMENT[index];
			mob.setItemSlot(slot, stack);
			// A drop chance above 1 makes the item always drop on death
			mob.setDropChance(slot, 2.0f);
		}

		@Override
		public void setChanged() {
		}

		@Override
		public boolean stillValid(Player player) {
			return mob.isAlive();
		}

		@Override
		public void clearContent() {
			// Clearing also goes through setItem, so each slot gets the same drop chance.
			for (int i = 0; i < EQUIPMENT.length; i++) setItem(i, ItemStack.EMPTY);
		}
	}

	/**
	 * Data for guard view: the owner flag is always 1, so every guard-view viewer can use the
	 * slots, and the mode fields stay 0.
	 */
	private static final class GuardData implements ContainerData {
		private final net.minecraft.world.entity.Mob mob;
		private final Player viewer;

		GuardData(net.minecraft.world.entity.Mob mob, Player viewer) {
			this.mob = mob;
			this.viewer = viewer;
		}

		@Override
		public int get(int index) {
			return switch (index) {
				case DATA_OWNER -> 1;
				// Mana is sent as percent plus one, so a reader must subtract one; 40 percent
				// syncs as 41.
				case DATA_MANA -> IronSpells.manaPercent(mob) + 1;
				// Computed per viewer on every sync, so the recruit button's state can change
				// while the menu is open.
				case DATA_RECRUIT -> mob instanceof ArmedGuard guard && GuardAccess.canRecruit(guard, viewer) ? 1 : 0;
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
		}

		@Override
		public int getCount() {
			return DATA_COUNT;
		}
	}

	/** Live mode data read from the merc every sync; mana is offset by one. */
	private static final class ModeData implements ContainerData {
		private final Mob mob;
		private final boolean owner;

		ModeData(Mob mob, boolean owner) {
			this.mob = mob;
			this.owner = owner;
		}

		@Override
		public int get(int index) {
			// The merc's data is looked up again on every call, once per index, so changes made by
			// button actions show on the next sync.
			MercData data = Mercenaries.data(mob);
			return switch (index) {
				case DATA_MODE -> data.mode();
				case DATA_TASK -> data.task();
				case DATA_SCHEDULE -> data.schedule();
				case DATA_ANIMALS -> MercWork.animalTarget(data);
				case DATA_LINKED -> data.containers().size();
				// 2 means sleeping, 0 on duty, 1 off duty; sleeping wins even during duty hours.
				case DATA_STATE -> mob.isSleeping() ? 2 : (MercWork.onDuty(mob) ? 0 : 1);
				// The configured cap, sent so the client can show linked containers against the
				// limit.
				case DATA_MAX_LINKED -> Config.MERC_MAX_CONTAINERS.get();
				case DATA_OWNER -> owner ? 1 : 0;
				case DATA_MANA -> IronSpells.manaPercent(mob) + 1;
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
		}

		@Override
		public int getCount() {
			return DATA_COUNT;
		}
	}
}

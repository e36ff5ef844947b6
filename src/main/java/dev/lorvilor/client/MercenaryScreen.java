/*
 * Client screen for a mercenary's container menu. It has two layouts: a guard view, which is the
 * narrow main panel with only a Recruit button, and a full view that adds a side panel with mode,
 * task, schedule and work controls. Buttons send menu button ids to the server. Every tick,
 * updateButtons re-reads the menu's synced data and updates labels, visibility and owner-only
 * access. Dismiss, Make villager and Recruit need a second click within a countdown that
 * containerTick runs. Name edits go out as a rename payload on Enter or when the screen is
 * removed, and only if the name changed.
 */
package dev.lorvilor.client;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.mercenary.MercData;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.mercenary.MercenaryMenu;
import dev.lorvilor.network.MercRenamePayload;
import dev.lorvilor.platform.Net;
import dev.lorvilor.weapons.Guns;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MercenaryScreen extends AbstractContainerScreen<MercenaryMenu> {
    /**
     * Colors are ARGB. LEATHER is slightly translucent, and PANEL is a faint white used for
     * one-pixel divider lines.
     */
    private static final int BRASS = 0xFF8A6A2B;
    private static final int LEATHER = 0xF0201810;
    private static final int PANEL = 0x40FFFFFF;
    // Side panel (owner view only)
    private static final int SIDE_BUTTON_X = 188;
    private static final int SIDE_BUTTON_WIDTH = 88;
    /**
     * INFO_X is the panel-relative x of the info column to the right of the preview. INFO_LINE is
     * the vertical step between its lines.
     */
    private static final int INFO_X = 102;
    private static final int INFO_LINE = 12;
    /**
     * GLFW key codes, compared in keyPressed against the key argument.
     */
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;
    private static final int KEY_ESCAPE = 256;

    /**
     * The hint index is the slot's position in menu.slots, so the first six slots must be the four
     * armor slots, then weapon, then off hand. ammoText likewise reads slot 4 as the weapon. The
     * set of hints is fixed when the class loads, depending on IronSpells.INSTALLED.
     */
    private static final String[] SLOT_HINTS = IronSpells.INSTALLED
            ? new String[]{
            "Helmet", "Chestplate", "Leggings", "Boots",
            "Weapon (gun or staff)", "Off hand (ammo or spellbook)"}
            : new String[]{
            "Helmet", "Chestplate", "Leggings", "Boots",
            "Weapon", "Off hand (ammo)"};

    // Menu button ids for the mode buttons
    private static final int[] MODE_BUTTONS = {MercenaryMenu.BUTTON_FOLLOW, MercenaryMenu.BUTTON_WAIT,
            MercenaryMenu.BUTTON_GUARD, MercenaryMenu.BUTTON_WORK};
    // Mode that each mode button selects
    private static final int[] MODES = {MercData.FOLLOW, MercData.WAIT, MercData.GUARD, MercData.WORK};
    /**
     * MODE_BUTTONS, MODES, MODE_LABELS and MODE_TIPS are parallel arrays indexed together, and
     * modeButtons must have the same length.
     */
    private static final String[] MODE_LABELS = {"Follow", "Wait here", "Guard area", "Work"};
    private static final String[] MODE_TIPS = {
            "Follows you everywhere, through portals too.",
            "Stays right here. Takes ammo from chests nearby.",
            "Patrols and defends the area around this spot.",
            "Works around this spot (task below). Fights enemies, then goes back to work."};

    private EditBox nameBox;
    /**
     * Last name sent to the server, or the name the box was filled with. sendName compares against
     * it so an unchanged name is never sent.
     */
    private String sentName;

    /**
     * The size 4 must match MODE_BUTTONS.length, or init overflows the array or leaves nulls.
     */
    private final Button[] modeButtons = new Button[4];
    private Button taskButton;
    private Button scheduleButton;
    private Button lessButton;
    private Button moreButton;
    private Button recipesButton;
    private Button villagerButton;
    private Button dismissButton;
    private Button linkButton;
    private Button recruitButton;
    /**
     * Each confirm counter holds the ticks left in which another click performs the action. 0
     * means the next click only arms it.
     */
    private int confirmRecruit;
    private int confirmDismiss; // > 0: the next click really dismisses
    private int confirmVillager;

    public MercenaryScreen(MercenaryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The guard view uses the narrower MAIN_WIDTH because it has no side panel.
        this.imageWidth = menu.guardView() ? MercenaryMenu.MAIN_WIDTH : MercenaryMenu.WIDTH;
        this.imageHeight = MercenaryMenu.HEIGHT;
        this.inventoryLabelY = 140;
    }

    @Override
    protected void init() {
        super.init();
        Mob merc = this.menu.merc();
        // Prefills the box with the base name of the custom name. The box starts empty when there
        // is no mob or no custom name.
        String current = merc != null && merc.getCustomName() != null
                ? Mercenaries.baseName(merc.getCustomName()).getString() : "";
        this.sentName = current;
        this.nameBox = new EditBox(this.font, this.leftPos + 8, this.topPos + 4, 160, 12,
                Component.literal("Name"));
        this.nameBox.setMaxLength(32);
        this.nameBox.setBordered(true);
        this.nameBox.setValue(current);
        this.nameBox.setTextColor(0xFFFFFF);
        addRenderableWidget(this.nameBox);

        // The guard view returns early, so every side-panel button stays null. updateButtons
        // returns from its guard branch before it touches them.
        if (this.menu.guardView()) {
            this.recruitButton = addRenderableWidget(Button.builder(Component.literal("Recruit"), b -> recruit())
                    .bounds(this.leftPos + INFO_X, this.topPos + 72, 66, 16)
                    .tooltip(Tooltip.create(Component.literal(
                            "He leaves the village and you get a mercenary contract with him (gear, pouch and name included). Costs reputation with the village. The village gets a new guard after a while.")))
                    .build());
            // Called at once so the first frame already shows the right visibility and labels,
            // before the first containerTick.
            updateButtons();
            return;
        }

        // bx is the absolute x of the side column. The mode buttons stack 18 px apart at y 17, 35,
        // 53 and 71.
        int bx = this.leftPos + SIDE_BUTTON_X;
        for (int i = 0; i < MODE_BUTTONS.length; i++) {
            // Copied into a final local so each lambda sends its own button id.
            final int id = MODE_BUTTONS[i];
            modeButtons[i] = addRenderableWidget(
                    Button.builder(Component.literal(MODE_LABELS[i]), b -> click(id))
                            .bounds(bx, this.topPos + 17 + i * 18, SIDE_BUTTON_WIDTH, 16)
                            .tooltip(Tooltip.create(Component.literal(MODE_TIPS[i])))
                            .build());
        }
        // The label is left empty here and filled in by updateButtons from DATA_TASK.
        this.taskButton = addRenderableWidget(Button.builder(Component.empty(), b -> click(MercenaryMenu.BUTTON_TASK))
                .bounds(bx, this.topPos + 102, SIDE_BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal(
                        "Farming: harvest and replant crops, plant empty farmland.\nAnimals: keeps the set number of adults per kind as breeding stock,\n  breeds up to twice that and slaughters grown-up surplus.\nCrafting: crafts your recipes (crafting table or TaCZ gunsmith tables).")))
                .build());
        this.scheduleButton = addRenderableWidget(Button.builder(Component.empty(), b -> click(MercenaryMenu.BUTTON_SCHEDULE))
                .bounds(bx, this.topPos + 120, SIDE_BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal(
                        "When he is on duty (guard and work). Off duty he sleeps in a free bed nearby.")))
                .build());
        // The -/+ buttons and Recipes... share row 138. updateButtons shows the animal pair only
        // for the animals task and Recipes only for the craft task, so at most one set appears.
        this.lessButton = addRenderableWidget(Button.builder(Component.literal("-"), b -> click(MercenaryMenu.BUTTON_ANIMALS_LESS))
                .bounds(bx, this.topPos + 138, 16, 16)
                .build());
        this.moreButton = addRenderableWidget(Button.builder(Component.literal("+"), b -> click(MercenaryMenu.BUTTON_ANIMALS_MORE))
                .bounds(bx + SIDE_BUTTON_WIDTH - 16, this.topPos + 138, 16, 16)
                .build());
        this.recipesButton = addRenderableWidget(Button.builder(Component.literal("Recipes..."), b -> click(MercenaryMenu.BUTTON_RECIPES))
                .bounds(bx, this.topPos + 138, SIDE_BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal(
                        "Up to 9 things he crafts at a crafting table or a TaCZ gunsmith table in his work area, until the target amount is in his barrels.")))
                .build());
        this.linkButton = addRenderableWidget(Button.builder(Component.literal("Link barrels"), b -> click(MercenaryMenu.BUTTON_LINK))
                .bounds(bx, this.topPos + 156, SIDE_BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal(
                        "Then sneak + right-click a barrel or chest (one per click). Clicking a linked one again unlinks it. Ingredients, seeds and food come from them, results go into them.")))
                .build());
        this.villagerButton = addRenderableWidget(Button.builder(Component.literal("Make villager"), b -> villager())
                .bounds(bx, this.topPos + 192, SIDE_BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal(
                        "He lays down his arms (drops his gear) and becomes a normal villager.")))
                .build());
        this.dismissButton = addRenderableWidget(Button.builder(
                        Component.literal("Dismiss").withStyle(ChatFormatting.RED), b -> dismiss())
                .bounds(bx, this.topPos + 210, SIDE_BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal("He leaves and drops all his gear.")))
                .build());
        updateButtons();
    }

    /**
     * Sends the button id to the server through the client game mode, where the menu handles it.
     * Nothing is sent while minecraft or gameMode is null.
     */
    private void click(int id) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    /**
     * The first click arms a 60-tick window and shows "Sure?". A second click inside that window
     * sends BUTTON_DISMISS. containerTick counts the window down and restores the label at 0.
     */
    private void dismiss() {
        if (confirmDismiss > 0) {
            click(MercenaryMenu.BUTTON_DISMISS);
            return;
        }
        confirmDismiss = 60;
        dismissButton.setMessage(Component.literal("Sure?").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    }

    /**
     * Same two-click pattern as dismiss, using confirmVillager and BUTTON_VILLAGER.
     */
    private void villager() {
        if (confirmVillager > 0) {
            click(MercenaryMenu.BUTTON_VILLAGER);
            return;
        }
        confirmVillager = 60;
        villagerButton.setMessage(Component.literal("Sure?").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
    }

    /**
     * Same two-click pattern, used only in the guard view where recruitButton exists.
     */
    private void recruit() {
        if (confirmRecruit > 0) {
            click(MercenaryMenu.BUTTON_RECRUIT);
            return;
        }
        confirmRecruit = 60;
        recruitButton.setMessage(Component.literal("Sure?").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
    }

    /**
     * Runs on init and on every tick, so the state follows synced menu data without extra events.
     */
    private void updateButtons() {
        if (this.menu.guardView()) {
            this.nameBox.setEditable(true);
            if (recruitButton != null) {
                // The Recruit button is visible only when DATA_RECRUIT is exactly 1.
                recruitButton.visible = this.menu.data(MercenaryMenu.DATA_RECRUIT) == 1;
            }
            return;
        }
        int mode = this.menu.mode();
        for (int i = 0; i < modeButtons.length; i++) {
            // The button for the current mode is disabled so it reads as selected. For example,
            // mode WAIT disables index 1. The null check covers a call before all four buttons
            // exist.
            if (modeButtons[i] != null) modeButtons[i].active = MODES[i] != mode;
        }
        int task = this.menu.data(MercenaryMenu.DATA_TASK);
        this.taskButton.setMessage(Component.literal("Task: " + MercData.taskName(task)));
        this.scheduleButton.setMessage(Component.literal(
                MercData.scheduleName(this.menu.data(MercenaryMenu.DATA_SCHEDULE))));

        // Only shown where they actually apply.
        boolean animals = task == MercData.TASK_ANIMALS;
        this.lessButton.visible = animals;
        this.moreButton.visible = animals;
        this.recipesButton.visible = task == MercData.TASK_CRAFT;

        // Controls that only the owner may use.
        boolean owner = this.menu.ownerView();
        // Non-owners lose the Follow button and the owner-only actions. The other mode buttons,
        // task, schedule and animal buttons keep the state set above.
        if (!owner) {
            modeButtons[0].active = false;
            this.recipesButton.active = false;
            this.linkButton.active = false;
            this.villagerButton.active = false;
            this.dismissButton.active = false;
        } else {
            this.recipesButton.active = true;
            this.linkButton.active = true;
            this.villagerButton.active = true;
            this.dismissButton.active = true;
        }
        this.nameBox.setEditable(owner);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
        // The decrement sits inside the condition, so the label resets exactly once, on the tick
        // the counter reaches 0.
        if (confirmDismiss > 0 && --confirmDismiss == 0) {
            dismissButton.setMessage(Component.literal("Dismiss").withStyle(ChatFormatting.RED));
        }
        if (confirmVillager > 0 && --confirmVillager == 0) {
            villagerButton.setMessage(Component.literal("Make villager"));
        }
        // recruitButton exists only in the guard view. dismissButton and villagerButton are null
        // there, but their counters stay 0 because their handlers cannot run.
        if (confirmRecruit > 0 && --confirmRecruit == 0 && recruitButton != null) {
            recruitButton.setMessage(Component.literal("Recruit"));
        }
    }

    /**
     * The value is trimmed before comparing, so added spaces alone do not trigger a rename. An
     * empty box is sent as an empty name once it differs from sentName.
     */
    private void sendName() {
        String value = nameBox.getValue().trim();
        if (!value.equals(sentName)) {
            sentName = value;
            Net.sendToServer(new MercRenamePayload(this.menu.entityId(), value));
        }
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // While the box is focused, Enter commits and unfocuses it. Every other key except Escape
        // goes to the box and is swallowed if the box can take input, so typing does not trigger
        // screen key bindings. Escape falls through to super, and removed() then sends the name.
        if (this.nameBox.isFocused()) {
            if (key == KEY_ENTER || key == KEY_KP_ENTER) {
                sendName();
                this.nameBox.setFocused(false);
                return true;
            }
            if (key != KEY_ESCAPE) {
                return this.nameBox.keyPressed(key, scanCode, modifiers) || this.nameBox.canConsumeInput();
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // The null check covers removal before init has created the box.
        if (this.nameBox != null) sendName();
        super.removed();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // The hint shows only for an empty slot and an empty cursor, so it never covers an item
        // tooltip.
        if (this.hoveredSlot != null && !this.hoveredSlot.hasItem() && this.menu.getCarried().isEmpty()) {
            int i = this.menu.slots.indexOf(this.hoveredSlot);
            if (i >= 0 && i < SLOT_HINTS.length) {
                graphics.renderTooltip(this.font, Component.literal(SLOT_HINTS[i]).withStyle(ChatFormatting.GRAY), mouseX, mouseY);
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Coordinates here are absolute screen positions. The main panel is always 176 px wide.
        int x = this.leftPos;
        int y = this.topPos;
        // Brass frame around the main panel.
        graphics.fill(x - 2, y - 2, x + 176 + 2, y + this.imageHeight + 2, BRASS);
        graphics.fill(x, y, x + 176, y + this.imageHeight, LEATHER);
        if (!this.menu.guardView()) {
            // The side panel runs from x + 180 to the full image width. It has divider lines at y
            // 90, above the Work group, and y 186, above the villager and dismiss buttons.
            int px = x + 180;
            graphics.fill(px - 2, y - 2, x + this.imageWidth + 2, y + this.imageHeight + 2, BRASS);
            graphics.fill(px, y, x + this.imageWidth, y + this.imageHeight, LEATHER);
            graphics.fill(px + 4, y + 90, x + this.imageWidth - 4, y + 91, PANEL);
            graphics.fill(px + 4, y + 186, x + this.imageWidth - 4, y + 187, PANEL);
        }
        // Backdrop for the mercenary preview
        int left = x + 8;
        int top = y + 18;
        int right = x + 58;
        int bottom = y + 18 + 72 - 2;
        graphics.fill(left - 1, top - 1, right + 1, bottom + 1, BRASS);
        graphics.fill(left, top, right, bottom, 0xFF0E0A06);
        // Equipment and pouch slots
        for (Slot slot : this.menu.slots) {
            graphics.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF5A4520);
            graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF2A2116);
        }

        // Divider at y 91, just above the Pouch label drawn at y 94.
        graphics.fill(x + 6, y + 104 - 13, x + 176 - 6,
                y + 104 - 12, PANEL);

        Mob merc = this.menu.merc();
        if (merc != null && merc.isAlive()) {
            // Uses the larger of the mob's height and 1.3 times its width, so wide mobs shrink
            // too. The scale is 54 / max(0.5, that value), clamped to 8..30. For example, 1.95
            // gives 27, 0.9 gives 60 and then clamps to 30, and width 1.4 gives 1.82 and then 29.
            float height = Math.max(merc.getBbHeight(), merc.getBbWidth() * 1.3F);
            int scale = Math.max(8, Math.min(30, (int) (54.0F / Math.max(0.5F, height))));
            Component name = merc.getCustomName();
            boolean nameVisible = merc.isCustomNameVisible();
            // Clears and hides the custom name while drawing so no name tag appears in the
            // preview. Both values are restored right after.
            merc.setCustomName(null);
            merc.setCustomNameVisible(false);
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, left, top, right, bottom,
                    scale, 0.0625F, mouseX, mouseY, merc);
            merc.setCustomName(name);
            merc.setCustomNameVisible(nameVisible);
        }
    }

    /**
     * Coordinates here are relative to the panel. Each info line advances y only when it is drawn,
     * so the ammo line moves up when the task or duty lines are absent.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean guard = this.menu.guardView();
        int y = 20;
        graphics.drawString(this.font, Component.literal(guard ? "Armed Guard" : modeText()).withStyle(ChatFormatting.GOLD),
                INFO_X, y, 0xFFFFFF);
        y += INFO_LINE;
        // The guard view uses -1, which matches no mode, so it shows no task or duty lines.
        int mode = guard ? -1 : this.menu.mode();
        if (mode == MercData.WORK) {
            graphics.drawString(this.font,
                    Component.literal(MercData.taskName(this.menu.data(MercenaryMenu.DATA_TASK))).withStyle(ChatFormatting.WHITE),
                    INFO_X, y, 0xFFFFFF);
            y += INFO_LINE;
        }
        if (mode == MercData.GUARD || mode == MercData.WORK) {
            int duty = this.menu.data(MercenaryMenu.DATA_STATE);
            // DATA_STATE 2 means sleeping and 1 means off duty. Any other value is shown as on
            // duty.
            Component dutyText = duty == 2 ? Component.literal("Sleeping").withStyle(ChatFormatting.AQUA)
                    : duty == 1 ? Component.literal("Off duty").withStyle(ChatFormatting.GRAY)
                    : Component.literal("On duty").withStyle(ChatFormatting.GREEN);
            graphics.drawString(this.font, dutyText, INFO_X, y, 0xFFFFFF);
            y += INFO_LINE;
        }
        Mob merc = this.menu.merc();
        if (merc != null) {
            // Health is rounded up and the maximum has no decimals. For example, 7.2 of 20 shows
            // "8 / 20". Locale.ROOT keeps the digits independent of the player's locale.
            String hp = String.format(Locale.ROOT, "%.0f / %.0f", Math.ceil(merc.getHealth()), merc.getMaxHealth());
            graphics.drawString(this.font, Component.literal("\u2764 ").withStyle(ChatFormatting.RED)
                    .append(Component.literal(hp).withStyle(ChatFormatting.WHITE)), INFO_X, y, 0xFFFFFF);
            y += INFO_LINE;
        }
        // Limited to 70 px so the text stays inside the info column.
        graphics.drawString(this.font, ammoText(70), INFO_X, y, 0xFFFFFF);

        graphics.drawString(this.font, Component.literal("Pouch").withStyle(ChatFormatting.GRAY), 8, 94, 0xAAAAAA);
        graphics.drawString(this.font, this.playerInventoryTitle, 8, this.inventoryLabelY, 0xAAAAAA, false);

        if (guard) return;
        // Side panel: faction, task box, work controls, barrel status
        int spx = SIDE_BUTTON_X;
        graphics.drawString(this.font, Component.literal(this.menu.factionName())
                .withStyle(style -> style.withColor(this.menu.factionColor())), spx, 6, 0xFFFFFF);
        graphics.drawString(this.font, Component.literal("Work").withStyle(ChatFormatting.GOLD),
                spx, 93, 0xFFFFFF);
        if (this.menu.data(MercenaryMenu.DATA_TASK) == MercData.TASK_ANIMALS) {
            String keep = "Keep " + this.menu.data(MercenaryMenu.DATA_ANIMALS);
            // Centres "Keep N" across the side column between the - and + buttons on row 138.
            graphics.drawString(this.font, keep, spx + (SIDE_BUTTON_WIDTH - this.font.width(keep)) / 2,
                    142, 0xFFFFFF);
        }
        // Shown green once at least one barrel is linked, and red at 0.
        int linked = this.menu.data(MercenaryMenu.DATA_LINKED);
        graphics.drawString(this.font,
                Component.literal("Barrels: " + linked + " / " + this.menu.data(MercenaryMenu.DATA_MAX_LINKED))
                        .withStyle(linked > 0 ? ChatFormatting.GREEN : ChatFormatting.RED),
                spx, 175, 0xFFFFFF);
    }

    private String modeText() {
        // Any mode value not listed falls back to "Following".
        return switch (this.menu.mode()) {
            case MercData.WAIT -> "Waiting";
            case MercData.GUARD -> "Guarding";
            case MercData.WORK -> "Working";
            default -> "Following";
        };
    }

    private Component ammoText(int maxWidth) {
        Component full = ammoText();
        // If it overflows the info column, show only the last part
        if (this.font.width(full) > maxWidth && !full.getSiblings().isEmpty()) {
            return full.getSiblings().get(full.getSiblings().size() - 1);
        }
        return full;
    }

    private Component ammoText() {
        // Slot 4 is the weapon slot. A null ammo id means the item there is not a gun, and the
        // mana display is used instead.
        ItemStack gun = this.menu.getSlot(4).getItem();
        ResourceLocation ammoId = Guns.ammoId(gun);
        if (ammoId == null) {
            // Mana comes from a data slot offset by one; 0 means none.
            int mana = this.menu.data(MercenaryMenu.DATA_MANA) - 1;
            // Mana shows only within 0..100 and turns red below 20. A raw value of 0 becomes -1,
            // which falls through to "No gun".
            if (mana >= 0 && mana <= 100) {
                return Component.literal("Mana ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(mana + "%").withStyle(
                                mana >= 20 ? ChatFormatting.AQUA : ChatFormatting.RED));
            }
            return Component.literal("No gun").withStyle(ChatFormatting.DARK_GRAY);
        }
        int reserve = 0;
        // Counts matching ammo in slots 5 through 23, which starts at the off-hand slot. With 12
        // loaded and none in reserve, it reads "12+0" in red.
        for (int i = 5; i < 24; i++) {
            ItemStack stack = this.menu.getSlot(i).getItem();
            if (AmmoUtil.isMatchingAmmo(stack, ammoId)) reserve += stack.getCount();
        }
        int loaded = AmmoUtil.loadedRounds(gun);
        return Component.literal("Ammo ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(loaded + "+" + reserve)
                        .withStyle(reserve > 0 ? ChatFormatting.WHITE : ChatFormatting.RED));
    }
}

/*
 * Client screen for editing a mercenary's nine crafting recipe slots, their keep amounts and a
 * fixed pattern grid. It changes no recipe state itself: each button, scroll and Back press
 * becomes a numbered inventory button click sent through the game mode, and everything drawn is
 * read back from the menu's synced data values and dirty flags. Each client tick re-derives which
 * buttons are active from those flags and counts down the Back confirmation, so the widgets follow
 * server-side changes without any local copy of the recipes.
 */
package dev.lorvilor.client;

import dev.lorvilor.mercenary.MercCrafting;
import dev.lorvilor.mercenary.MercRecipesMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Only the first nine menu slots are recipe slots; every check below uses index < 9 to tell them
 * from the player inventory slots that follow.
 */
public class MercRecipesScreen extends AbstractContainerScreen<MercRecipesMenu> {

    private static final int BRASS = 0xFF8A6A2B;
    private static final int LEATHER = 0xF0201810;
    private static final int PANEL = 0x40FFFFFF;
    private static final int SLOT_BORDER = 0xFF5A4520;
    private static final int SELECTED_BORDER = 0xFFFFC040;
    private static final int DIRTY_BORDER = 0xFFFF7A1A;

    // Workbench panel on the right-hand side.
    private static final int BUTTON_X = 134;
    private static final int BUTTON_WIDTH = 36;
    private static final int APPLY_X = 128;
    private static final int APPLY_WIDTH = 42;

    /**
     * Apply, Reset and Back are kept as fields because their state or label changes after init;
     * Set and Clear never change.
     */
    private Button applyButton;
    private Button resetButton;
    private Button backButton;
    /**
     * Ticks left in which a second Back press discards unapplied changes; zero or less means no
     * confirmation is pending.
     */
    private int confirmBack;

    public MercRecipesScreen(MercRecipesMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = MercRecipesMenu.WIDTH;
        this.imageHeight = MercRecipesMenu.HEIGHT;
        // Moves the player inventory label below the recipe area; renderLabels draws it at this
        // height.
        this.inventoryLabelY = 137;
    }

    @Override
    protected void init() {
        // Widgets are positioned from leftPos and topPos, which super.init() computes from
        // imageWidth and imageHeight, so it must run first.
        super.init();
        this.applyButton = addRenderableWidget(Button.builder(
                Component.literal("Apply"), button -> click(MercRecipesMenu.BUTTON_APPLY))
                .bounds(leftPos + APPLY_X, topPos + 3, APPLY_WIDTH, 14)
                .tooltip(Tooltip.create(Component.literal(
                        "He crafts with these recipes and amounts from now on. "
                                + "What he is crafting right now is stopped.")))
                .build());
        int x = leftPos + BUTTON_X;
        int y = topPos + 62;
        addRenderableWidget(Button.builder(Component.literal("Set"),
                        button -> click(MercRecipesMenu.BUTTON_SAVE))
                .bounds(x, y, BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal(
                        "Use exactly this pattern for the selected slot (then Apply).")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Clear"),
                        button -> click(MercRecipesMenu.BUTTON_CLEAR))
                .bounds(x, y + 18, BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal("Empty the pattern grid.")))
                .build());
        this.resetButton = addRenderableWidget(Button.builder(Component.literal("Reset"),
                        button -> click(MercRecipesMenu.BUTTON_RESET))
                .bounds(x, y + 36, BUTTON_WIDTH, 16)
                .tooltip(Tooltip.create(Component.literal("Undo all changes that are not applied yet.")))
                .build());
        this.backButton = addRenderableWidget(Button.builder(Component.literal("Back"),
                        button -> back())
                .bounds(x, y + 54, BUTTON_WIDTH, 16)
                .build());
        // Sets the initial active state and labels at once rather than waiting for the first tick.
        updateButtons();
    }

    /**
     * Sends the id to the server as a menu button press; without a client or game mode the click
     * is silently dropped.
     */
    private void click(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /** Unsaved changes ask for a second click so work is not lost by accident. */
    private void back() {
        // The first press with unapplied changes only arms the confirmation for 60 ticks (about
        // three seconds at twenty ticks per second); a press while armed, or any press with no
        // changes, really goes back.
        if (menu.dirty() && confirmBack <= 0) {
            confirmBack = 60;
            backButton.setMessage(Component.literal("Discard?").withStyle(ChatFormatting.RED));
            return;
        }
        click(MercRecipesMenu.BUTTON_BACK);
    }

    /**
     * Apply and Reset are enabled only while something is unapplied, and Apply is also highlighted
     * gold and bold then.
     */
    private void updateButtons() {
        boolean dirty = menu.dirty();
        applyButton.active = dirty;
        applyButton.setMessage(dirty
                ? Component.literal("Apply").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                : Component.literal("Apply"));
        resetButton.active = dirty;
        // If changes vanish while Back is armed, for example after Apply or Reset, the warning
        // label is dropped at once.
        if (!dirty && confirmBack > 0) {
            confirmBack = 0;
            backButton.setMessage(Component.literal("Back"));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
        // The countdown and its label reset happen only on the tick it reaches zero, so the
        // Discard label lasts exactly the armed period.
        if (confirmBack > 0 && --confirmBack == 0) {
            backButton.setMessage(Component.literal("Back"));
        }
    }

    /** Scroll over a pattern slot: plain = amount +-1, shift = +-16. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Slot slot = getSlotUnderMouse();
        // The slot's position in the menu list is its recipe index; a missing slot gives -1, which
        // fails the range check.
        int index = slot == null ? -1 : menu.slots.indexOf(slot);
        if (index >= 0 && index < 9 && scrollY != 0.0D) {
            int base = Screen.hasShiftDown() ? MercRecipesMenu.BUTTON_TARGET_BIG
                    : MercRecipesMenu.BUTTON_TARGET;
            // Each recipe slot owns two consecutive ids after the base: scrolling up adds 1 and
            // scrolling down adds 0. Slot 3 scrolled up without Shift sends BUTTON_TARGET + 7;
            // scrolled down it sends BUTTON_TARGET + 6.
            click(base + index * 2 + (scrollY > 0.0D ? 1 : 0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        Slot slot = hoveredSlot;
        int index = slot == null ? -1 : menu.slots.indexOf(slot);
        boolean recipeSlot = index >= 0 && index < 9;
        // The custom recipe tooltip replaces the normal one only while nothing is on the cursor,
        // so dragging an item still shows standard tooltips.
        if (recipeSlot && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (!slot.hasItem()) {
                lines.add(Component.literal("Empty recipe slot").withStyle(ChatFormatting.GOLD));
                lines.add(Component.literal("Click with an item: he crafts it")
                        .withStyle(ChatFormatting.GRAY));
                lines.add(Component.literal("(crafting table or TaCZ gunsmith table)")
                        .withStyle(ChatFormatting.DARK_GRAY));
            } else {
                lines.add(slot.getItem().getHoverName().copy().withStyle(ChatFormatting.GOLD));
                // Keep amounts start at data value 1 and pattern flags at 10, one per recipe slot
                // in slot order.
                int target = menu.data(1 + index);
                lines.add(Component.literal("Keeps " + target + " in his barrels")
                        .withStyle(ChatFormatting.WHITE));
                if (menu.data(10 + index) == 1) {
                    lines.add(Component.literal("Fixed pattern").withStyle(ChatFormatting.AQUA));
                }
                lines.add(Component.literal("Scroll: amount +-1, Shift + scroll: +-16")
                        .withStyle(ChatFormatting.GRAY));
                lines.add(Component.literal("Right-click: clear")
                        .withStyle(ChatFormatting.GRAY));
            }
            if (menu.dirty(index)) {
                lines.add(Component.literal("Changed - press Apply").withStyle(ChatFormatting.GOLD));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            // Returning here skips renderTooltip, so the hovered item's own tooltip is not drawn
            // on top of the recipe tooltip.
            return;
        }
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // A brass frame two pixels wide is drawn first and the leather body is filled over its
        // inside.
        graphics.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, BRASS);
        graphics.fill(x, y, x + imageWidth, y + imageHeight, LEATHER);
        int selected = menu.data(MercRecipesMenu.DATA_SELECTED);
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            boolean recipe = i < 9;
            boolean dirty = recipe && menu.dirty(i);
            // Selection wins over the dirty colour, so a selected slot with changes would lose its
            // orange border; the corner dot below marks that case instead.
            int border = recipe && i == selected ? SELECTED_BORDER
                    : dirty ? DIRTY_BORDER : SLOT_BORDER;
            // Each slot gets an 18x18 border square with its 16x16 dark inner square drawn over
            // it, leaving a one-pixel edge.
            graphics.fill(x + slot.x - 1, y + slot.y - 1,
                    x + slot.x + 17, y + slot.y + 17, border);
            graphics.fill(x + slot.x, y + slot.y,
                    x + slot.x + 16, y + slot.y + 16, 0xFF2A2116);
            // dot in the corner marks the selected slot when it has unapplied changes
            if (dirty && i == selected) {
                graphics.fill(x + slot.x + 13, y + slot.y,
                        x + slot.x + 16, y + slot.y + 3, DIRTY_BORDER);
            }
        }
        graphics.fill(x + 6, y + 48, x + imageWidth - 6, y + 49, PANEL);
        // Second separator sits just above the player inventory label area (148 - 13 = 135).
        graphics.fill(x + 6, y + 148 - 13, x + imageWidth - 6, y + 148 - 12, PANEL);
        // live preview of what the current grid pattern would yield
        int previewX = x + 106;
        int previewY = y + 62 + 18;
        graphics.fill(previewX - 1, previewY - 1, previewX + 17, previewY + 17, SLOT_BORDER);
        graphics.fill(previewX, previewY, previewX + 16, previewY + 16, 0xFF2A2116);
        if (minecraft != null && minecraft.level != null) {
            // The yield is recomputed from the grid every frame, so the preview follows edits
            // before Set or Apply.
            ItemStack result = MercCrafting.patternResult(minecraft.level, menu.gridItems());
            if (!result.isEmpty()) {
                graphics.renderItem(result, previewX, previewY);
                graphics.renderItemDecorations(font, result, previewX, previewY);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        String name = menu.merc() != null ? menu.merc().getName().getString() : "";
        Component title = Component.literal("Recipes").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(name.isEmpty() ? "" : " - " + name)
                        .withStyle(ChatFormatting.GRAY));
        // The title is cut to 116 pixels so a long mercenary name cannot run into the Apply
        // button.
        graphics.drawString(font,
                Language.getInstance().getVisualOrder(font.substrByWidth(title, 116)), 8, 7, 0xFFFFFF);
        // small numbers under every filled slot: how many he keeps
        graphics.pose().pushPose();
        // Text drawn after this scale is in 0.75-size units, so GUI coordinates must be divided by
        // 0.75 to land in the same place.
        graphics.pose().scale(0.75F, 0.75F, 1.0F);
        for (int i = 0; i < 9; i++) {
            Slot slot = menu.slots.get(i);
            if (!slot.hasItem()) {
                continue;
            }
            String target = String.valueOf(menu.data(MercRecipesMenu.DATA_TARGETS + i));
            boolean pattern = menu.data(MercRecipesMenu.DATA_PATTERN + i) == 1;
            String text = (pattern ? "P " : "") + target;
            // Centres the text under the slot in scaled units. For slot.x = 8 the centre is 16 /
            // 0.75 ≈ 21.3, minus half the text width; y 52 scaled is 39 in GUI pixels.
            float textX = (slot.x + 8) / 0.75F - font.width(text) / 2.0F;
            // Orange for unapplied changes takes priority over light blue for a fixed pattern,
            // otherwise light grey.
            int color = menu.dirty(i) ? 0xFFA040 : pattern ? 0x80D0FF : 0xE0E0E0;
            graphics.drawString(font, text, (int) textX, 52, color);
        }
        graphics.pose().popPose();
        int selected = menu.data(MercRecipesMenu.DATA_SELECTED);
        // The selected index is zero-based in the data, so 1 is added for display; this line is
        // drawn after popPose at full size.
        graphics.drawString(font, Component.literal("Pattern for slot " + (selected + 1))
                .withStyle(ChatFormatting.GRAY), 8, 52, 0xAAAAAA);
        if (menu.dirty()) {
            String pending = "Not applied";
            graphics.drawString(font,
                    Component.literal(pending).withStyle(ChatFormatting.GOLD),
                    imageWidth - 6 - font.width(pending), 52, 0xFFAA00);
        }
        // The arrow points from the pattern grid to the preview slot drawn in renderBg.
        graphics.drawString(font, Component.literal("\u2192").withStyle(ChatFormatting.GOLD),
                90, 84, 0xFFFFFF);
        graphics.drawString(font, playerInventoryTitle, 8, inventoryLabelY, 0xAAAAAA, false);
    }
}

// Stand-in for Minecraft's BannerBlockEntity (not the real class): a placed banner's colour, layers, name and item components.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;
    private Component name;

    public BannerBlockEntity(BlockPos pos, BlockState state) { this(pos, state, ((AbstractBannerBlock) state.getBlock()).getColor()); }
    public BannerBlockEntity(BlockPos pos, BlockState state, DyeColor color) { super(BlockEntityType.BANNER, pos, state); this.baseColor = color; }

    public DyeColor getBaseColor() { return baseColor; }
    public Component getCustomName() { return name; }
    public void fromItem(ItemStack stack, DyeColor color) {
        baseColor = color;
        applyComponentsFromItemStack(stack);
    }
    @Override protected void applyImplicitComponents(ItemStack stack) {
        patterns = stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        name = stack.get(DataComponents.CUSTOM_NAME);
    }
    /** The banner as an item, carrying its components (patterns, name, any custom marker). */
    public ItemStack getItem() {
        ItemStack stack = new ItemStack(BannerBlock.byColor(baseColor));
        stack.applyComponents(components());
        stack.set(DataComponents.BANNER_PATTERNS, patterns);
        if (name != null) stack.set(DataComponents.CUSTOM_NAME, name);
        return stack;
    }
    /** Saved as the banner item, so patterns and custom components round-trip through the item's own NBT form. */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) {
        tag.putString("Base", baseColor.getName());
        tag.put("Item", getItem().save(r));
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) {
        DyeColor color = DyeColor.byName(tag.getString("Base"), baseColor);
        if (tag.contains("Item")) fromItem(ItemStack.parseOptional(r, tag.getCompound("Item")), color);
        else baseColor = color;
    }
}

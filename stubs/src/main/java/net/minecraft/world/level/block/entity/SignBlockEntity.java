// Stand-in for Minecraft's SignBlockEntity (not the real class): the lines on a sign's front.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stores four plain front lines under Line0 to Line3, whereas Minecraft saves front and back text
 * as components.
 */
public class SignBlockEntity extends BlockEntity {
    private final String[] lines = {"", "", "", ""};

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) { for (int i = 0; i < 4; i++) lines[i] = tag.getString("Line" + i); }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) { for (int i = 0; i < 4; i++) tag.putString("Line" + i, lines[i]); }
}

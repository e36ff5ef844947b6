// Stand-in for TACZ's GunSmithTableBlockEntity (not the real class): which table index (tabs, filter) this table uses.
package com.tacz.guns.block.entity;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GunSmithTableBlockEntity extends BlockEntity {
    private ResourceLocation id = DefaultAssets.DEFAULT_BLOCK_ID;

    public GunSmithTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModItems.GUN_SMITH_TABLE_BE.get(), pos, state);
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("BlockId", id.toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("BlockId")) id = ResourceLocation.parse(tag.getString("BlockId"));
    }
}

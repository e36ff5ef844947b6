// Stand-in for TACZ's gun smith table block (not the real class): a block that carries a GunSmithTableBlockEntity.
package com.tacz.guns.block;

import com.tacz.guns.block.entity.GunSmithTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class GunSmithTableBlock extends Block implements EntityBlock {
    public GunSmithTableBlock() {
        super(BlockBehaviour.Properties.of().strength(2.0F));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GunSmithTableBlockEntity(pos, state);
    }
}

// Stand-in for TACZ's CommonBlockIndex (not the real class): a gun smith table's tabs and recipe filter.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.filter.RecipeFilter;
import com.tacz.guns.resource.pojo.data.block.BlockData;

public record CommonBlockIndex(BlockData getData, RecipeFilter getFilter) {
}

// Stand-in for TACZ's gun smith table block data (not the real class): the tabs the table shows.
package com.tacz.guns.resource.pojo.data.block;

import java.util.List;

public record BlockData(List<TabConfig> getTabs) {
}

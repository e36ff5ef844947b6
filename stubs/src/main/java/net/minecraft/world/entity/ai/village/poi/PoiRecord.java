// Stand-in for Minecraft's PoiRecord (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Tickets are only taken here; the game's record can also release them.
 */
public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    public PoiRecord(BlockPos pos, Holder<PoiType> type) {
        this.pos = pos.immutable();
        this.poiType = type;
        this.freeTickets = type.value().maxTickets();
    }

    public BlockPos getPos() { return pos; }
    public Holder<PoiType> getPoiType() { return poiType; }
    public boolean hasSpace() { return freeTickets > 0; }
    public boolean isOccupied() { return freeTickets != poiType.value().maxTickets(); }
    public boolean acquireTicket() {
        if (freeTickets <= 0) return false;
        freeTickets--;
        return true;
    }
}

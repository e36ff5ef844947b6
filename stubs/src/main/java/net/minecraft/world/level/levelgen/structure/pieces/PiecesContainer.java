// Stand-in for Minecraft's PiecesContainer (not the real class): the piece list of a structure start.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    public boolean isEmpty() { return pieces.isEmpty(); }
    public BoundingBox calculateBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece p : pieces) box = box == null ? p.getBoundingBox().moved(0, 0, 0) : box.encapsulate(p.getBoundingBox());
        return box == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : box;
    }
}
